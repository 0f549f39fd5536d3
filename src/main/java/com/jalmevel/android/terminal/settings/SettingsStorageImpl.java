/*
 * Persists terminal settings in two places. Values that change at run time (login flag, language,
 * server and media URLs, GCM registration, camera, transaction limits, server-sent rules, business
 * user counts) are written and read through SharedPreferencesHelper, keyed by typed
 * SharedPreferencesTag constants. Fixed configuration is only read, by delegating to
 * ConfigFileHelper. A few getters combine the two sources: getCurrentLanguage matches a stored
 * abbreviation against the config-file language list, and getWebPortalUrl falls back on the stored
 * base URL plus a config-file context path. setServerSettings and setBusiness write whole groups
 * of keys that the matching single getters later read back.
 */
package com.jalmevel.android.terminal.settings;

import com.jalmevel.android.common.json.ResourceFileReader;
import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.JalmevelSettings;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;
import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesTag;
import com.jalmevel.android.common.util.Is;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of {@link SettingsStorage}.
 */
class SettingsStorageImpl implements SettingsStorage {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = SettingsStorageImpl.class.getSimpleName();
    /**
     * Camera id that getCurrentCameraId returns whenever the stored id is negative.
     */
    private static final int DEFAULT_CAMERA_ID = 0;

