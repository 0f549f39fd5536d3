/*
 * Builds prepared HttpConnection objects for the terminal's calls to its server API. The calls
 * cover device activation, merchant and employee login, online and offline transactions, customer
 * records, rewards, vouchers, referrals, push registration, admin email and password change. Each
 * public method packs its arguments into a string map, a JSON string or URL path segments, picks
 * the HTTP verb, and passes everything with the caller's progress listener and secret to the
 * inherited connector's generateHttpConnection. A matching private builder joins getApiUrl() with
 * a fixed relative path for each call. Sending and reading replies happen outside this class, and
 * it keeps no state of its own, so no call order is enforced here.
 */
package com.jalmevel.android.terminal.http;

import com.jalmevel.android.common.http.BaseApiConnectionHelper;
import com.jalmevel.android.common.http.HttpConnection;
import com.jalmevel.android.common.http.HttpConnectorFactory;
import com.jalmevel.android.common.http.HttpMethod;
import com.jalmevel.android.common.http.HttpRequestProgressListener;
import com.jalmevel.android.common.localization.W3CDateFormat;
import com.jalmevel.android.common.model.Gender;
import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package-private, so only classes in this package build requests with it; every method relies on
 * the connector field and getApiUrl() inherited from BaseApiConnectionHelper.
 */
class TerminalApiConnectionHelper extends BaseApiConnectionHelper {

    private static final String LOG_TAG = TerminalApiConnectionHelper.class.getSimpleName();

    // card id
    private static final String PARAM_CARD_ID = "cardId";

    // scan id
    private static final String PARAM_SCAN_ID = "scanId";

    // discount ranges
    private static final String PARAM_DISCOUNT_RANGES = "discountRangeId";

    // payment amount
    private static final String PARAM_AMOUNT = "amount";

    // currency
    private static final String PARAM_CURRENCY = "currency";

    // offline transaction
    private static final String PARAM_OFFLINE_TRANSACTION_EMPLOYEE_ID = "employeeId";
    /**
     * The offline keys serve both the single and the batch commit; amount, card id and currency
     * share their strings with PARAM_AMOUNT, PARAM_CARD_ID and PARAM_CURRENCY.
     */
    private static final String PARAM_OFFLINE_TRANSACTION_AMOUNT = "amount";
    private static final String PARAM_OFFLINE_TRANSACTION_TIME = "transactionTime";
    /**
     * Only the batch commit writes this key, into each JSON object; the single commit carries the
     * card id in the URL path instead.
     */
    private static final String PARAM_OFFLINE_TRANSACTION_CARD_ID = "cardId";
    private static final String PARAM_OFFLINE_TRANSACTION_CURRENCY = "currency";

    // revert multiple offline transactions
    private static final String PARAM_TRANSACTION_IDS = "transactionIds";

    // employee secret
    private static final String PARAM_EMPLOYEE_SECRET = "secret";

    // employee Id
    private static final String PARAM_EMPLOYEE_ID = "tid";

    // merchant username
    private static final String PARAM_MERCHANT_USERNAME = "username";

    // merchant password
    private static final String PARAM_MERCHANT_PASSWORD = "password";

    // device id
    private static final String PARAM_DEVICE_ID = "deviceId";

    // device name
    private static final String PARAM_DEVICE_NAME = "deviceName";

    // items quantities
    private static final String PARAM_ITEMS = "items";
    /**
     * Keys of the JSON document that getAddMerchantItemsConnection sends as the value of
     * PARAM_ITEMS.
     */
    private static final String PARAM_ITEMS_QUANTITY = "itemsQuantity";
    private static final String PARAM_ITEMS_QUANTITY_ID = "itemId";
    private static final String PARAM_ITEMS_QUANTITY_QUANTITY = "quantity";

