/*
 * Holds one set of configuration values: default country and locale, an activation type, and flags
 * for which customer fields must be filled or may be empty. It also holds age and length limits,
 * plus feature flags for PIN, currency rates, system tiers and cashback given by employees. Values
 * come in through a single constructor and are only read afterwards, as there are no setters.
 */
package com.jalmevel.android.common.model.dto;

/**
 * Settings that tell the views which fields are required and which limits apply to them.
 */
public class JalmevelSettings {
    // Properties
    // -------------------------------------------------------------------------------------------
    private String defaultCountry;
    private String defaultLocale;
    private String activationType;
    private boolean allowUserNoRegistration;
    private boolean allowEmptyEmail;
    private boolean requireEmptyOrCorrectAddress;
    private boolean requireCustomerCountryAndCity;
    private boolean requireCustomerAddress;
    private boolean requireCustomerGender;
    private boolean requireCustomerBirthdate;
    private boolean requireCustomerPhone;
    /**
     * Each min/max pair is stored as given; nothing here checks that the minimum does not exceed
     * the maximum.
     */
    private int minAge;
    private int maxAge;
    /**
     * minCardIdLength has no matching maximum.
     */
    private int minCardIdLength;
    private int minPasswordLength;
    private int maxPasswordLength;
    /**
     * PIN length limits are stored regardless of pinRequired; no getter combines the two.
     */
    private int minPinLength;
    private int maxPinLength;
    /**
     * Read by both hasCurrencyRates() and isHasCurrencyRates(), which return the same value.
     */
    private boolean hasCurrencyRates;
    /**
     * Read by both isRequirePin() and isPinRequired().
     */
    private boolean pinRequired;
    private boolean hasSystemTiers;
    private boolean allowEmployeeToGiveCashback;

    /**
     * Constructor.
     */
    public JalmevelSettings(
            String defaultCountry,
            String defaultLocale,
            String activationType,
            boolean allowUserNoRegistration,
            boolean allowEmptyEmail,
            boolean requireEmptyOrCorrectAddress,
            boolean requireCustomerCountryAndCity,
            boolean requireCustomerAddress,
            boolean requireCustomerGender,
            boolean requireCustomerBirthdate,
            boolean requireCustomerPhone,
            int minAge,
            int maxAge,
            int minCardIdLength,
            int minPasswordLength,
            int maxPasswordLength,
            int minPinLength,
            int maxPinLength,
            boolean hasCurrencyRates,
            boolean pinRequired,
            boolean hasSystemTiers,
            boolean allowEmployeeToGiveCashback) {
        // Twenty-two positional arguments, many of the same type, are stored in order. Swapping
        // two booleans or two ints still compiles but mixes up the settings, so callers must match
        // this order exactly.
        this.defaultCountry = defaultCountry;
        this.defaultLocale = defaultLocale;
        // Strings such as defaultLocale and activationType are kept as raw text; no parsing or
        // validation happens here.
        this.activationType = activationType;
        this.allowUserNoRegistration = allowUserNoRegistration;
        this.allowEmptyEmail = allowEmptyEmail;
        // requireEmptyOrCorrectAddress and requireCustomerAddress are independent flags, and both
        // can be true at once.
        this.requireEmptyOrCorrectAddress = requireEmptyOrCorrectAddress;
        this.requireCustomerCountryAndCity = requireCustomerCountryAndCity;
        this.requireCustomerAddress = requireCustomerAddress;
        this.requireCustomerGender = requireCustomerGender;
        this.requireCustomerBirthdate = requireCustomerBirthdate;
        this.requireCustomerPhone = requireCustomerPhone;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.minCardIdLength = minCardIdLength;
        this.minPasswordLength = minPasswordLength;
        this.maxPasswordLength = maxPasswordLength;
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
        this.hasCurrencyRates = hasCurrencyRates;
        this.pinRequired = pinRequired;
        this.hasSystemTiers = hasSystemTiers;
        this.allowEmployeeToGiveCashback = allowEmployeeToGiveCashback;
    }

    // Getters
    // -------------------------------------------------------------------------------------------
    public String getDefaultCountry()
    {
        return defaultCountry;
    }

    public String getDefaultLocale()
    {
        return defaultLocale;
    }

    public String getActivationType()
    {
        return activationType;
    }

    public boolean isAllowUserNoRegistration()
    {
        return allowUserNoRegistration;
    }

    public boolean isAllowEmptyEmail()
    {
        return allowEmptyEmail;
    }

    public boolean isRequireEmptyOrCorrectAddress()
    {return requireEmptyOrCorrectAddress;}

    public boolean isRequireCustomerCountryAndCity()
    {
        return requireCustomerCountryAndCity;
    }

    public boolean isRequireCustomerGender()
    {return requireCustomerGender;}

    public boolean isRequireCustomerBirthdate()
    {
        return requireCustomerBirthdate;
    }

    public boolean isRequireCustomerPhone()
    {
        return requireCustomerPhone;
    }

    public int getMinAge()
    {
        return minAge;
    }

    public int getMaxAge()
    {
        return maxAge;
    }

    public int getMinPasswordLength()
    {
        return minPasswordLength;
    }

    public int getMaxPasswordLength()
    {
        return maxPasswordLength;
    }

    /**
     * Same value as isPinRequired().
     */
    public boolean isRequirePin()
    {
        return pinRequired;
    }

    /**
     * Same value as isHasCurrencyRates().
     */
    public boolean hasCurrencyRates()
    {
        return hasCurrencyRates;
    }

    /**
     * Reads requireCustomerAddress, a flag separate from the one behind
     * isRequireEmptyOrCorrectAddress.
     */
    public boolean isRequireCustomerAddress() {
        return requireCustomerAddress;
    }

    public int getMinCardIdLength() {
        return minCardIdLength;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public boolean isHasCurrencyRates() {
        return hasCurrencyRates;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    /**
     * Plain getters; the class computes nothing from its fields.
     */
    public boolean hasSystemTiers() {
        return hasSystemTiers;
    }

    public boolean isAllowEmployeeToGiveCashback() {
        return allowEmployeeToGiveCashback;
    }
}