    //TAGS
    private static final SharedPreferencesTag IS_LOGGED_IN = new SharedPreferencesTag("IS_LOGGED_IN", Boolean.class);
    /**
     * Each tag pairs a preference key with the Java type its value is stored as. The getters below
     * cast to that same type, so a tag's class and the casts that use it must change together. The
     * key string is what persists, so renaming one orphans values already saved.
     */
    private static final SharedPreferencesTag CURRENT_APP_LANGUAGE_ABBR = new SharedPreferencesTag("CURRENT_APP_LANGUAGE_ABBR", String.class);
    private static final SharedPreferencesTag SERVER_BASE_URL = new SharedPreferencesTag("SERVER_BASE_URL", String.class);
    private static final SharedPreferencesTag MEDIA_RESOURCE_URL = new SharedPreferencesTag("MEDIA_RESOURCE_URL", String.class);
    private static final SharedPreferencesTag SERVER_WEB_URL = new SharedPreferencesTag("SERVER_WEB_URL", String.class);
    private static final SharedPreferencesTag DEFAULT_COUNTRY = new SharedPreferencesTag("DEFAULT_COUNTRY", String.class);
    private static final SharedPreferencesTag DEFAULT_LOCALE = new SharedPreferencesTag("DEFAULT_LOCALE", String.class);
    private static final SharedPreferencesTag DEFAULT_DATE_FORMAT = new SharedPreferencesTag("DEFAULT_DATE_FORMAT", String.class);
    private static final SharedPreferencesTag HAS_SYSTEM_TIERS = new SharedPreferencesTag("HAS_SYSTEM_TIERS", Boolean.class);
    private static final SharedPreferencesTag ACTIVATION_TYPE = new SharedPreferencesTag("ACTIVATION_TYPE", String.class);
    private static final SharedPreferencesTag ALLOW_USER_NO_REGISTRATION = new SharedPreferencesTag("ALLOW_USER_NO_REGISTRATION", Boolean.class);
    private static final SharedPreferencesTag ALLOW_EMPTY_EMAIL = new SharedPreferencesTag("ALLOW_EMPTY_EMAIL", Boolean.class);
    private static final SharedPreferencesTag REQUIRE_EMPTY_OR_CORRECT_ADDRESS = new SharedPreferencesTag("REQUIRE_EMPTY_OR_CORRECT_ADDRESS", Boolean.class);
    private static final SharedPreferencesTag REQUIRE_CUSTOMER_COUNTRY_AND_CITY = new SharedPreferencesTag("REQUIRE_CUSTOMER_COUNTRY_AND_CITY", Boolean.class);
    private static final SharedPreferencesTag REQUIRE_CUSTOMER_ADDRESS = new SharedPreferencesTag("REQUIRE_CUSTOMER_ADDRESS", Boolean.class);
    private static final SharedPreferencesTag REQUIRE_CUSTOMER_GENDER = new SharedPreferencesTag("REQUIRE_CUSTOMER_GENDER", Boolean.class);
    private static final SharedPreferencesTag REQUIRE_CUSTOMER_BIRTHDAY = new SharedPreferencesTag("REQUIRE_CUSTOMER_BIRTHDAY", Boolean.class);
    private static final SharedPreferencesTag REQUIRE_CUSTOMER_PHONE = new SharedPreferencesTag("REQUIRE_CUSTOMER_PHONE", Boolean.class);
    private static final SharedPreferencesTag MIN_AGE = new SharedPreferencesTag("MIN_AGE", Integer.class);
    private static final SharedPreferencesTag MAX_AGE = new SharedPreferencesTag("MAX_AGE", Integer.class);
    private static final SharedPreferencesTag MIN_PASS_LENGTH = new SharedPreferencesTag("MIN_PASS_LENGTH", Integer.class);
    private static final SharedPreferencesTag MAX_PASS_LENGTH = new SharedPreferencesTag("MAX_PASS_LENGTH", Integer.class);
    /**
     * Both user-count tags are written only by setBusiness.
     */
    private static final SharedPreferencesTag MAX_USERS_REGISTERED = new SharedPreferencesTag("MAX_USERS_REGISTERED", Integer.class);
    private static final SharedPreferencesTag CURRENT_USERS_REGISTERED = new SharedPreferencesTag("CURRENT_USERS_REGISTERED", Integer.class);
    private static final SharedPreferencesTag REQUIRE_PIN = new SharedPreferencesTag("REQUIRE_PIN", Boolean.class);
    private static final SharedPreferencesTag HAS_CURRENCY_RATES = new SharedPreferencesTag("HAS_CURRENCY_RATES", Boolean.class);
    /**
     * The GCM registration id and the application version it was registered under are stored under
     * separate keys and set by separate calls.
     */
    private static final SharedPreferencesTag GCM_REGISTERED_APP_VERSION = new SharedPreferencesTag("GCM_REGISTERED_APP_VERSION", Integer.class);
    private static final SharedPreferencesTag GCM_REGISTRATION_ID = new SharedPreferencesTag("GCM_REGISTRATION_ID", String.class);
    private static final SharedPreferencesTag ALLOW_EMPLOYEE_TO_GIVE_CASHBACK = new SharedPreferencesTag("ALLOW_EMPLOYEE_TO_GIVE_CASHBACK", Boolean.class);
    /**
     * These three are set one at a time by their own setters, never by setServerSettings.
     */
    private static final SharedPreferencesTag CURRENT_CAMERA_ID = new SharedPreferencesTag("CURRENT_CAMERA_ID", Integer.class);
    private static final SharedPreferencesTag CURRENT_MAXIMUM_TRANSACTION_VALUE_INT = new SharedPreferencesTag("CURRENT_MAXIMUM_TRANSACTION_VALUE_INT", Integer.class);
    private static final SharedPreferencesTag CURRENT_TRANSACTION_SCREEN_WAIT_TIME_INT = new SharedPreferencesTag("CURRENT_TRANSACTION_SCREEN_WAIT_TIME_INT", Integer.class);

    /**
     * Every tag above is read and written through this helper.
     */
    private SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * Source of the read-only values delegated near the end of the class. Nothing here writes to
     * it.
     */
    private ConfigFileHelper configFileHelper;

    /**
     * Both helpers are kept as given and not checked, so a null one fails on the first call that
     * uses it.
     */
    public SettingsStorageImpl(SharedPreferencesHelper sharedPreferencesHelper, ConfigFileHelper configFileHelper) {
        this.sharedPreferencesHelper = sharedPreferencesHelper;
        this.configFileHelper = configFileHelper;
    }

    @Override
    public boolean isEmployeeLoggedIn() {
        // The stored value is cast to Boolean and unboxed, so the helper must yield a non-null
        // Boolean for this tag or a NullPointerException is thrown. The other Boolean and Integer
        // getters below follow the same rule.
        return (Boolean) sharedPreferencesHelper.get(IS_LOGGED_IN);
    }

