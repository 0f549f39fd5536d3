/*
 * Declares the settings the app works from, in three groups: fixed per-business values, values
 * that can also be written back, and server rules whose only writer here is setServerSettings.
 * Several URL getters declare MalformedURLException, so callers must handle it.
 */
package com.jalmevel.android.common.settings;

import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.common.model.dto.JalmevelSettings;

import java.net.MalformedURLException;
import java.net.URL;

public interface BaseSettingsStorage {
	// Business specific settings
	long getBusinessId();
	String getBusinessGroupName();
    String getDefaultCountry();
	String getApiVersionContextPath();
	String getActivationType();
	String getDefaultLocale();
	String getDefaultWebPortalUrlFromFile();
	String getRegistryServersUrl();


	// Business specific settings - read/write
	String getWebPortalUrl() throws MalformedURLException;
	/**
	 * The matching getter returns a String yet declares MalformedURLException, so reading the
	 * portal URL can fail where this setter cannot.
	 */
	void setWebPortalUrl(String webPortalUrl);
	String getWebPortalContextPath();
	URL getCurrentBaseServerUrl() throws MalformedURLException;
	void setCurrentBaseServerUrl(URL url);

    URL getDefaultBaseServerUrl() throws MalformedURLException;
	SupportedLanguage getCurrentLanguage();
	void setCurrentLanguage(SupportedLanguage language);
	/**
	 * Converts a language code to a SupportedLanguage, apart from the current-language getter and
	 * setter above.
	 */
	SupportedLanguage getLanguage(String languageCode);
	URL getMediaResourceUrl() throws MalformedURLException;
	void setMediaResourceUrl(URL url);
	URL getDefaultMediaUrlFromFile() throws MalformedURLException;
	int getGcmRegisteredApplicationVersion();
	void setGcmRegisteredApplicationVersion(int version);
	String getGcmRegistrationId();
	void setGcmRegistrationId(String regId);

	// Server settings
	int getMaxAge();
	/**
	 * No setters exist for these values; they change only as a whole through setServerSettings,
	 * which takes one JalmevelSettings.
	 */
	int getMinAge();
	boolean isRequireCustomerGender();
	boolean isRequireCustomerBirthdate();
	boolean isRequirePin();
	boolean isRequireCustomerAddress();
	boolean isRequireCustomerCountryAndCity();
	boolean isRequireCustomerPhone();
	boolean isRequireEmptyOrCorrectAddress();
	int getMinPasswordLength();
	int getMaxPasswordLength();
	boolean isAllowEmptyEmail();
	boolean isAllowUserNoRegistration();
	boolean hasCurrencyRates();
	boolean hasPhysicalCards();
	boolean hasSystemTiers();

	// Server settings - read/write
	void setServerSettings(JalmevelSettings serverSettings);

}
