/*
 * Creates settings storage for the terminal. The constructor builds one SharedPreferencesHelper
 * and one ConfigFileHelper for the raw config resource. Every getSettingsStorage call wraps those
 * same two objects in a new SettingsStorageImpl, so all the storages it returns share them.
 */
package com.jalmevel.android.terminal.settings;

import android.content.Context;
import android.support.annotation.RawRes;

import com.jalmevel.android.common.json.ResourceFileReader;
import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;
import com.jalmevel.android.terminal.R;

public class SettingsStorageFactory {

    private SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * Raw resource id passed to ConfigFileHelperFactory in the constructor.
     */
    @RawRes
    public static final int CONFIG_RESOURCE = R.raw.config;

    private ConfigFileHelper configFileHelper;

    public SettingsStorageFactory(Context context) throws Exception {
        SharedPreferencesHelperFactoryImpl spFactory = new SharedPreferencesHelperFactoryImpl();
        this.sharedPreferencesHelper = spFactory.getSharedPreferencesHelper(context);
        this.configFileHelper = new ConfigFileHelperFactory(context, CONFIG_RESOURCE).getConfigFileHelper();
    }

    public SharedPreferencesHelper getSharedPreferencesHelper() {
        return this.sharedPreferencesHelper;
    }

    public SettingsStorage getSettingsStorage() {
        return new SettingsStorageImpl(this.sharedPreferencesHelper, this.configFileHelper);
    }

    public ResourceFileReader getResourceFileReader() {
        // Delegates to the config helper, so the reader covers the same CONFIG_RESOURCE.
        return this.configFileHelper.getResourceFileReader();
    }
}