    @Override
    public void setEmployeeLoggedIn(boolean isEmployeeLoggedIn) {
        sharedPreferencesHelper.put(IS_LOGGED_IN, isEmployeeLoggedIn);
    }

    @Override
    public SupportedLanguage getCurrentLanguage() {
        // Only the abbreviation is persisted. The full SupportedLanguage is rebuilt by scanning
        // the config-file list for an equal abbreviation.
        final String currentLanguageAbbreviation = (String) sharedPreferencesHelper.get(CURRENT_APP_LANGUAGE_ABBR);

        for(SupportedLanguage lang : getSupportedLanguages()) {
            // equals is called on the listed abbreviation, so a null stored value matches nothing
            // and falls through to the null result.
            if(lang.getAbbreviation().equals(currentLanguageAbbreviation)) {
                return lang;
            }
        }
        // Reached when nothing is stored or the stored abbreviation is no longer listed in the
        // config file.
        return null;
    }

    @Override
    public void setCurrentLanguage(SupportedLanguage supportedLanguage) {
        // supportedLanguage must be non-null. Because only the abbreviation is stored,
        // getCurrentLanguage returns a language only while the config file still lists that
        // abbreviation.
        final String currentLanguageAbbreviation = supportedLanguage.getAbbreviation();
        sharedPreferencesHelper.put(CURRENT_APP_LANGUAGE_ABBR, currentLanguageAbbreviation);
    }

    @Override
    public URL getCurrentBaseServerUrl() throws MalformedURLException {
        final String currentServerBaseUrl = (String) sharedPreferencesHelper.get(SERVER_BASE_URL);

        // When Is.empty reports the stored string empty, null is returned instead of a URL. A
        // non-empty but malformed string makes the URL constructor throw MalformedURLException.
        return Is.empty(currentServerBaseUrl) ? null : new URL(currentServerBaseUrl);
    }

    @Override
    public void setCurrentBaseServerUrl(URL baseServerUrl) {
        // Stored in external string form so getCurrentBaseServerUrl can rebuild it with new URL. A
        // null argument throws NullPointerException.
        sharedPreferencesHelper.put(SERVER_BASE_URL, baseServerUrl.toExternalForm());
    }

    @Override
    public URL getMediaResourceUrl() throws MalformedURLException {
        final String mediaServerBaseUrl = (String) sharedPreferencesHelper.get(MEDIA_RESOURCE_URL);
        // Same rules as the base server URL: empty gives null, malformed throws
        // MalformedURLException.
        return Is.empty(mediaServerBaseUrl) ? null : new URL(mediaServerBaseUrl);
    }

    @Override
    public void setMediaResourceUrl(URL mediaServerBaseUrl) {
        sharedPreferencesHelper.put(MEDIA_RESOURCE_URL, mediaServerBaseUrl.toExternalForm());
    }

    @Override
    public String getDefaultDateFormat() {
        String dateFormat = (String) sharedPreferencesHelper.get(DEFAULT_DATE_FORMAT);

        // Falls back to a year-month-day pattern when nothing usable is stored. The fallback is
        // not written back, and setServerSettings never writes this key, so only
        // setDefaultDateFormat changes later reads.
        if(Is.empty(dateFormat)) {
            dateFormat = "yyyy-MM-dd";
        }

        return dateFormat;
    }

    @Override
    public void setDefaultDateFormat(String dateFormat) {
        sharedPreferencesHelper.put(DEFAULT_DATE_FORMAT, dateFormat);
    }

    @Override
    public boolean hasSystemTiers() {
        // Written only by setServerSettings.
        return (Boolean) sharedPreferencesHelper.get(HAS_SYSTEM_TIERS);
    }

    @Override
    public int getGcmRegisteredApplicationVersion() {
        // Unboxed like the other Integer getters, and read independently of getGcmRegistrationId.
        // Keeping the two consistent is up to the callers of the two setters.
        return (Integer) sharedPreferencesHelper.get(GCM_REGISTERED_APP_VERSION);
    }

    @Override
    public void setGcmRegisteredApplicationVersion(int applicationVersion) {
        sharedPreferencesHelper.put(GCM_REGISTERED_APP_VERSION, applicationVersion);
    }

