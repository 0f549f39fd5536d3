/*
 * Builds a SharedPreferencesHelperImpl for the given context, always bound to one fixed storage
 * name, so every helper it returns addresses the same preferences store.
 */
package com.jalmevel.android.terminal.settings;

import android.content.Context;

import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;
import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelperImpl;

/**
 * A implementation of {@link SharedPreferencesHelperFactory}.
 *
 */
class SharedPreferencesHelperFactoryImpl implements SharedPreferencesHelperFactory {

    /**
     * Changing this name points new helpers at a different store, and values saved under the old
     * name are no longer read.
     */
    private static final String PREFERENCES_STORAGE_NAME = "JalmevelClientApplication";

    @Override
    public SharedPreferencesHelper getSharedPreferencesHelper(Context context) {
        return new SharedPreferencesHelperImpl(context, PREFERENCES_STORAGE_NAME);
    }

}
