/*
 * Builds a BusinessStorageImpl on a shared-preferences helper from
 * SharedPreferencesHelperFactoryImpl. Each call makes a new helper and storage object, so the data
 * itself lives only in preferences.
 */
package com.jalmevel.android.terminal.settings;

import android.content.Context;

import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;

public class BusinessStorageFactory {

    public BusinessStorage getBusinessStorage(Context context) throws Exception {
        SharedPreferencesHelperFactoryImpl sharedPreferencesHelperFactory = new SharedPreferencesHelperFactoryImpl();
        SharedPreferencesHelper sharedPreferencesHelper = sharedPreferencesHelperFactory.getSharedPreferencesHelper(context);

        return new BusinessStorageImpl(sharedPreferencesHelper, context);
    }
}