    // customer parameters
    private static final String PARAM_CUSTOMER_EMAIL = "email";
    private static final String PARAM_CUSTOMER_NAME = "name";
    private static final String PARAM_CUSTOMER_PHONE = "phone";
    private static final String PARAM_CUSTOMER_GENDER = "gender";
    /**
     * Receives a birthdate already formatted by W3CDateFormat, not a raw Date.
     */
    private static final String PARAM_CUSTOMER_BIRTHDATE = "bday";
    private static final String PARAM_CUSTOMER_COUNTRY = "country";
    private static final String PARAM_CUSTOMER_CITY = "city";
    private static final String PARAM_CUSTOMER_STATE = "state";
    private static final String PARAM_CUSTOMER_ADDRESS = "address";
    private static final String PARAM_CUSTOMER_ZIP = "zip";
    private static final String PARAM_CUSTOMER_FAMILY_SIZE = "familySize";
    private static final String PARAM_CUSTOMER_ANNUAL_INCOME_ID = "annualIncomeIntervalId";
    private static final String PARAM_CUSTOMER_SHOPPING_FREQUENCY_ID = "shoppingFrequencyId";
    private static final String PARAM_CUSTOMER_EXTRA_FIELDS = "extraFields";
    private static final String PARAM_CUSTOMER_EXTRA_FIELDS_FIELD_VALUE = "value";
    private static final String PARAM_CUSTOMER_EXTRA_FIELDS_FIELD_ID = "customFieldId";

    // reward
    private static final String PARAM_REWARD_EXCHANGE_TYPE = "rewardExchangeType";

    // voucher code
    private static final String PARAM_VOUCHER_QR = "voucherQr";

    // pin
    private static final String PARAM_PIN = "pin";

    // gcm
    private static final String PARAM_GCM_REGISTRATION_ID = "deviceToken";

    // send email
    private static final String PARAM_EMAIL_SUBJECT = "subject";
    private static final String PARAM_EMAIL_BODY = "body";

    // vendor
    private static final String PARAM_VENDOR = "vendor";

    // change password
    private static final String PARAM_CURRENT_PASSWORD = "current-password";
    /**
     * The hyphenated names are sent as written; only getChangeEmployeePasswordConnection uses
     * these three keys.
     */
    private static final String PARAM_NEW_PASSWORD = "new-password";
    private static final String PARAM_RE_NEW_PASSWORD = "re-password";

    // apply referral code
    private static final String PARAM_REFERRAL_CODE = "referralCode";

    // voucher and voucher template
    private static final String PARAM_VOUCHER_ID = "vId";
    /**
     * Both voucher keys carry String.valueOf of the voucher or template id.
     */
    private static final String PARAM_VOUCHER_TEMPLATE_ID = "vtId";


    // ==================== Constructor ====================
    public TerminalApiConnectionHelper(HttpConnectorFactory connectorFactory,
                                       BaseSettingsStorage settingsStorage) throws MalformedURLException {
        // Any MalformedURLException from the base constructor passes straight to the caller.
        super(connectorFactory, settingsStorage);
    }

    // ==================== Publics ====================

    // requires secret header
    public HttpConnection getCheckDeviceRegistrationConnection(HttpRequestProgressListener httpRequestProgressListener, final String uniqueAppId, String secret) throws Exception {
        // A GET with both parameter slots null, so the app id travels only in the path; the final
        // null leaves the header slot empty.
        return connector.generateHttpConnection(HttpMethod.GET, getCheckDeviceRegistrationUrl(uniqueAppId), null, null, httpRequestProgressListener, secret, null);
    }

