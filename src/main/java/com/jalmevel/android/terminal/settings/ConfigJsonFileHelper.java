/*
 * Reads terminal configuration from a JSON resource through a JsonResourceFileReader and exposes
 * it as a ConfigFileHelper. Each getter looks up one fixed top-level key on the reader at call
 * time, and nothing is cached. The URL getters turn the stored string into a java.net.URL.
 * getSupportedLanguages parses the languages array into SupportedLanguage objects, and
 * getDefaultLanguage and getLanguage search that list.
 */
package com.jalmevel.android.terminal.settings;

import com.jalmevel.android.common.json.JsonResourceFileReader;
import com.jalmevel.android.common.json.ResourceFileReader;
import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.common.util.Is;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ConfigJsonFileHelper implements ConfigFileHelper
{
    private static final String PROPERTY_KEY_BASE_SERVER_URL        = "baseServerUrl";
    private static final String PROPERTY_KEY_API_VERSION_CONTEXT_PATH = "apiVersionContextPath";
    private static final String PROPERTY_KEY_MEDIA_URL              = "mediaUrl";
    private static final String PROPERTY_KEY_REGISTRY_SERVERS       = "registryEndpoint";

    private static final String PROPERTY_KEY_BUSINESS_ID            = "businessId";
    private static final String PROPERTY_KEY_BUSINESS_GROUP         = "businessGroupName";
    private static final String PROPERTY_KEY_HAS_PHYSICAL_CARDS     = "hasPhysicalCards";
    private static final String PROPERTY_KEY_USE_BACK_CAMERA        = "useBackCamera";
    private static final String PROPERTY_KEY_IS_POWERED_BY_ENABLED  = "isPoweredByEnabled";
    /**
     * Top-level array whose elements are objects carrying the three keys below; only
     * getSupportedLanguages reads it.
     */
    private static final String PROPERTY_KEY_LANGUAGES              = "languages";
    private static final String PROPERTY_KEY_LANGUAGES_CODE         = "code";
    private static final String PROPERTY_KEY_LANGUAGES_NAME         = "name";
    private static final String PROPERTY_KEY_LANGUAGES_IS_DEFAULT   = "isDefault";


    // resources
    private JsonResourceFileReader reader;

    public ConfigJsonFileHelper(JsonResourceFileReader reader) throws Exception {
        this.reader = reader;
    }

    @Override
    public ResourceFileReader getResourceFileReader() {
        // Returns the same reader given to the constructor, so callers share it with this helper.
        return this.reader;
    }


    @Override
    public URL getDefaultBaseServerUrl() throws MalformedURLException {
        String result = reader.getString(PROPERTY_KEY_BASE_SERVER_URL);
        // When Is.empty accepts the string, null is returned instead of a URL; any other string
        // goes to new URL, which throws MalformedURLException if, for example, it has no known
        // protocol.
        if (Is.empty(result))
            return null;
        return new URL(result);
    }

    @Override
    public String getApiVersionContextPath() {
        return reader.getString(PROPERTY_KEY_API_VERSION_CONTEXT_PATH);
    }

    @Override
    public URL getDefaultMediaUrlFromFile() throws MalformedURLException {
        String result = reader.getString(PROPERTY_KEY_MEDIA_URL);
        if (Is.empty(result))
            return null;
        return new URL(result);
    }

    @Override
    public String getDefaultWebPortalUrlFromFile() {
        // The JSON file supplies no web portal values, so this and getWebPortalContextPath return
        // an empty string rather than null.
        return "";
    }

    @Override
    public String getWebPortalContextPath() {
        return "";
    }

    @Override
    public String getRegistryServersUrl() {
        return reader.getString(PROPERTY_KEY_REGISTRY_SERVERS);
    }

    @Override
    public String getBusinessGroupName() {
        return reader.getString(PROPERTY_KEY_BUSINESS_GROUP);
    }

    @Override
    public long getBusinessId() {
        // INVALID_BUSINESS_ID is the fallback handed to the reader for when no business id can be
        // read.
        return reader.getLong(PROPERTY_KEY_BUSINESS_ID, INVALID_BUSINESS_ID);
    }

    @Override
    public boolean hasPhysicalCards() {
        return reader.getBoolean(PROPERTY_KEY_HAS_PHYSICAL_CARDS);
    }

    @Override
    public List<SupportedLanguage> getSupportedLanguages() {
        ArrayList<SupportedLanguage> result = new ArrayList<>();
        // One try wraps the whole loop, so a missing array, a missing key or a non-boolean
        // isDefault stops parsing at that element; entries added before it stay in the list.
        try {
            JSONArray languages = reader.getJSONArray(PROPERTY_KEY_LANGUAGES);
            for (int i = 0; i < languages.length(); i++) {
                JSONObject languageJson = languages.getJSONObject(i);
                String abbreviation = JsonResourceFileReader.getString(languageJson, PROPERTY_KEY_LANGUAGES_CODE);
                String name = JsonResourceFileReader.getString(languageJson, PROPERTY_KEY_LANGUAGES_NAME);
                // Unlike code and name, isDefault is read straight from org.json, whose getBoolean
                // throws JSONException when the key is absent.
                boolean isDefault = languageJson.getBoolean(PROPERTY_KEY_LANGUAGES_IS_DEFAULT);
                result.add(new SupportedLanguage(abbreviation, name, isDefault));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never null: on failure or an empty array this is an empty list.
        return result;
    }

    @Override
    public SupportedLanguage getDefaultLanguage() {
        SupportedLanguage result = null;
        // The language list is re-parsed from the reader on each call. For [{code:"en",
        // isDefault:false}, {code:"fr", isDefault:true}] this returns fr, the first flagged entry,
        // and it returns null when no entry is flagged.
        for (SupportedLanguage language : getSupportedLanguages()) {
            if (language.isDefault()) {
                result = language;
                break;
            }
        }
        return result;
    }

    @Override
    public SupportedLanguage getLanguage(String code) {
        SupportedLanguage result = null;
        for (SupportedLanguage language : getSupportedLanguages()) {
            // The match is exact and case-sensitive, so "EN" does not find "en"; a null or unknown
            // code returns null.
            if (language.getAbbreviation().equals(code)) {
                result = language;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean useBackCamera() {
        return reader.getBoolean(PROPERTY_KEY_USE_BACK_CAMERA);
    }

    @Override
    public boolean isPoweredByEnabled() {
        return reader.getBoolean(PROPERTY_KEY_IS_POWERED_BY_ENABLED);
    }
}
