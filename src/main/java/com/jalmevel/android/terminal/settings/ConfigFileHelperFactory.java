/*
 * Opens the given raw resource as a JsonResourceFileReader once, in the constructor. Every
 * ConfigJsonFileHelper from getConfigFileHelper receives that same reader.
 */
package com.jalmevel.android.terminal.settings;

import android.content.Context;
import android.support.annotation.RawRes;

import com.jalmevel.android.common.json.JsonResourceFileReader;

class ConfigFileHelperFactory {
    private JsonResourceFileReader resourceFileReader;

    public ConfigFileHelperFactory(Context context, @RawRes int configRawId) throws Exception {
        // Any failure opening or reading the resource propagates from the constructor, so no
        // factory is created.
        resourceFileReader = new JsonResourceFileReader(context, configRawId);
    }

    public ConfigFileHelper getConfigFileHelper() throws Exception {
        return new ConfigJsonFileHelper(resourceFileReader);
    }
}