    // requires no headers
    public HttpConnection getLoginMerchantConnection(HttpRequestProgressListener httpRequestProgressListener, final String username, final String password) throws Exception {
        // Double-brace initialisation: an anonymous HashMap subclass fills itself in its instance
        // initializer, which is why the captured arguments must be final or effectively final.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_MERCHANT_USERNAME, username);
            put(PARAM_MERCHANT_PASSWORD, password);
        }};
        // Six-argument overload without a secret. The map goes in the fourth slot, which every
        // POST and PUT call here uses, while the GET calls with parameters use the third.
        return connector.generateHttpConnection(HttpMethod.POST, getLoginMerchantUrl(), null, parameters, httpRequestProgressListener, null);
    }

    // requires secret header
    public HttpConnection getRegisterDeviceConnection(HttpRequestProgressListener httpRequestProgressListener, final String deviceName, final String uniqueAppId, String secret) throws Exception {
        // Only the device name goes in the map; the app id becomes the last path segment of the
        // activation URL.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_DEVICE_NAME, deviceName);
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getRegisterDeviceUrl(uniqueAppId), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getCommitOfflineTransactionConnection(HttpRequestProgressListener httpRequestProgressListener, final OfflineTransaction offlineTransaction, String secret) throws Exception {
        // Employee id and amount are turned into text with String.valueOf, so the server receives
        // their plain Java string forms.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_OFFLINE_TRANSACTION_EMPLOYEE_ID, String.valueOf(offlineTransaction.getEmployeeId()));
            put(PARAM_OFFLINE_TRANSACTION_AMOUNT, String.valueOf(offlineTransaction.getAmount()));
            // A new formatter per request with Locale.US keeps the timestamp text independent of
            // the device's locale.
            W3CDateFormat w3CDateFormat = new W3CDateFormat(Locale.US);
            put(PARAM_OFFLINE_TRANSACTION_TIME, w3CDateFormat.format(offlineTransaction.getCreatedOn()));
        }};
        // Currency is optional: when Is.empty reports the value empty, the key is left out
        // entirely rather than sent blank.
        if (!Is.empty(offlineTransaction.getCurrencyWithRateToMerchantCurrency())) {
            parameters.put(PARAM_OFFLINE_TRANSACTION_CURRENCY, offlineTransaction.getCurrencyWithRateToMerchantCurrency());
        }
        // The card id is the path segment, so it is not repeated in the parameter map.
        return connector.generateHttpConnection(HttpMethod.POST, getCommitOfflineTransactionUrl(offlineTransaction.getCardId()), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getCommitOfflineTransactionsConnection(HttpRequestProgressListener httpRequestProgressListener, List<OfflineTransaction> transactions, String secret) throws Exception {
        // Unlike the single commit, employee id and amount are handed to JSONObject.put directly
        // rather than through String.valueOf. An empty list still yields a request whose body is
        // an empty JSON array.
        JSONArray transactionsJsonArray = new JSONArray();
        for (final OfflineTransaction offlineTransaction : transactions) {
            JSONObject transactionJsonObject = new JSONObject();
            // Same optional-currency rule as the single commit, applied to each object separately.
            if (!Is.empty(offlineTransaction.getCurrencyWithRateToMerchantCurrency())) {
                transactionJsonObject.put(PARAM_OFFLINE_TRANSACTION_CURRENCY, offlineTransaction.getCurrencyWithRateToMerchantCurrency());
            }
            transactionJsonObject.put(PARAM_OFFLINE_TRANSACTION_CARD_ID, offlineTransaction.getCardId());
            transactionJsonObject.put(PARAM_OFFLINE_TRANSACTION_EMPLOYEE_ID, offlineTransaction.getEmployeeId());
            transactionJsonObject.put(PARAM_OFFLINE_TRANSACTION_AMOUNT, offlineTransaction.getAmount());
            W3CDateFormat w3CDateFormat = new W3CDateFormat(Locale.US);
            transactionJsonObject.put(PARAM_OFFLINE_TRANSACTION_TIME, w3CDateFormat.format(offlineTransaction.getCreatedOn()));
            transactionsJsonArray.put(transactionJsonObject);
        }
        // The array is serialised once and sent as a raw body, which is why both parameter-map
        // slots are null below.
        String transactionsJson = transactionsJsonArray.toString();

        // Marks the body as JSON, since it is not a set of form parameters.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        // Eight-argument overload: both map slots null, the header map seventh and the JSON text
        // last.
        return connector.generateHttpConnection(HttpMethod.POST, getCommitOfflineTransactionsUrl(), null, null, httpRequestProgressListener, secret, headers, transactionsJson);
    }

    // requires secret header
    public HttpConnection getRevertIncompleteTransactionAfterOfflineConnection(HttpRequestProgressListener httpRequestProgressListener, long transactionId, String secret) throws Exception {
        // DELETE with the transaction id only in the path and no parameters.
        return connector.generateHttpConnection(HttpMethod.DELETE, getRevertIncompleteTransactionAfterOfflineUrl(transactionId), null, null, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getRevertIncompleteTransactionsAfterOfflineConnection(HttpRequestProgressListener httpRequestProgressListener, Set<Long> transactionIds, String secret) throws Exception {
        // Joins the ids with commas in the set's iteration order, e.g. a set iterating 3, 7, 9
        // gives "3,7,9"; an empty set gives an empty string, still sent under
        // PARAM_TRANSACTION_IDS.
        StringBuilder sb = new StringBuilder();
        Iterator<Long> iterator = transactionIds.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            // The comma is added only when another id follows, so the result never ends with one.
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(PARAM_TRANSACTION_IDS, sb.toString());
        // Many ids go as one POST parameter to the revert-multiple path, in contrast to the DELETE
        // used for a single id.
        return connector.generateHttpConnection(HttpMethod.POST, getRevertIncompleteTransactionsAfterOfflineUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getCommitOnlineTransactionConnection(HttpRequestProgressListener httpRequestProgressListener, final String cardId, final String pin, final Collection<DiscountRange> discounts, String secret) throws Exception {
        // The card id is sent under the scanId key here, as in the begin and revert calls.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_SCAN_ID, cardId);
        }};
        // The PIN is left out when Is.empty reports it empty, so an empty string is not sent; the
        // cashback, reward and voucher calls test only for null.
        if (!Is.empty(pin)) {
            parameters.put(PARAM_PIN, pin);
        }
        if (!Is.empty(discounts)) {
            // One key holds every chosen range, as a comma-separated list of ids.
            StringBuilder discountRangeIds = new StringBuilder();
            for (DiscountRange discountRange : discounts) {
                // The separator is skipped while the builder is still empty: ids 4 and 9 give "4"
                // and then "4,9".
                discountRangeIds.append(discountRangeIds.length() > 0 ? "," : "").append(discountRange.getId());
            }
            parameters.put(PARAM_DISCOUNT_RANGES, discountRangeIds.toString());
        }
        // When Is.empty reports the discount collection empty, PARAM_DISCOUNT_RANGES is left out
        // rather than sent blank.
        return connector.generateHttpConnection(HttpMethod.POST, getCommitTransactionUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires no headers
    public HttpConnection getLoginEmployeeConnection(HttpRequestProgressListener httpRequestProgressListener, final long employeeId, final String employeeSecret, final String deviceId) throws Exception {
        // The numeric employee id is sent under the short key tid, as its decimal text.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_EMPLOYEE_ID, String.valueOf(employeeId));
            put(PARAM_EMPLOYEE_SECRET, employeeSecret);
            put(PARAM_DEVICE_ID, deviceId);
        }};
        // Six-argument overload without a secret, like the merchant login.
        return connector.generateHttpConnection(HttpMethod.POST, getLoginEmployeeUrl(), null, parameters, httpRequestProgressListener, null);
    }

    // requires secret header
    public HttpConnection getBusinessDataConnection(HttpRequestProgressListener httpRequestProgressListener, final String deviceId, String secret) throws Exception {
        // The device id is the only value, placed in the third slot because this request is a GET.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_DEVICE_ID, deviceId);
        }};
        return connector.generateHttpConnection(HttpMethod.GET, getBusinessDataUrl(), parameters, null, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getScanQrCodeConnection(HttpRequestProgressListener httpRequestProgressListener, String qrCode, String secret) throws Exception {
        // The scanned code is appended to the path exactly as given, with no encoding in this
        // class, so it has to form a valid path segment.
        return connector.generateHttpConnection(HttpMethod.GET, getScanQrCodeUrl(qrCode), null, null, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getSearchCustomerPageConnection(HttpRequestProgressListener httpRequestProgressListener, String name, String email, String phone, int page, int maxResults, String secret) throws Exception {
        // Both flags are always true, and name, email and phone are put unchecked, so a null or
        // empty search field is still a map entry, unlike the optional fields elsewhere in this
        // class.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put("onlyWithCards", "true");
            put("allCustomers", "true");
            put("name", name);
            put("email", email);
            put("phone", phone);
        }};
        // Query parameters again, alongside paging values in the path. For example, page 1 and
        // maxResults 20 give ".../employee/customers/1/20".
        return connector.generateHttpConnection(HttpMethod.GET, getSearchCustomerPageUrl(page, maxResults), parameters, null, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getStartNewTransactionConnection(HttpRequestProgressListener httpRequestProgressListener, final String cardId, String secret) throws Exception {
        // Opens a transaction for the scanned card; scanId is the only parameter.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_SCAN_ID, cardId);
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getStartNewTransactionUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getAddAmountConnection(HttpRequestProgressListener httpRequestProgressListener, String cardId, final double amount, final String currency, String secret) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>() {{
            // The amount goes out as Java double text, e.g. 12.5 becomes "12.5" and 10 becomes
            // "10.0".
            put(PARAM_AMOUNT, String.valueOf(amount));
        }};
        // Currency is sent only when non-empty; the card id itself goes in the path.
        if (!Is.empty(currency)) {
            parameters.put(PARAM_CURRENCY, currency);
        }
        return connector.generateHttpConnection(HttpMethod.POST, getAddAmountUrl(cardId), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getAddMerchantItemsConnection(HttpRequestProgressListener httpRequestProgressListener, String cardId, Map<Long, Integer> quantities, String secret) throws Exception {
        // All items travel as one form parameter whose value is a JSON document, not as separate
        // parameters.
        Map<String, String> parameters = new HashMap<String, String>();
        JSONArray itemQuantityJsonArray = new JSONArray();
        // Items follow the map's key iteration order; each quantity is fetched again with get for
        // its key.
        Iterator<Long> itemIdIterator = quantities.keySet().iterator();
        while (itemIdIterator.hasNext()) {
            Long itemId = itemIdIterator.next();
            Integer quantity = quantities.get(itemId);

            JSONObject itemQuantityJsonObject = new JSONObject();
            itemQuantityJsonObject.put(PARAM_ITEMS_QUANTITY_ID, itemId);
            // The item id is put as a number but the quantity as a string, so entry 5 -> 2 becomes
            // an object with itemId 5 and quantity "2".
            itemQuantityJsonObject.put(PARAM_ITEMS_QUANTITY_QUANTITY, String.valueOf(quantity));

            itemQuantityJsonArray.put(itemQuantityJsonObject);
        }
        // Wraps the array under one key, so the map {5=2} yields an object whose itemsQuantity
        // array holds that single item, and an empty map yields an empty itemsQuantity array.
        JSONObject transactionItemsQuantityJsonObject = new JSONObject();
        transactionItemsQuantityJsonObject.put(PARAM_ITEMS_QUANTITY, itemQuantityJsonArray);
        parameters.put(PARAM_ITEMS, transactionItemsQuantityJsonObject.toString());

        // The card id goes in the path; only the items document is in the POST parameters.
        return connector.generateHttpConnection(HttpMethod.POST, getAddMerchantItemsUrl(cardId), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getRevertTransactionConnection(HttpRequestProgressListener httpRequestProgressListener, final String cardId, String secret) throws Exception {
        // Reverts by card, sending it under scanId; getRevertOperationConnection instead targets
        // one operation id.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_SCAN_ID, cardId);
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getRevertTransactionUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getRevertOperationConnection(HttpRequestProgressListener httpRequestProgressListener, long operationId, String secret) throws Exception {
        // DELETE with the operation id in the path and no parameters.
        return connector.generateHttpConnection(HttpMethod.DELETE, getRevertOperationUrl(operationId), null, null, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getGiveCashbackConnection(HttpRequestProgressListener httpRequestProgressListener, final String cardId, final String pin, String secret) throws Exception {
        // This call names the card with PARAM_CARD_ID ("cardId") rather than scanId.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_CARD_ID, cardId);
        }};
        // Only null omits the PIN; an empty string is still sent.
        if (pin != null) {
            parameters.put(PARAM_PIN, pin);
        }
        return connector.generateHttpConnection(HttpMethod.POST, getGiveCashbackUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getUpdateCustomerConnection(HttpRequestProgressListener httpRequestProgressListener, final String cardId, final String customerEmail, final String customerName, final Gender customerGender, final Date customerBirthdate, final String customerCountry, final String customerCity, final String customerState, final String customerAddress, final String customerZip, final String customerPhone, String secret) throws Exception {
        // Email and name are always put, even when null; every other customer field is optional.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_CUSTOMER_EMAIL, customerEmail);
            put(PARAM_CUSTOMER_NAME, customerName);
        }};
        // UNSPECIFIED is treated like null and not sent; any other value goes out as
        // Gender.toString().
        if (customerGender != null && customerGender != Gender.UNSPECIFIED) {
            parameters.put(PARAM_CUSTOMER_GENDER, customerGender.toString());
        }
        // Formatted with a Locale.US W3CDateFormat, the same as offline transaction times.
        if (customerBirthdate != null) {
            W3CDateFormat w3CDateFormat = new W3CDateFormat(Locale.US);
            parameters.put(PARAM_CUSTOMER_BIRTHDATE, w3CDateFormat.format(customerBirthdate));
        }
        // Each remaining text field is added only when Is.empty reports it non-empty, so blank
        // inputs are omitted rather than sent as empty values.
        if (!Is.empty(customerCountry)) {
            parameters.put(PARAM_CUSTOMER_COUNTRY, customerCountry);
        }
        if (!Is.empty(customerCity)) {
            parameters.put(PARAM_CUSTOMER_CITY, customerCity);
        }
        if (!Is.empty(customerState)) {
            parameters.put(PARAM_CUSTOMER_STATE, customerState);
        }
        if (!Is.empty(customerAddress)) {
            parameters.put(PARAM_CUSTOMER_ADDRESS, customerAddress);
        }
        if (!Is.empty(customerZip)) {
            parameters.put(PARAM_CUSTOMER_ZIP, customerZip);
        }
        if (!Is.empty(customerPhone)) {
            parameters.put(PARAM_CUSTOMER_PHONE, customerPhone);
        }
        // PUT to the same customers/{card}/account path that registration POSTs to, so the verb
        // alone separates update from create.
        return connector.generateHttpConnection(HttpMethod.PUT, getUpdateCustomerUrl(cardId), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getRegisterCustomerConnection(HttpRequestProgressListener httpRequestProgressListener, final String customerEmail, final String customerName, final Gender customerGender, final Date customerBirthdate, final String customerCountry, final String customerCity, final String customerState, final String customerAddress, final String customerZip, final String customerPhone, String cardId, String secret) throws Exception {
        // Builds the same map as getUpdateCustomerConnection with identical rules; a change to one
        // field's handling has to be made in both methods.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_CUSTOMER_EMAIL, customerEmail);
            put(PARAM_CUSTOMER_NAME, customerName);
        }};
        if (customerGender != null && customerGender != Gender.UNSPECIFIED) {
            parameters.put(PARAM_CUSTOMER_GENDER, customerGender.toString());
        }
        if (customerBirthdate != null) {
            W3CDateFormat w3CDateFormat = new W3CDateFormat(Locale.US);
            parameters.put(PARAM_CUSTOMER_BIRTHDATE, w3CDateFormat.format(customerBirthdate));
        }
        if (!Is.empty(customerCountry)) {
            parameters.put(PARAM_CUSTOMER_COUNTRY, customerCountry);
        }
        if (!Is.empty(customerCity)) {
            parameters.put(PARAM_CUSTOMER_CITY, customerCity);
        }
        if (!Is.empty(customerState)) {
            parameters.put(PARAM_CUSTOMER_STATE, customerState);
        }
        if (!Is.empty(customerAddress)) {
            parameters.put(PARAM_CUSTOMER_ADDRESS, customerAddress);
        }
        if (!Is.empty(customerZip)) {
            parameters.put(PARAM_CUSTOMER_ZIP, customerZip);
        }
        if (!Is.empty(customerPhone)) {
            parameters.put(PARAM_CUSTOMER_PHONE, customerPhone);
        }
        // POST, unlike the update's PUT, to the URL built from the card id.
        return connector.generateHttpConnection(HttpMethod.POST, getRegisterCustomerUrl(cardId), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getRegisterAnonymousCustomerConnection(HttpRequestProgressListener httpRequestProgressListener, String cardId, String secret) throws Exception {
        // No parameters: the card id in the /blank path is all the request carries.
        return connector.generateHttpConnection(HttpMethod.POST, getRegisterAnonymousCustomerUrl(cardId), null, null, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getGiveRewardConnection(HttpRequestProgressListener httpRequestProgressListener, long rewardId, final Reward.ExchangeType exchangeType, String cardId, final String pin, String secret) throws Exception {
        // exchangeType is dereferenced inside the initializer, so it must not be null.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_REWARD_EXCHANGE_TYPE, exchangeType.toString());
        }};
        // Only null omits the PIN; an empty string is still sent.
        if (pin != null) {
            parameters.put(PARAM_PIN, pin);
        }
        // Both ids travel in the path; the map holds only the exchange type and the optional PIN.
        return connector.generateHttpConnection(HttpMethod.POST, getGiveRewardUrl(rewardId, cardId), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getUseBookedVoucherConnection(HttpRequestProgressListener httpRequestProgressListener, final String code, final String pin, String secret) throws Exception {
        // The voucher's code goes under voucherQr, and no card id is sent.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_VOUCHER_QR, code);
        }};
        if (pin != null) {
            parameters.put(PARAM_PIN, pin);
        }
        return connector.generateHttpConnection(HttpMethod.POST, getUseBookedVoucherUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getRegisterCashVoucherConnection(HttpRequestProgressListener httpRequestProgressListener, final String cardId, final VoucherTemplate voucherTemplate, String secret) throws Exception {
        // voucherTemplate must be non-null, since its id is read while the map is built.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_CARD_ID, cardId);
            put(PARAM_VOUCHER_TEMPLATE_ID, String.valueOf(voucherTemplate.getId()));
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getRegisterCashVoucherVoucherUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getRevertCashVoucherConnection(HttpRequestProgressListener httpRequestProgressListener, final Voucher voucher, String secret) throws Exception {
        // Only the voucher id is sent, so voucher must be non-null.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_VOUCHER_ID, String.valueOf(voucher.getId()));
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getRevertCashVoucherVoucherUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getApplyReferralCodeConnection(HttpRequestProgressListener httpRequestProgressListener, final String cardId, final String referralCode, String secret) throws Exception {
        // Both values are put unchecked, nulls included.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_CARD_ID, cardId);
            put(PARAM_REFERRAL_CODE, referralCode);
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getApplyReferralCodeUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getSendEmailToAdminConnection(HttpRequestProgressListener httpRequestProgressListener, final String subject, final String body, String secret) throws Exception {
        // Goes to a device path rather than an employee one, but still carries the secret.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_EMAIL_SUBJECT, subject);
            put(PARAM_EMAIL_BODY, body);
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getSendEmailToAdminUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getPushSubscribeConnection(HttpRequestProgressListener httpRequestProgressListener, String registrationId, String deviceId, String secret) throws Exception {
        // registrationId is sent under the deviceToken key, next to the device id.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_GCM_REGISTRATION_ID, registrationId);
            put(PARAM_DEVICE_ID, deviceId);
            // The vendor value is fixed, whatever the caller passes.
            put(PARAM_VENDOR, "android");
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getPushSubscribeUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getPushUnsubscribeConnection(HttpRequestProgressListener httpRequestProgressListener, String registrationId, String secret) throws Exception {
        // Unsubscribing needs only the registration id, placed in the path; no device id is sent.
        return connector.generateHttpConnection(HttpMethod.DELETE, getPushUnsubscribeUrl(registrationId), null, null, httpRequestProgressListener, secret, null);
    }

    // requires secret header
    public HttpConnection getChangeEmployeePasswordConnection(HttpRequestProgressListener httpRequestProgressListener, final String currentPassword, final String newPassword, final String reNewPassword, String secret) throws Exception {
        // Both copies of the new password are sent as given; this method does not compare them.
        Map<String, String> parameters = new HashMap<String, String>() {{
            put(PARAM_CURRENT_PASSWORD, currentPassword);
            put(PARAM_NEW_PASSWORD, newPassword);
            put(PARAM_RE_NEW_PASSWORD, reNewPassword);
        }};
        return connector.generateHttpConnection(HttpMethod.POST, getChangeEmployeePasswordUrl(), null, parameters, httpRequestProgressListener, secret, null);
    }

    // ==================== Privates ====================

    private URL getLoginEmployeeUrl() throws MalformedURLException {
        // Each builder joins getApiUrl() with a relative path that has no leading slash, so the
        // base URL must end in one. Text that makes an invalid URL surfaces as
        // MalformedURLException to the public caller.
        return new URL(getApiUrl() + "public/employee/login");
    }

    private URL getBusinessDataUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/login-info");
    }

    /**
     * The code is concatenated raw, so characters such as a slash or question mark in it change
     * the path structure.
     */
    private URL getScanQrCodeUrl(String qrCode) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/scan/" + qrCode);
    }

    /**
     * The parameter named deviceId receives the uniqueAppId passed to getRegisterDeviceConnection.
     */
    private URL getRegisterDeviceUrl(String deviceId) throws MalformedURLException {
        return new URL(getApiUrl() + "business/device/activate/" + deviceId);
    }

    /**
     * Also called with the uniqueAppId, under the public prefix, unlike activation.
     */
    private URL getCheckDeviceRegistrationUrl(String deviceId) throws MalformedURLException {
        return new URL(getApiUrl() + "public/device/info/activated/" + deviceId);
    }

    private URL getLoginMerchantUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/business/login");
    }

    private URL getCommitOfflineTransactionUrl(String cardId) throws MalformedURLException {
        return new URL(getApiUrl() + "device/offline/amount/" + cardId);
    }

    private URL getCommitOfflineTransactionsUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "device/offline/transactions/amount");
    }

    private URL getRevertIncompleteTransactionAfterOfflineUrl(long transactionId) throws MalformedURLException {
        return new URL(getApiUrl() + "device/offline/transactions/revert/" + transactionId);
    }

    private URL getRevertIncompleteTransactionsAfterOfflineUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "device/offline/transactions/revert-multiple");
    }

    /**
     * Both ints are appended as decimal text with no range check, so a negative value appears with
     * its minus sign.
     */
    private URL getSearchCustomerPageUrl(int page, int maxResults) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/customers/" + page + "/" + maxResults);
    }

    private URL getStartNewTransactionUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/transactions/begin");
    }

    private URL getAddAmountUrl(String cardId) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/transactions/amount/" + cardId);
    }

    private URL getAddMerchantItemsUrl(String cardId) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/transactions/items/points/" + cardId);
    }

    private URL getRevertTransactionUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/transactions/revert");
    }

    private URL getCommitTransactionUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/transactions/commit");
    }

    private URL getRevertOperationUrl(long operationId) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/transactions/remove/" + operationId);
    }

    private URL getGiveCashbackUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/cashback/take-all");
    }

    /**
     * Same path as getRegisterCustomerUrl, but it is a separate builder, so changing one does not
     * change the other.
     */
    private URL getUpdateCustomerUrl(String cardId) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/customers/" + cardId + "/account");
    }

    private URL getRegisterCustomerUrl(String cardId) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/customers/" + cardId + "/account");
    }

    /**
     * Shares the customers/{card} prefix but ends in /blank instead of /account.
     */
    private URL getRegisterAnonymousCustomerUrl(String cardId) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/customers/" + cardId + "/blank");
    }

    private URL getGiveRewardUrl(long rewardId, String cardId) throws MalformedURLException {
        // Reward id first, then card id; swapping them still yields a well-formed URL.
        return new URL(getApiUrl() + "employee/reward/" + rewardId + "/" + cardId);
    }

    private URL getUseBookedVoucherUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/use/voucher");
    }

    private URL getApplyReferralCodeUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/referral");
    }

    private URL getSendEmailToAdminUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "device/email/send");
    }

    private URL getPushSubscribeUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/push");
    }

    /**
     * Same base as the subscribe path, with the registration id appended for the DELETE.
     */
    private URL getPushUnsubscribeUrl(String registrationId) throws MalformedURLException {
        return new URL(getApiUrl() + "employee/push/" + registrationId);
    }

    private URL getChangeEmployeePasswordUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/change-password");
    }

    /**
     * Registering and cancelling a cash voucher use fixed paths; the ids travel in the POST
     * parameters.
     */
    private URL getRegisterCashVoucherVoucherUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/cash-voucher/register");
    }

    private URL getRevertCashVoucherVoucherUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "employee/cash-voucher/cancel");
    }
}
