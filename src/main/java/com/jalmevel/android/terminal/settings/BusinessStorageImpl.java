/*
 * Implements BusinessStorage on top of SharedPreferencesHelper, with each value kept under a tag
 * that names its key and value class. Scalars are stored directly. Currency rates and registered
 * employees are serialised to JSON array strings, and incomplete-transaction ids to a ", "-joined
 * string. Every read parses the stored string again, so lookups such as containsEmployee rebuild
 * the full employee set on each call. Clearing writes null, 0 or false rather than removing keys.
 */
package com.jalmevel.android.terminal.settings;

import android.content.Context;

import com.jalmevel.android.common.model.Triple;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.CurrencyRate;
import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesHelper;
import com.jalmevel.android.common.storage.shared.preferences.SharedPreferencesTag;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.model.dto.BusinessLoginResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessStorageImpl implements BusinessStorage {
    private static final String LOG_TAG = BusinessStorageImpl.class.getSimpleName();

    /**
     * Each tag pairs a preference key with the class of its value, and the getters cast the result
     * of get back to that class.
     */
    private static final SharedPreferencesTag MERCHANT_ACCESS_TOKEN = new SharedPreferencesTag("MERCHANT_ACCESS_TOKEN", String.class);
    private static final SharedPreferencesTag DEVICE_ACCESS_TOKEN = new SharedPreferencesTag("DEVICE_ACCESS_TOKEN", String.class);
    private static final SharedPreferencesTag BUSINESS_ID = new SharedPreferencesTag("BUSINESS_ID", Long.class);
    private static final SharedPreferencesTag BUSINESS_NAME = new SharedPreferencesTag("BUSINESS_NAME", String.class);
    private static final SharedPreferencesTag ALLOW_OFFLINE_WORK = new SharedPreferencesTag("ALLOW_OFFLINE_WORK", Boolean.class);
    private static final SharedPreferencesTag EMPLOYEE_ID_NAME_SECRET_TRIPLES = new SharedPreferencesTag("EMPLOYEE_ID_NAME_SECRET_TRIPLES", String.class);
    private static final SharedPreferencesTag INCOMPLETE_TRANSACTIONS_FOR_DELETION = new SharedPreferencesTag("INCOMPLETE_TRANSACTIONS_FOR_DELETION", String.class);
    private static final SharedPreferencesTag CURRENCY = new SharedPreferencesTag("CURRENCY", String.class);
    private static final SharedPreferencesTag CURRENCY_RATES = new SharedPreferencesTag("CURRENCY_RATES", String.class);

    /**
     * The "id" key is shared by the employee JSON objects and the currency-rate JSON objects.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_SECRET = "secret";

    /**
     * Used both to join ids and as the regex for split. ", " has no regex metacharacters, so it
     * matches literally.
     */
    private static final String CONCATENATION_SYMBOL = ", ";

    private static final String JSON_KEY_RATE = "rate";
    private static final String JSON_KEY_CURRENCY_SYMBOL_FROM = "currencySymbolFrom";
    private static final String JSON_KEY_CURRENCY_SYMBOL_TO = "currencySymbolTo";

    private SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * The context argument is accepted but not kept.
     */
    public BusinessStorageImpl(SharedPreferencesHelper sharedPreferencesHelper, Context context) {
        this.sharedPreferencesHelper = sharedPreferencesHelper;
    }

    @Override
    public void clearAll() {
            // The incomplete-transaction ids are not touched here, so queued deletions survive a
            // full clear.
            clearBusinessLoginResult();
            setDeviceToken(null);
            setRegisteredEmployees(null);
            setAllowOfflineMode(false);
    }

    @Override
    public void setBusinessLoginResult(BusinessLoginResult data) {
        // data and its business must be non-null, because both are dereferenced.
        setAccessToken(data.getAccessToken());
        setBusiness(data.getBusiness());
    }

    @Override
    public void setBusiness(Business business) {
        setId(business.getId());
        setName(business.getName());
        setCurrencyRates(business.getCurrencyRates());
        setCurrency(business.getCurrency());
    }

    @Override
    public void clearBusinessLoginResult() {
        setAccessToken(null);
        // The business id is reset to 0 rather than removed.
        setId(0L);
        setName(null);
        setCurrencyRates(null);
        setCurrency(null);
    }

    private void setAccessToken(String accessToken) {
        sharedPreferencesHelper.put(MERCHANT_ACCESS_TOKEN, accessToken);
    }

    @Override
    public String getAccessToken() {
        return (String) sharedPreferencesHelper.get(MERCHANT_ACCESS_TOKEN);
    }

    @Override
    public long getId() {
        return (long) sharedPreferencesHelper.get(BUSINESS_ID);
    }

    private void setId(long id) {
        sharedPreferencesHelper.put(BUSINESS_ID, id);
    }

    @Override
    public String getName() {
        return (String) sharedPreferencesHelper.get(BUSINESS_NAME);
    }

    private void setName(String name) {
        sharedPreferencesHelper.put(BUSINESS_NAME, name);
    }

    @Override
    public String getDeviceToken() {
        return (String) sharedPreferencesHelper.get(DEVICE_ACCESS_TOKEN);
    }

    @Override
    public void setDeviceToken(String token) {
        sharedPreferencesHelper.put(DEVICE_ACCESS_TOKEN, token);
    }

    @Override
    public void setAllowOfflineMode(boolean allowOfflineMode) {
        sharedPreferencesHelper.put(ALLOW_OFFLINE_WORK, allowOfflineMode);
    }

    @Override
    public boolean isOfflineWorkAllowed() {
        return (boolean) sharedPreferencesHelper.get(ALLOW_OFFLINE_WORK);
    }

    private void setCurrency(String currency) {
        sharedPreferencesHelper.put(CURRENCY, currency);
    }

    @Override
    public String getCurrency() {
        return (String) sharedPreferencesHelper.get(CURRENCY);
    }

    /**
     * A null or empty list is stored as "[]", not null, so getCurrencyRates returns an empty array
     * after a clear. For example, one rate with id 3, rate 1.5, from "A" and to "B" is stored as
     * [{"id":3,"rate":1.5,"currencySymbolFrom":"A","currencySymbolTo":"B"}].
     */
    private void setCurrencyRates(List<CurrencyRate> currencyRates) {
        JSONArray currencyRatesJsonArray = new JSONArray();

        if (!Is.empty(currencyRates)) {

            for (CurrencyRate currencyRate : currencyRates) {
                JSONObject currencyRateJsonObject = new JSONObject();

                try {
                    currencyRateJsonObject.put(JSON_KEY_ID, currencyRate.getId());
                    currencyRateJsonObject.put(JSON_KEY_RATE, currencyRate.getRate());
                    currencyRateJsonObject.put(JSON_KEY_CURRENCY_SYMBOL_FROM, currencyRate.getCurrencySymbolFrom());
                    currencyRateJsonObject.put(JSON_KEY_CURRENCY_SYMBOL_TO, currencyRate.getCurrencySymbolTo());
                } catch (JSONException e) {
                    // A failed put is only printed, and the partly filled object is still appended
                    // below.
                    e.printStackTrace();
                }

                currencyRatesJsonArray.put(currencyRateJsonObject);
            }
        }

        sharedPreferencesHelper.put(CURRENCY_RATES, currencyRatesJsonArray.toString());
    }

    @Override
    public CurrencyRate[] getCurrencyRates() {
        String currencyRatesJsonString = (String) sharedPreferencesHelper.get(CURRENCY_RATES);

        // Stays null if the stored string cannot be parsed as a JSON array.
        CurrencyRate[] currencyRates = null;

        try {
            JSONArray currencyRatesJsonArray = new JSONArray(currencyRatesJsonString);

            // The array is sized before parsing the entries. If entry 1 of 3 lacks a key, the
            // exception ends the loop and the result is [rate0, null, null].
            currencyRates = new CurrencyRate[currencyRatesJsonArray.length()];

            for (int i = 0; i < currencyRatesJsonArray.length(); i++) {
                JSONObject currencyRateJsonObject = currencyRatesJsonArray.getJSONObject(i);

                // getInt and getDouble throw JSONException when a key is missing or not numeric,
                // and that is caught below.
                int currencyRateId = currencyRateJsonObject.getInt(JSON_KEY_ID);
                double currencyRateRate = currencyRateJsonObject.getDouble(JSON_KEY_RATE);
                String currencyRateCurrencySymbolFrom = currencyRateJsonObject.getString(JSON_KEY_CURRENCY_SYMBOL_FROM);
                String currencyRateCurrencySymbolTo = currencyRateJsonObject.getString(JSON_KEY_CURRENCY_SYMBOL_TO);

                CurrencyRate currencyRate = new CurrencyRate(currencyRateId, currencyRateRate, currencyRateCurrencySymbolFrom,
                        currencyRateCurrencySymbolTo);

                currencyRates[i] = currencyRate;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return currencyRates;
    }

    @Override
    public void setRegisteredEmployees(Set<Triple<Long, String, String>> registeredEmployees) {
        // A null set stores null, while an empty set stores "[]". Both read back as an empty set.
        String registeredEmployeesJsonString = null;

        if (registeredEmployees != null) {
            JSONArray registeredEmployeesJsonArray = new JSONArray();

            for (Triple<Long, String, String> employeeTriple : registeredEmployees) {
                long id = employeeTriple.getA();
                String name = employeeTriple.getB();
                String secret = employeeTriple.getC();

                JSONObject employeeJsonObject = new JSONObject();

                try {
                    employeeJsonObject.put(JSON_KEY_ID, id);
                    employeeJsonObject.put(JSON_KEY_NAME, name);
                    employeeJsonObject.put(JSON_KEY_SECRET, secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                registeredEmployeesJsonArray.put(employeeJsonObject);
            }

            registeredEmployeesJsonString = registeredEmployeesJsonArray.toString();
        }

        sharedPreferencesHelper.put(EMPLOYEE_ID_NAME_SECRET_TRIPLES, registeredEmployeesJsonString);
    }

    @Override
    public Set<Triple<Long, String, String>> getRegisteredEmployees() {
        String registeredEmployeesJsonString = (String) sharedPreferencesHelper.get(EMPLOYEE_ID_NAME_SECRET_TRIPLES);

        Set<Triple<Long, String, String>> registeredEmployees = new HashSet<>();

        // Returns an empty set for a missing or empty string. On a JSON error it returns the
        // entries parsed before the failing one.
        if (!Is.empty(registeredEmployeesJsonString)) {
            try {
                JSONArray registeredEmployeesJsonArray = new JSONArray(registeredEmployeesJsonString);

                for (int i = 0; i < registeredEmployeesJsonArray.length(); i++) {
                    JSONObject employeeJsonObject = registeredEmployeesJsonArray.getJSONObject(i);

                    long id = employeeJsonObject.getLong(JSON_KEY_ID);
                    // The name is optional and read as null when absent, but the id and secret
                    // keys are required.
                    String name = employeeJsonObject.has(JSON_KEY_NAME) ? employeeJsonObject.getString(JSON_KEY_NAME) : null;
                    String secret = employeeJsonObject.getString(JSON_KEY_SECRET);

                    Triple<Long, String, String> employeeTriple = new Triple<>(id, name, secret);

                    // The result is a HashSet, so iteration order does not follow stored order.
                    registeredEmployees.add(employeeTriple);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return registeredEmployees;
    }

    @Override
    public Triple<Long, String, String> getEmployeeIdNameSecret(long employeeId, String employeeSecretString) {
        Set<Triple<Long, String, String>> employeeIdNameSecretTriples = getRegisteredEmployees();

        Triple<Long, String, String> employeeTriple = null;

        // Returns the first triple matching both the id and the secret, compared with equals. A
        // null secret argument never matches.
        for (Triple<Long, String, String> employeeIdNameSecretTriple : employeeIdNameSecretTriples) {
            if (employeeIdNameSecretTriple.getA().longValue() == employeeId &&
                    employeeIdNameSecretTriple.getC().equals(employeeSecretString)) {
                employeeTriple = employeeIdNameSecretTriple;

                break;
            }
        }

        return employeeTriple;
    }

    @Override
    public boolean containsEmployee(long employeeId, String employeeSecretString) {
        Set<Triple<Long, String, String>> employeeIdNameSecretTriples = getRegisteredEmployees();

        boolean result = false;

        // Uses the same id-and-secret test as getEmployeeIdNameSecret but returns only whether a
        // match exists.
        for (Triple<Long, String, String> employeeIdNameSecretTriple : employeeIdNameSecretTriples) {
            if (employeeIdNameSecretTriple.getA().longValue() == employeeId &&
                    employeeIdNameSecretTriple.getC().equals(employeeSecretString)) {
                result = true;

                break;
            }
        }

        return result;
    }

    @Override
    public void addIncompleteTransactionForDeletion(long tempTransactionId) {
        String existingIncompleteTransactionIdsConcatenated = (String) sharedPreferencesHelper.get(INCOMPLETE_TRANSACTIONS_FOR_DELETION);

        // Appends to the stored list. Starting from empty, adding 7 then 9 stores "7" and then "7,
        // 9". Repeated ids are kept in the string.
        String newIncompleteTransactionIdsConcatenated = Is.empty(existingIncompleteTransactionIdsConcatenated) ?
                String.valueOf(tempTransactionId) : existingIncompleteTransactionIdsConcatenated + CONCATENATION_SYMBOL +
                tempTransactionId;

        sharedPreferencesHelper.put(INCOMPLETE_TRANSACTIONS_FOR_DELETION, newIncompleteTransactionIdsConcatenated);
    }

    @Override
    public Set<Long> getIncompleteTransactionsForDeletion() {
        String incompleteTransactionsForDeletionConcatenated = (String) sharedPreferencesHelper.get(INCOMPLETE_TRANSACTIONS_FOR_DELETION);

        if (Is.empty(incompleteTransactionsForDeletionConcatenated)) {
            return new HashSet<>();
        }

        // Splitting "7, 9, 7" gives ["7", "9", "7"], which collapses to {7, 9} in the set.
        String[] incompleteTransactionsForDeletionStrings = incompleteTransactionsForDeletionConcatenated.split(CONCATENATION_SYMBOL);

        if (Is.empty(incompleteTransactionsForDeletionStrings)) {
            return new HashSet<>();
        }

        Set<Long> incompleteTransactionsForDeletion = new HashSet<>();

        for (String element : incompleteTransactionsForDeletionStrings) {
            // A piece that is not a whole number throws NumberFormatException to the caller.
            long parsedElement = Long.parseLong(element);

            incompleteTransactionsForDeletion.add(parsedElement);
        }

        return incompleteTransactionsForDeletion;
    }

    @Override
    public void clearIncompleteTransactionsForDeletion() {
        // An empty string rather than null is written, and getIncompleteTransactionsForDeletion
        // reads it back as an empty set.
        sharedPreferencesHelper.put(INCOMPLETE_TRANSACTIONS_FOR_DELETION, "");
    }
}
