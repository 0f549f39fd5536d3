/*
 * Builds the settings storage from the Robolectric application and checks that it reports the
 * bundled configuration: the default server and media URLs, an empty API context path, the
 * registry URL, business id 1, the powered-by flag and English as the default language. A language
 * lookup by "en" returns the same object as the default, and an unknown code returns null.
 */
package com.jalmevel.android.terminal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsStorageConfigTest {

    @Test
    public void readsTheBundledConfigJson() throws Exception {
        SettingsStorage settings = new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();

        assertEquals("http://127.0.0.1:8085/", settings.getDefaultBaseServerUrl().toString());
        assertEquals("http://127.0.0.1:8085/media/", settings.getDefaultMediaUrlFromFile().toString());
        assertEquals("", settings.getApiVersionContextPath());
        assertEquals("http://127.0.0.1:8085/servers", settings.getRegistryServersUrl());
        assertEquals(1L, settings.getBusinessId());
        assertTrue(settings.isPoweredByEnabled());
        assertEquals("en", settings.getDefaultLanguage().getAbbreviation());
        assertEquals(settings.getDefaultLanguage(), settings.getLanguage("en"));
        assertNull(settings.getLanguage("xx"));
    }
}