    @Override
    public String getGcmRegistrationId() {
        return (String) sharedPreferencesHelper.get(GCM_REGISTRATION_ID);
    }

    @Override
    public void setGcmRegistrationId(String registrationId) {
        sharedPreferencesHelper.put(GCM_REGISTRATION_ID, registrationId);
    }

    @Override
    public void setServerSettings(JalmevelSettings serverSettings) {

        // Copies server-sent settings into preferences one key at a time. If a getter on
        // serverSettings throws partway through, the keys already written keep their new values
        // and the rest keep their old ones. The language, URLs, date format and camera keys are
        // not touched here.
        sharedPreferencesHelper.put(DEFAULT_COUNTRY, serverSettings.getDefaultCountry());
        sharedPreferencesHelper.put(DEFAULT_LOCALE, serverSettings.getDefaultLocale());
        sharedPreferencesHelper.put(ACTIVATION_TYPE, serverSettings.getActivationType());
        sharedPreferencesHelper.put(ALLOW_USER_NO_REGISTRATION, serverSettings.isAllowUserNoRegistration());
        sharedPreferencesHelper.put(ALLOW_EMPTY_EMAIL, serverSettings.isAllowEmptyEmail());
        sharedPreferencesHelper.put(REQUIRE_EMPTY_OR_CORRECT_ADDRESS,
                serverSettings.isRequireEmptyOrCorrectAddress());
        sharedPreferencesHelper.put(REQUIRE_CUSTOMER_COUNTRY_AND_CITY,
                serverSettings.isRequireCustomerCountryAndCity());
        sharedPreferencesHelper.put(REQUIRE_CUSTOMER_ADDRESS, serverSettings.isRequireCustomerAddress());
        sharedPreferencesHelper.put(REQUIRE_CUSTOMER_GENDER, serverSettings.isRequireCustomerGender());
        // Saved under the BIRTHDAY key but read back by isRequireCustomerBirthdate. The key
        // string, not the method name, is what links the two.
        sharedPreferencesHelper.put(REQUIRE_CUSTOMER_BIRTHDAY,
                serverSettings.isRequireCustomerBirthdate());
        sharedPreferencesHelper.put(REQUIRE_CUSTOMER_PHONE, serverSettings.isRequireCustomerPhone());
        sharedPreferencesHelper.put(MIN_AGE, serverSettings.getMinAge());
        sharedPreferencesHelper.put(MAX_AGE, serverSettings.getMaxAge());
        sharedPreferencesHelper.put(MIN_PASS_LENGTH, serverSettings.getMinPasswordLength());
        sharedPreferencesHelper.put(MAX_PASS_LENGTH, serverSettings.getMaxPasswordLength());
        sharedPreferencesHelper.put(REQUIRE_PIN, serverSettings.isRequirePin());
        sharedPreferencesHelper.put(HAS_CURRENCY_RATES, serverSettings.hasCurrencyRates());
        // This is the only write to HAS_SYSTEM_TIERS, so hasSystemTiers reflects the last server
        // settings stored.
        sharedPreferencesHelper.put(HAS_SYSTEM_TIERS, serverSettings.hasSystemTiers());
        sharedPreferencesHelper.put(ALLOW_EMPLOYEE_TO_GIVE_CASHBACK, serverSettings.isAllowEmployeeToGiveCashback());
    }

    @Override
    public String getDefaultCountry() {
        return (String) sharedPreferencesHelper.get(DEFAULT_COUNTRY);
    }

    @Override
    public String getDefaultLocale() {
        final String localeStr = (String) sharedPreferencesHelper.get(DEFAULT_LOCALE);

        // Only null is checked, so an empty stored string is returned as is. When nothing is
        // stored, the device default Locale's toString form is returned, for example en_US, and it
        // is not persisted.
        return localeStr == null ? Locale.getDefault().toString() : localeStr ;
    }

    @Override
    public String getActivationType() {
        return (String) sharedPreferencesHelper.get(ACTIVATION_TYPE);
    }

    @Override
    public boolean isAllowUserNoRegistration() {
        return (Boolean) sharedPreferencesHelper.get(ALLOW_USER_NO_REGISTRATION);
    }

