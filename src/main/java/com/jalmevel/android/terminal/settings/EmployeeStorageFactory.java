/*
 * Builds an EmployeeStorage backed by shared preferences. Each call creates a fresh
 * SharedPreferencesHelperFactoryImpl, helper and EmployeeStorageImpl.
 */
package com.jalmevel.android.terminal.settings;

import android.content.Context;

import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;

public class EmployeeStorageFactory {

    public EmployeeStorage getEmployeeStorage(Context context) throws Exception {
        SharedPreferencesHelperFactoryImpl spFactory = new SharedPreferencesHelperFactoryImpl();
        SharedPreferencesHelper sph = spFactory.getSharedPreferencesHelper(context);
        return new EmployeeStorageImpl(sph, context);
    }

}
