/*
 * Declares the values read from a bundled configuration resource. These are the registry and
 * server URLs, context paths, business group and business id, and feature flags for physical
 * cards, back camera and powered-by. It also covers the default and supported languages, plus the
 * ResourceFileReader behind them.
 */
package com.jalmevel.android.terminal.settings;

import com.jalmevel.android.common.json.ResourceFileReader;
import com.jalmevel.android.common.localization.SupportedLanguage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

interface ConfigFileHelper {
    String getRegistryServersUrl();
    String getApiVersionContextPath();

    String getWebPortalContextPath();

    String getDefaultWebPortalUrlFromFile();

    String getBusinessGroupName();

    boolean hasPhysicalCards();

    boolean useBackCamera();

    boolean isPoweredByEnabled();

    long getBusinessId();

    /**
     * The URL getters may throw MalformedURLException when the configured text is not a valid URL.
     */
    URL getDefaultBaseServerUrl() throws MalformedURLException;

    URL getDefaultMediaUrlFromFile() throws MalformedURLException;

    ResourceFileReader getResourceFileReader();

    SupportedLanguage getDefaultLanguage();

    List<SupportedLanguage> getSupportedLanguages();

    SupportedLanguage getLanguage(String languageItemsKey);

    /**
     * As an interface field, this constant is implicitly public static final.
     */
    public static final long INVALID_BUSINESS_ID = -1;
}