    @Override
    public boolean isAllowEmptyEmail() {
        return (Boolean) sharedPreferencesHelper.get(ALLOW_EMPTY_EMAIL);
    }

    @Override
    public boolean isRequireEmptyOrCorrectAddress() {
        return (Boolean) sharedPreferencesHelper.get(REQUIRE_EMPTY_OR_CORRECT_ADDRESS);
    }

    @Override
    public boolean isRequireCustomerCountryAndCity() {
        return (Boolean) sharedPreferencesHelper.get(REQUIRE_CUSTOMER_COUNTRY_AND_CITY);
    }

    @Override
    public boolean isRequireCustomerAddress() {
        return (Boolean) sharedPreferencesHelper.get(REQUIRE_CUSTOMER_ADDRESS);
    }

    @Override
    public boolean isRequireCustomerGender() {
        return (Boolean) sharedPreferencesHelper.get(REQUIRE_CUSTOMER_GENDER);
    }

    @Override
    public boolean isRequireCustomerBirthdate() {
        return (Boolean) sharedPreferencesHelper.get(REQUIRE_CUSTOMER_BIRTHDAY);
    }

    @Override
    public boolean isRequireCustomerPhone() {
        return (Boolean) sharedPreferencesHelper.get(REQUIRE_CUSTOMER_PHONE);
    }

    @Override
    public int getMinAge() {
        // The age and password-length bounds are returned exactly as setServerSettings stored
        // them. Any ordering between the min and max values is whatever the server sent.
        return (Integer) sharedPreferencesHelper.get(MIN_AGE);
    }

    @Override
    public int getMaxAge() {
        return (Integer) sharedPreferencesHelper.get(MAX_AGE);
    }

    @Override
    public int getMinPasswordLength() {
        return (Integer) sharedPreferencesHelper.get(MIN_PASS_LENGTH);
    }

    @Override
    public int getMaxPasswordLength() {
        return (Integer) sharedPreferencesHelper.get(MAX_PASS_LENGTH);
    }

    @Override
    public boolean isRequirePin() {
        return (Boolean) sharedPreferencesHelper.get(REQUIRE_PIN);
    }

    @Override
    public boolean hasCurrencyRates() {
        return (Boolean) sharedPreferencesHelper.get(HAS_CURRENCY_RATES);
    }

    @Override
    public boolean allowEmployeeToGiveCashback() {
        return (Boolean) sharedPreferencesHelper.get(ALLOW_EMPLOYEE_TO_GIVE_CASHBACK);
    }

    @Override
    public int getCurrentCameraId() {
        Integer currentCameraId = (Integer) sharedPreferencesHelper.get(CURRENT_CAMERA_ID);
        // Negative stored ids map to DEFAULT_CAMERA_ID. For example, -1 gives 0 while 2 is
        // returned unchanged. The comparison unboxes currentCameraId, so a null value throws.
        return currentCameraId < 0 ? DEFAULT_CAMERA_ID : currentCameraId;
    }

    @Override
    public void setCurrentCameraId(int currentCameraId) {
        // Any int is stored, including negatives, which the getter maps to the default id.
        sharedPreferencesHelper.put(CURRENT_CAMERA_ID, currentCameraId);
    }

    @Override
    public int getCurrentMaximumTransactionValueInt() {
        // Stored as a plain int, with no range check or conversion in either direction.
        return (Integer) sharedPreferencesHelper.get(CURRENT_MAXIMUM_TRANSACTION_VALUE_INT);
    }

    @Override
    public void setCurrentMaximumTransactionValueInt(int currentMaximumTransactionValueInt) {
        sharedPreferencesHelper.put(CURRENT_MAXIMUM_TRANSACTION_VALUE_INT, currentMaximumTransactionValueInt);
    }

    @Override
    public int getCurrentTransactionScreenWaitTimeInt() {
        return (Integer) sharedPreferencesHelper.get(CURRENT_TRANSACTION_SCREEN_WAIT_TIME_INT);
    }

    @Override
    public void setCurrentTransactionScreenWaitTimeInt(int currentTransactionScreenWaitTimeInt) {
        sharedPreferencesHelper.put(CURRENT_TRANSACTION_SCREEN_WAIT_TIME_INT, currentTransactionScreenWaitTimeInt);
    }

