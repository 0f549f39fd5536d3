package com.jalmevel.android.terminal.settings;

import android.content.Context;

import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;

/**
 * Just a small factory for {@link SharedPreferencesHelper}.
 *
 */
interface SharedPreferencesHelperFactory {
    /**
     * Returns a preferences helper bound to the given context.
     */
    SharedPreferencesHelper getSharedPreferencesHelper(Context context);
}