    @Override
    public void setBusiness(Business business) {
      // Only the user limit and the current user count are kept from Business. getMaxUsers and
      // getUsersCount read them back.
      sharedPreferencesHelper.put(MAX_USERS_REGISTERED,business.getMaxUsers());
      sharedPreferencesHelper.put(CURRENT_USERS_REGISTERED,business.getNumUsers());
    }

    @Override
    public int getMaxUsers() {
        return (Integer) sharedPreferencesHelper.get(MAX_USERS_REGISTERED);
    }

    @Override
    public int getUsersCount() {
        return (Integer) sharedPreferencesHelper.get(CURRENT_USERS_REGISTERED);
    }

    @Override
    public void setProgram(Program program) {
      // Program info is not stored.
    }

    /********************** delegated to the config file helper **************************************/

    @Override
    public ResourceFileReader getResourceFileReader() {
        // This method and those that follow pass calls straight to configFileHelper and return its
        // result unchanged, unless they read a preference themselves.
        return configFileHelper.getResourceFileReader();
    }

    @Override
    public URL getDefaultBaseServerUrl() throws MalformedURLException {
        // Config-file default, kept apart from the stored current base URL. Nothing here copies it
        // into SERVER_BASE_URL.
        return configFileHelper.getDefaultBaseServerUrl();
    }

    @Override
    public String getApiVersionContextPath() {
        return configFileHelper.getApiVersionContextPath();
    }

    @Override
    public URL getDefaultMediaUrlFromFile() throws MalformedURLException {
        return configFileHelper.getDefaultMediaUrlFromFile();
    }

    @Override
    public String getRegistryServersUrl() {
        return configFileHelper.getRegistryServersUrl();
    }

    @Override
    public String getBusinessGroupName() {
        return configFileHelper.getBusinessGroupName();
    }

    @Override
    public long getBusinessId() {
        return configFileHelper.getBusinessId();
    }

    @Override
    public boolean hasPhysicalCards() {
        return configFileHelper.hasPhysicalCards();
    }

    @Override
    public List<SupportedLanguage> getSupportedLanguages() {
        // getCurrentLanguage also uses this list to resolve the stored abbreviation.
        return configFileHelper.getSupportedLanguages();
    }

    @Override
    public SupportedLanguage getDefaultLanguage() {
        return configFileHelper.getDefaultLanguage();
    }

    @Override
    public SupportedLanguage getLanguage(String languageAbbr) {
        return configFileHelper.getLanguage(languageAbbr);
    }

    @Override
    public String getDefaultWebPortalUrlFromFile() {
        return configFileHelper.getDefaultWebPortalUrlFromFile();
    }

    @Override
    public String getWebPortalUrl() throws MalformedURLException {
        final String storedWebPortalUrl = (String) sharedPreferencesHelper.get(SERVER_WEB_URL);
        // A stored portal URL wins. Otherwise the URL is built by appending the config-file
        // context path to the current base URL, for example base B and path P give B immediately
        // followed by P, with no separator added. If no base URL is stored,
        // getCurrentBaseServerUrl returns null and toExternalForm throws NullPointerException.
        return Is.empty(storedWebPortalUrl) ? getCurrentBaseServerUrl().toExternalForm() + getWebPortalContextPath() : storedWebPortalUrl;
    }

    @Override
    public void setWebPortalUrl(String webPortalAdminUrl) {
        // Stored as given, with no URL check, so getWebPortalUrl returns it verbatim.
        sharedPreferencesHelper.put(SERVER_WEB_URL, webPortalAdminUrl);
    }

    @Override
    public String getWebPortalContextPath() {
        return configFileHelper.getWebPortalContextPath();
    }

    @Override
    public boolean isPoweredByEnabled() {
        return configFileHelper.isPoweredByEnabled();
    }

    @Override
    public boolean useBackCamera() {
        // Config-file flag, separate from the stored CURRENT_CAMERA_ID. Nothing in this class
        // reconciles the two.
        return configFileHelper.useBackCamera();
    }

}
