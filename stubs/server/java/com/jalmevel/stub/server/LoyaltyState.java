/*
 * Part of the loyalty server replacement (see LoyaltyServer): the server's memory. It is seeded
 * from the JSON data file at start, every request works on it, and every answer is built from it
 * in the shapes the app's resolvers read (BaseJalmevelServerApiResponseResolver,
 * TerminalApiResponseResolver).
 */
package com.jalmevel.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoyaltyState {

    /** Widths the app accepts for standard images (SupportedImageWidth). */
    private static final int[] IMAGE_WIDTHS = {180, 360, 720, 1080, 1920};
    /** Widths of the business logo (any width is accepted; the app asks for 360, 480 or 512). */
    private static final int[] LOGO_WIDTHS = {360, 480, 512};
    /** Widths the app accepts for tier icons (TierIconThumbnail.IconSize). */
    private static final int[] TIER_ICON_WIDTHS = {48, 96};

    private final JSONObject data;
    private final JSONObject settings;
    private final JSONObject business;
    private final JSONObject program;
    private final Date startTime = new Date();

    private final Map<Long, JSONObject> employees = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> pushSubscriptions = new LinkedHashMap<>();

    private final List<JSONObject> customers = new ArrayList<>();
    /** Cards not (yet) given to a customer: code -> FREE or DISABLED. */
    private final Map<String, String> cards = new LinkedHashMap<>();
    private final List<JSONObject> vouchers = new ArrayList<>();
    /** Open transactions by customer id. */
    private final Map<Long, Transaction> openTransactions = new LinkedHashMap<>();
    private final Set<String> offlineTransactionKeys = new HashSet<>();
    private final List<JSONObject> sentEmails = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private long nextCustomerId = 1;
    private long nextVoucherId = 1;
    private long nextTransactionId = 1;
    private long nextOperationId = 1;
    private long nextRewardTransactionId = 1;

    enum TokenKind { MERCHANT, DEVICE, EMPLOYEE }

    static class Session {
        final TokenKind kind;
        final long employeeId;
        final String deviceId;

        Session(TokenKind kind, long employeeId, String deviceId) {
            this.kind = kind;
            this.employeeId = employeeId;
            this.deviceId = deviceId;
        }
    }

    /** An open terminal transaction of one customer; its operations are summed until commit. */
    static class Transaction {
        final long id;
        final long customerId;
        final List<Operation> operations = new ArrayList<>();

        Transaction(long id, long customerId) {
            this.id = id;
            this.customerId = customerId;
        }

        double amount() {
            double sum = 0;
            for (Operation operation : operations) {
                sum += operation.amount;
            }
            return round2(sum);
        }

        long points() {
            long sum = 0;
            for (Operation operation : operations) {
                sum += operation.points;
            }
            return sum;
        }
    }

    static class Operation {
        final long id;
        final double amount;
        final long points;
        final Date created = new Date();
        final JSONArray items;

        Operation(long id, double amount, long points, JSONArray items) {
            this.id = id;
            this.amount = amount;
            this.points = points;
            this.items = items;
        }
    }

    static class Device {
        final String uniqueAppId;
        String name;
        String accessToken;

        Device(String uniqueAppId, String name, String accessToken) {
            this.uniqueAppId = uniqueAppId;
            this.name = name;
            this.accessToken = accessToken;
        }
    }

    LoyaltyState(String json) throws Exception {
        data = new JSONObject(json);
        settings = data.getJSONObject("settings");
        business = data.getJSONObject("business");
        program = data.getJSONObject("program");

        JSONArray employeeArray = data.getJSONArray("employees");
        for (int i = 0; i < employeeArray.length(); i++) {
            JSONObject employee = employeeArray.getJSONObject(i);
            employees.put(employee.getLong("id"), employee);
        }
        JSONArray deviceArray = data.optJSONArray("devices");
        for (int i = 0; deviceArray != null && i < deviceArray.length(); i++) {
            JSONObject device = deviceArray.getJSONObject(i);
            Device d = new Device(device.getString("uniqueAppId"), device.optString("name"), device.getString("accessToken"));
            devices.put(d.uniqueAppId, d);
            sessions.put(d.accessToken, new Session(TokenKind.DEVICE, 0, d.uniqueAppId));
        }
        for (JSONObject customer : list(data, "customers")) {
            customers.add(customer);
            nextCustomerId = Math.max(nextCustomerId, customer.getLong("id") + 1);
        }
        for (JSONObject card : list(data, "cards")) {
            cards.put(card.getString("code"), card.getString("status"));
        }
        for (JSONObject voucher : list(data, "vouchers")) {
            vouchers.add(voucher);
            nextVoucherId = Math.max(nextVoucherId, voucher.getLong("id") + 1);
        }
        // booked and used counts of each template follow from the seeded vouchers
        for (JSONObject template : list(program, "voucherTemplates")) {
            int booked = 0;
            int used = 0;
            for (JSONObject voucher : vouchers) {
                if (voucher.getLong("template") == template.getLong("id") && !"INVALID".equals(voucher.getString("status"))) {
                    booked++;
                    used += "USED".equals(voucher.getString("status")) ? 1 : 0;
                }
            }
            template.put("numVouchers", booked);
            template.put("quantityUsed", used);
        }
    }

    // ==================== Tokens ====================

    /** The session of a bearer token of the given kind; 401 when it is missing or unknown. */
    synchronized Session session(String token, TokenKind kind) throws ApiError {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.kind != kind) {
            throw new ApiError(401, ApiError.UNKNOWN, "Missing or unknown access token.");
        }
        return session;
    }

    /** An employee session whose employee is still enabled (403 once the account is disabled). */
    synchronized JSONObject employee(String token) throws Exception {
        JSONObject employee = employees.get(session(token, TokenKind.EMPLOYEE).employeeId);
        if (!employee.optBoolean("enabled", true)) {
            throw new ApiError(403, ApiError.DISABLED_ACCOUNT, "The employee account is disabled.");
        }
        return employee;
    }

    private String newToken(TokenKind kind, long employeeId, String deviceId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(kind, employeeId, deviceId));
        return token;
    }

    // ==================== Start and sign-in ====================

    synchronized JSONArray servers() throws Exception {
        return data.getJSONArray("servers");
    }

    synchronized JSONObject settings() throws Exception {
        JSONObject json = new JSONObject();
        json.put("defaultCountry", settings.opt("defaultCountry"));
        json.put("defaultLocale", defaultLanguage());
        json.put("activationType", settings.opt("activationType"));
        for (String key : new String[]{"allowUserNoRegistration", "allowEmptyEmail", "requireEmptyOrCorrectAddress",
                "requireCustomerCountryAndCity", "requireCustomerAddress", "requireCustomerGender",
                "requireCustomerBirthdate", "requireCustomerPhone", "pinRequired", "hasSystemTiers",
                "allowEmployeeToGiveCashback"}) {
            json.put(key, settings.optBoolean(key));
        }
        for (String key : new String[]{"minAge", "maxAge", "minCardIdLength", "minPasswordLength",
                "maxPasswordLength", "minPinLength", "maxPinLength"}) {
            json.put(key, settings.getInt(key));
        }
        json.put("hasCurrencyRates", business.optJSONArray("rates") != null && business.getJSONArray("rates").length() > 0);
        return json;
    }

    synchronized JSONObject customerDateFormat() throws Exception {
        return new JSONObject().put("javaDateFormat", settings.getString("customerDateFormat"));
    }

    private String defaultLanguage() throws Exception {
        JSONArray languages = data.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            if (languages.getJSONObject(i).optBoolean("isDefault")) {
                return languages.getJSONObject(i).getString("code");
            }
        }
        return languages.getJSONObject(0).getString("code");
    }

    /** Ends the employee session of the token, if there is one. */
    synchronized JSONObject logout(String token) throws Exception {
        Session session = token == null ? null : sessions.get(token);
        boolean ended = session != null && session.kind == TokenKind.EMPLOYEE;
        if (ended) {
            sessions.remove(token);
        }
        return new JSONObject().put("loggedOut", ended);
    }

    synchronized JSONObject loginMerchant(String username, String password) throws Exception {
        JSONObject merchant = data.getJSONObject("merchant");
        if (username == null || password == null
                || !merchant.getString("username").equalsIgnoreCase(username.trim())
                || !merchant.getString("password").equals(password)) {
            throw new ApiError(400, ApiError.INVALID_USERNAME_OR_PASSWORD, "Invalid username or password.");
        }
        JSONObject json = new JSONObject();
        json.put("accessToken", newToken(TokenKind.MERCHANT, 0, null));
        json.put("details", businessJson());
        return json;
    }

    /** Activates (or re-activates) the device under a new device token. */
    synchronized JSONObject activateDevice(String merchantToken, String uniqueAppId, String deviceName) throws Exception {
        session(merchantToken, TokenKind.MERCHANT);
        if (isBlank(deviceName)) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "deviceName", "The device name is required.");
        }
        Device device = devices.get(uniqueAppId);
        if (device != null) {
            sessions.remove(device.accessToken);
        } else {
            device = new Device(uniqueAppId, null, null);
            devices.put(uniqueAppId, device);
        }
        device.name = deviceName.trim();
        device.accessToken = newToken(TokenKind.DEVICE, 0, uniqueAppId);
        return deviceRegistration(device);
    }

    /** Whether the device is active under this device token; an unknown one is reported as not activated. */
    synchronized JSONObject deviceInfo(String deviceToken, String uniqueAppId) throws Exception {
        Device device = devices.get(uniqueAppId);
        if (device != null && deviceToken != null && deviceToken.equals(device.accessToken)) {
            return deviceRegistration(device);
        }
        JSONObject json = new JSONObject();
        json.put("activated", false);
        json.put("allowOfflineWork", false);
        json.put("employees", new JSONArray());
        return json;
    }

    private JSONObject deviceRegistration(Device device) throws Exception {
        JSONObject json = new JSONObject();
        json.put("activated", true);
        json.put("accessToken", device.accessToken);
        json.put("allowOfflineWork", business.optBoolean("allowOfflineWork"));
        // the app keeps these for offline sign-in and compares "secret" with the typed password
        JSONArray list = new JSONArray();
        for (JSONObject employee : employees.values()) {
            if (employee.optBoolean("enabled", true)) {
                list.put(new JSONObject()
                        .put("id", employee.getLong("id"))
                        .put("name", employee.optString("name"))
                        .put("secret", employee.getString("password")));
            }
        }
        json.put("employees", list);
        return json;
    }

    synchronized JSONObject loginEmployee(String employeeId, String secret, String uniqueAppId) throws Exception {
        JSONObject employee = null;
        try {
            employee = employees.get(Long.parseLong(employeeId.trim()));
        } catch (RuntimeException e) {
            // not a number: same answer as an unknown id
        }
        if (employee == null || secret == null || !employee.getString("password").equals(secret)) {
            throw new ApiError(400, ApiError.INVALID_USERNAME_OR_PASSWORD, "Invalid employee id or password.");
        }
        if (!employee.optBoolean("enabled", true)) {
            throw new ApiError(422, ApiError.DISABLED_ACCOUNT, "The employee account is disabled.");
        }
        Device device = activatedDevice(uniqueAppId);
        String token = newToken(TokenKind.EMPLOYEE, employee.getLong("id"), device.uniqueAppId);
        return employeeLoginResult(token, employee, device);
    }

    synchronized JSONObject loginInfo(String employeeToken, String uniqueAppId) throws Exception {
        JSONObject employee = employee(employeeToken);
        return employeeLoginResult(employeeToken, employee, activatedDevice(uniqueAppId));
    }

    private Device activatedDevice(String uniqueAppId) throws ApiError {
        Device device = uniqueAppId == null ? null : devices.get(uniqueAppId);
        if (device == null) {
            throw new ApiError(422, ApiError.NOT_FOUND, "This device is not activated.");
        }
        return device;
    }

    private JSONObject employeeLoginResult(String token, JSONObject employee, Device device) throws Exception {
        JSONObject details = new JSONObject();
        details.put("details", businessJson());
        details.put("bonusProgram", programJson());
        details.put("posVenueName", business.opt("venueName"));
        details.put("posVenueCountry", business.opt("venueCountry"));
        details.put("conversionRate", business.optInt("conversionRate", 1));
        details.put("employeeName", employee.opt("name"));
        details.put("deviceName", device.name);
        JSONObject json = new JSONObject();
        json.put("accessToken", token);
        json.put("details", details);
        return json;
    }

    synchronized JSONObject changePassword(String employeeToken, String current, String newPassword, String rePassword) throws Exception {
        JSONObject employee = employee(employeeToken);
        if (current == null || !employee.getString("password").equals(current)) {
            throw new ApiError(403, ApiError.INVALID_USERNAME_OR_PASSWORD, "The current password is wrong.");
        }
        int min = settings.getInt("minPasswordLength");
        int max = settings.getInt("maxPasswordLength");
        ApiError error = ApiError.invalidParameters();
        if (newPassword == null || newPassword.length() < min || newPassword.length() > max) {
            error.parameter(ApiError.UNKNOWN, "password", "The password must have " + min + " to " + max + " characters.");
        } else if (!newPassword.equals(rePassword)) {
            error.parameter(ApiError.UNKNOWN, "re-password", "The passwords do not match.");
        }
        if (error.hasParameterErrors()) {
            throw error;
        }
        employee.put("password", newPassword);
        return new JSONObject().put("changed", true);
    }

    synchronized JSONObject pushSubscribe(String employeeToken, String fcmToken, String uniqueAppId, String vendor) throws Exception {
        JSONObject employee = employee(employeeToken);
        if (isBlank(fcmToken)) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "deviceToken", "The push token is required.");
        }
        JSONObject subscription = new JSONObject()
                .put("employeeId", employee.getLong("id"))
                .put("deviceId", uniqueAppId)
                .put("vendor", vendor);
        pushSubscriptions.put(fcmToken, subscription);
        return new JSONObject().put("subscribed", true);
    }

    synchronized JSONObject pushUnsubscribe(String employeeToken, String fcmToken) throws Exception {
        employee(employeeToken);
        return new JSONObject().put("unsubscribed", pushSubscriptions.remove(fcmToken) != null);
    }

    /** Push subscriptions by push token (employeeId, deviceId, vendor). */
    public synchronized Map<String, JSONObject> getPushSubscriptions() {
        return new LinkedHashMap<>(pushSubscriptions);
    }

    // ==================== Scan and customers ====================

    /** A voucher's QR code, a customer's card, or a card not given to anyone yet. */
    synchronized JSONObject scan(String employeeToken, String code) throws Exception {
        employee(employeeToken);
        JSONObject json = new JSONObject();
        JSONObject voucher = voucherByQr(code);
        if (voucher != null) {
            json.put("type", "voucher");
            json.put("voucher", voucherJson(voucher));
            json.put("status", voucher.getString("status"));
            return json;
        }
        JSONObject customer = customerByCard(code);
        if (customer != null) {
            json.put("type", "customer");
            json.put("status", "USED");
            json.put("customer", wrapperJson(customer));
            Transaction transaction = openTransactions.get(customer.getLong("id"));
            if (transaction != null) {
                json.put("currentTransaction", transactionJson(transaction, customer));
            }
            return json;
        }
        json.put("type", "customer");
        json.put("status", cards.containsKey(code) ? cards.get(code) : "INVALID");
        return json;
    }

    /** Customers whose name, e-mail and phone contain the given texts; pages count from 1. */
    synchronized JSONObject searchCustomers(String employeeToken, String page, String pageSize, Map<String, String> query) throws Exception {
        employee(employeeToken);
        int pageNumber = parseInt(page, "page");
        int size = parseInt(pageSize, "pageSize");
        if (pageNumber < 1 || size < 1) {
            throw new ApiError(400, ApiError.UNKNOWN, "Page and page size must be positive.");
        }
        boolean onlyWithCards = "true".equals(query.get("onlyWithCards"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject customer : customers) {
            if (contains(customer, "name", query.get("name")) && contains(customer, "email", query.get("email"))
                    && contains(customer, "phone", query.get("phone"))
                    && (!onlyWithCards || customer.getJSONArray("cards").length() > 0)) {
                found.add(customer);
            }
        }
        JSONArray pageCustomers = new JSONArray();
        for (int i = (pageNumber - 1) * size; i < found.size() && i < pageNumber * size; i++) {
            pageCustomers.put(customerJson(found.get(i)));
        }
        JSONObject json = new JSONObject();
        json.put("page", pageNumber);
        json.put("numRows", pageCustomers.length());
        json.put("totalPages", (found.size() + size - 1) / size);
        json.put("totalCount", found.size());
        json.put("customers", pageCustomers);
        return json;
    }

    private static boolean contains(JSONObject customer, String key, String text) {
        if (isBlank(text)) {
            return true;
        }
        String value = str(customer, key);
        return value != null && value.toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT));
    }

    /** Gives a free card to a new customer without personal data. */
    synchronized JSONObject registerAnonymous(String employeeToken, String card) throws Exception {
        employee(employeeToken);
        JSONObject customer = newCustomer(card);
        addCustomer(customer, card);
        return customerJson(customer);
    }

    /** Gives a free card to a new customer with the form's data; the registration event adds points. */
    synchronized JSONObject registerCustomer(String employeeToken, String card, Map<String, String> form) throws Exception {
        employee(employeeToken);
        JSONObject customer = newCustomer(card);
        applyProfile(customer, form);
        for (JSONObject event : events("REGISTRATION", customer)) {
            customer.put("points", customer.getLong("points") + event.getInt("points"));
        }
        addCustomer(customer, card);
        return customerJson(customer);
    }

    synchronized JSONObject updateCustomer(String employeeToken, String card, Map<String, String> form) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        applyProfile(customer, form);
        return customerJson(customer);
    }

    /** A customer for a free card, in the lowest tier; not stored yet. */
    private JSONObject newCustomer(String card) throws Exception {
        if (customerByCard(card) != null) {
            throw new ApiError(409, ApiError.UNKNOWN, "This card is already registered.");
        }
        if (!"FREE".equals(cards.get(card))) {
            throw cards.containsKey(card)
                    ? new ApiError(409, ApiError.UNKNOWN, "This card is disabled.")
                    : new ApiError(422, ApiError.NOT_FOUND, "Unknown card " + card + ".");
        }
        int maxUsers = business.optInt("maxUsers", -1);
        if (maxUsers > 0 && customers.size() >= maxUsers) {
            throw new ApiError(409, ApiError.UNKNOWN, "The business has reached its maximum number of customers.");
        }
        long lowestTier = 0;
        int lowestLevel = Integer.MAX_VALUE;
        for (JSONObject tier : list(program, "tiers")) {
            if (tier.getInt("level") < lowestLevel) {
                lowestLevel = tier.getInt("level");
                lowestTier = tier.getLong("id");
            }
        }
        JSONObject customer = new JSONObject();
        customer.put("tier", lowestTier);
        customer.put("points", 0);
        customer.put("visits", 0);
        customer.put("amount", 0.0);
        customer.put("created", format(new Date()));
        customer.put("cards", new JSONArray().put(card));
        return customer;
    }

    private void addCustomer(JSONObject customer, String card) throws Exception {
        customer.put("id", nextCustomerId++);
        customers.add(customer);
        cards.remove(card);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** Checks the profile form against the server settings, then stores it; blank fields are cleared. */
    private void applyProfile(JSONObject customer, Map<String, String> form) throws Exception {
        ApiError error = ApiError.invalidParameters();
        String email = trimmed(form.get("email"));
        if (email == null) {
            if (!settings.optBoolean("allowEmptyEmail")) {
                error.parameter(ApiError.UNKNOWN, "email", "The e-mail is required.");
            }
        } else if (!EMAIL.matcher(email).matches()) {
            error.parameter(ApiError.UNKNOWN, "email", "The e-mail is not valid.");
        } else {
            for (JSONObject other : customers) {
                if (other != customer && email.equalsIgnoreCase(str(other, "email"))) {
                    error.parameter(ApiError.UNKNOWN, "email", "The e-mail is used by another customer.");
                }
            }
        }
        if (trimmed(form.get("name")) == null) {
            error.parameter(ApiError.UNKNOWN, "name", "The name is required.");
        }
        boolean countryAndCity = settings.optBoolean("requireCustomerCountryAndCity");
        required(error, form, "country", countryAndCity);
        required(error, form, "city", countryAndCity);
        required(error, form, "address", settings.optBoolean("requireCustomerAddress"));
        required(error, form, "phone", settings.optBoolean("requireCustomerPhone"));
        String gender = trimmed(form.get("gender"));
        if (gender == null) {
            required(error, form, "gender", settings.optBoolean("requireCustomerGender"));
        } else if (!gender.equals("male") && !gender.equals("female")) {
            error.parameter(ApiError.UNKNOWN, "gender", "The gender must be male or female.");
        }
        Date birthDate = null;
        String bday = trimmed(form.get("bday"));
        if (bday == null) {
            required(error, form, "birthdate", settings.optBoolean("requireCustomerBirthdate"));
        } else {
            try {
                birthDate = parseDate(bday);
                int age = age(birthDate);
                if (age < settings.getInt("minAge") || age > settings.getInt("maxAge")) {
                    error.parameter(ApiError.INVALID_BIRTHDAY, "birthdate",
                            "The age must be from " + settings.getInt("minAge") + " to " + settings.getInt("maxAge") + ".");
                }
            } catch (ParseException e) {
                error.parameter(ApiError.UNKNOWN, "birthdate", "The birth date is not a date.");
            }
        }
        if (error.hasParameterErrors()) {
            throw error;
        }
        customer.put("email", email);
        customer.put("name", trimmed(form.get("name")));
        customer.put("gender", gender);
        customer.put("birthDate", birthDate == null ? null : format(birthDate));
        for (String key : new String[]{"country", "city", "state", "address", "zip", "phone"}) {
            customer.put(key, trimmed(form.get(key)));
        }
    }

    private static void required(ApiError error, Map<String, String> form, String key, boolean required) throws Exception {
        if (required && trimmed(form.get(key)) == null) {
            error.parameter(ApiError.UNKNOWN, key, "The " + key + " is required.");
        }
    }

    private static int age(Date birthDate) {
        Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        birth.setTime(birthDate);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    /**
     * A first-visit customer enters another customer's referral code: both get the points of the
     * referral event of the entering customer's tier.
     */
    synchronized JSONObject applyReferral(String employeeToken, String card, String referralCode) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        JSONObject referring = null;
        for (JSONObject other : customers) {
            if (other != customer && referralCode != null && referralCode.trim().equalsIgnoreCase(str(other, "referralCode"))) {
                referring = other;
            }
        }
        if (referring == null) {
            throw new ApiError(422, ApiError.NOT_FOUND, "Referral code not found.");
        }
        if (!isFirstVisit(customer)) {
            throw new ApiError(409, ApiError.UNKNOWN, "A referral code can be applied only on the first visit.");
        }
        List<JSONObject> referralEvents = events("REFERRAL", customer);
        if (referralEvents.isEmpty()) {
            throw new ApiError(409, ApiError.UNKNOWN, "The program has no referral event for this customer.");
        }
        JSONObject event = referralEvents.get(0);
        int referringPoints = event.getInt("points");
        int referredPoints = event.optInt("receiverPoints");
        referring.put("points", referring.getLong("points") + referringPoints);
        customer.put("points", customer.getLong("points") + referredPoints);
        customer.put("referredBy", referring.getLong("id"));
        JSONObject json = new JSONObject();
        json.put("customer", customerJson(customer));
        json.put("referringPoints", referringPoints);
        json.put("referredPoints", referredPoints);
        return json;
    }

    // ==================== Transactions ====================

    /** Opens a new transaction for the card's customer; an open one of that customer is dropped. */
    synchronized JSONObject beginTransaction(String employeeToken, String card) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        Transaction transaction = new Transaction(nextTransactionId++, customer.getLong("id"));
        openTransactions.put(customer.getLong("id"), transaction);
        return new JSONObject().put("id", transaction.id);
    }

    /** A purchase amount, in the business currency or one with a rate; points by the customer's tier rule. */
    synchronized JSONObject addAmount(String employeeToken, String card, String amountText, String currency) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        Transaction transaction = openTransaction(customer);
        double amount = parseAmount(amountText, "amount");
        double inBusinessCurrency = round2(amount / rate(currency));
        Operation operation = new Operation(nextOperationId++, inBusinessCurrency, pointsFor(customer, inBusinessCurrency), new JSONArray());
        transaction.operations.add(operation);
        return transactionJson(transaction, customer);
    }

    /**
     * Items given as {"itemsQuantity":[{"itemId":5,"quantity":"2"}]}: items with points of their own
     * give those, the others give points for their price by the tier rule.
     */
    synchronized JSONObject addItems(String employeeToken, String card, String itemsText) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        Transaction transaction = openTransaction(customer);
        JSONArray quantities;
        try {
            quantities = new JSONObject(itemsText).getJSONArray("itemsQuantity");
        } catch (Exception e) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "items", "The items are not readable.");
        }
        if (quantities.length() == 0) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "items", "No items given.");
        }
        double amount = 0;
        long points = 0;
        JSONArray lines = new JSONArray();
        for (int i = 0; i < quantities.length(); i++) {
            JSONObject line = quantities.getJSONObject(i);
            JSONObject item = item(line.getLong("itemId"));
            int quantity = parseInt(line.getString("quantity"), "items");
            if (quantity < 1) {
                throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "items", "A quantity must be at least 1.");
            }
            double lineAmount = round2(item.getDouble("amount") * quantity);
            amount += lineAmount;
            points += item.optInt("points") > 0 ? (long) item.getInt("points") * quantity : pointsFor(customer, lineAmount);
            lines.put(new JSONObject().put("id", item.getLong("id")).put("quantity", quantity).put("name", item.opt("name")));
        }
        transaction.operations.add(new Operation(nextOperationId++, round2(amount), points, lines));
        return transactionJson(transaction, customer);
    }

    synchronized JSONObject removeOperation(String employeeToken, String operationText) throws Exception {
        employee(employeeToken);
        long operationId = parseInt(operationText, "operationId");
        for (Transaction transaction : openTransactions.values()) {
            for (Iterator<Operation> iterator = transaction.operations.iterator(); iterator.hasNext(); ) {
                if (iterator.next().id == operationId) {
                    iterator.remove();
                    return transactionJson(transaction, customerById(transaction.customerId));
                }
            }
        }
        if (operationId > 0 && operationId < nextOperationId) {
            throw new ApiError(409, ApiError.NO_ACTIVE_TERMINAL_TRANSACTION, "Operation " + operationId + " is not in an open transaction.");
        }
        throw new ApiError(422, ApiError.NOT_FOUND, "No operation " + operationId + ".");
    }

    /**
     * Closes the open transaction: the chosen discount ranges (comma-separated ids, their
     * percentages added up to 100 at most) lower the amount, the customer gets the points, the
     * visit events' points, a visit and the cashback of the tier's rule.
     */
    synchronized JSONObject commitTransaction(String employeeToken, String card, String pin, String discountRangeIds) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        Transaction transaction = openTransaction(customer);
        checkPin(customer, pin);
        if (transaction.operations.isEmpty()) {
            throw new ApiError(409, ApiError.UNKNOWN, "The transaction has no purchases.");
        }
        double total = transaction.amount();
        double percentage = 0;
        for (String discountRangeId : isBlank(discountRangeIds) ? new String[0] : discountRangeIds.split(",")) {
            JSONObject range = null;
            JSONArray ranges = applicableRanges(customer, total);
            for (int i = 0; i < ranges.length(); i++) {
                if (String.valueOf(ranges.getJSONObject(i).getLong("id")).equals(discountRangeId.trim())) {
                    range = ranges.getJSONObject(i);
                }
            }
            if (range == null) {
                throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "discountRangeId", "This discount does not apply to the transaction.");
            }
            percentage = Math.min(100, percentage + range.getDouble("discountPercentage"));
        }
        double amount = round2(total * (100 - percentage) / 100);
        long points = program.optBoolean("pointsCalculatedAfterDiscount")
                ? (long) Math.floor(transaction.points() * (100 - percentage) / 100 + 1e-9)
                : transaction.points();
        book(customer, amount, points);
        openTransactions.remove(customer.getLong("id"));
        return wrapperJson(customer);
    }

    synchronized JSONObject revertTransaction(String employeeToken, String card) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        Transaction transaction = openTransaction(customer);
        openTransactions.remove(customer.getLong("id"));
        return new JSONObject().put("reverted", transaction.id);
    }

    private Transaction openTransaction(JSONObject customer) throws Exception {
        Transaction transaction = openTransactions.get(customer.getLong("id"));
        if (transaction == null) {
            throw new ApiError(409, ApiError.NO_ACTIVE_TERMINAL_TRANSACTION, "The customer has no open transaction.");
        }
        return transaction;
    }

    /** Points, visit-event points, a visit and cashback for a purchase of amount (business currency). */
    private void book(JSONObject customer, double amount, long points) throws Exception {
        long eventPoints = 0;
        for (JSONObject event : events("VISIT", customer)) {
            eventPoints += event.getInt("points");
        }
        customer.put("points", customer.getLong("points") + points + eventPoints);
        customer.put("amount", round2(customer.optDouble("amount", 0) + amount));
        customer.put("visits", customer.optInt("visits") + 1);
        customer.put("lastVisit", format(new Date()));
        double percentage = 0;
        for (JSONObject rule : list(program, "cashbackRules")) {
            if (rule.getLong("tier") == customer.getLong("tier") && amount >= rule.getDouble("minTransactionAmount")) {
                percentage = Math.max(percentage, rule.getDouble("transactionPercentage"));
            }
        }
        double cashback = round2(amount * percentage / 100);
        if (cashback > 0) {
            if (customer.optJSONArray("cashback") == null) {
                customer.put("cashback", new JSONArray());
            }
            customer.getJSONArray("cashback").put(cashback);
        }
    }

    private long pointsFor(JSONObject customer, double amount) throws Exception {
        JSONObject tier = tier(customer.getLong("tier"));
        return (long) Math.floor(amount * tier.getInt("points") / tier.getDouble("money") + 1e-9);
    }

    /** How many units of currency one unit of the business currency is (1 for the business currency). */
    private double rate(String currency) throws Exception {
        if (isBlank(currency) || currency.trim().equals(business.getString("currency"))) {
            return 1;
        }
        for (JSONObject rate : list(business, "rates")) {
            if (rate.getString("currency").equals(currency.trim())) {
                return rate.getDouble("rate");
            }
        }
        throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "currency", "Unknown currency " + currency + ".");
    }

    /** Discount ranges of enabled discounts for everyone or the customer's tier that hold the amount. */
    private JSONArray applicableRanges(JSONObject customer, double amount) throws Exception {
        JSONArray ranges = new JSONArray();
        for (JSONObject discount : list(program, "discounts")) {
            if (!discount.optBoolean("enabled", true)
                    || (discount.has("tier") && discount.getLong("tier") != customer.getLong("tier"))) {
                continue;
            }
            for (JSONObject range : list(discount, "ranges")) {
                if (amount >= range.getDouble("leftValue") && amount <= range.getDouble("rightValue")) {
                    ranges.put(discountRangeJson(discount, range));
                }
            }
        }
        return ranges;
    }

    private JSONObject transactionJson(Transaction transaction, JSONObject customer) throws Exception {
        JSONArray operations = new JSONArray();
        for (Operation operation : transaction.operations) {
            operations.put(new JSONObject()
                    .put("transactionId", operation.id)
                    .put("amount", operation.amount)
                    .put("pointAdded", operation.points)
                    .put("created", format(operation.created))
                    .put("items", operation.items));
        }
        JSONObject json = new JSONObject();
        json.put("terminalTransactionId", transaction.id);
        json.put("currentTotalAmount", transaction.amount());
        json.put("currentTotalPoints", transaction.points());
        json.put("operations", operations);
        json.put("discountRanges", applicableRanges(customer, transaction.amount()));
        return json;
    }

    // ==================== Rewards, cashback, vouchers ====================

    synchronized JSONObject giveReward(String employeeToken, String rewardText, String card, String exchangeType, String pin) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        long rewardId = parseInt(rewardText, "rewardId");
        JSONObject reward = null;
        for (JSONObject r : list(program, "rewards")) {
            if (r.getLong("id") == rewardId) {
                reward = r;
            }
        }
        if (reward == null) {
            throw new ApiError(422, ApiError.NOT_FOUND, "No reward " + rewardId + ".");
        }
        checkPin(customer, pin);
        if (!reward.optBoolean("enabled", true) || reward.getInt("quantityFree") <= 0) {
            throw new ApiError(409, ApiError.UNKNOWN, "The reward is not available.");
        }
        if (tier(reward.getLong("tier")).getInt("level") != tier(customer.getLong("tier")).getInt("level")) {
            throw new ApiError(409, ApiError.UNKNOWN, "The reward is not for the customer's tier.");
        }
        int points;
        double amount = 0;
        if ("POINTS".equals(exchangeType)) {
            points = reward.getInt("points");
        } else if ("POINTS_AMOUNT".equals(exchangeType) && reward.optJSONObject("pointsAmount") != null) {
            points = reward.getJSONObject("pointsAmount").getInt("points");
            amount = reward.getJSONObject("pointsAmount").getDouble("amount");
        } else {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "rewardExchangeType", "This reward cannot be paid that way.");
        }
        if (customer.getLong("points") < points) {
            throw new ApiError(409, ApiError.UNKNOWN, "The customer has not enough points.");
        }
        customer.put("points", customer.getLong("points") - points);
        reward.put("quantityFree", reward.getInt("quantityFree") - 1);
        reward.put("given", reward.optInt("given") + 1);
        JSONObject given = new JSONObject()
                .put("id", nextRewardTransactionId++)
                .put("reward", new JSONObject().put("id", rewardId).put("quantityFree", reward.getInt("quantityFree")))
                .put("points", points)
                .put("amount", amount)
                .put("created", format(new Date()));
        JSONObject json = new JSONObject();
        json.put("remainingPoints", customer.getLong("points"));
        json.put("transactions", new JSONArray().put(given));
        return json;
    }

    /** Pays out all the customer's cashback. */
    synchronized JSONObject giveCashback(String employeeToken, String card, String pin) throws Exception {
        employee(employeeToken);
        if (!settings.optBoolean("allowEmployeeToGiveCashback")) {
            throw new ApiError(409, ApiError.UNKNOWN, "Employees may not pay out cashback.");
        }
        JSONObject customer = customerOfCard(card);
        checkPin(customer, pin);
        double total = cashbackTotal(customer);
        if (total <= 0) {
            throw new ApiError(409, ApiError.UNKNOWN, "The customer has no cashback.");
        }
        customer.put("cashback", new JSONArray());
        return new JSONObject().put("cashback", total);
    }

    synchronized JSONObject useVoucher(String employeeToken, String qrCode, String pin) throws Exception {
        employee(employeeToken);
        JSONObject voucher = voucherByQr(qrCode);
        if (voucher == null) {
            throw new ApiError(422, ApiError.NOT_FOUND, "No voucher " + qrCode + ".");
        }
        checkUsable(voucher);
        checkPin(customerById(voucher.getLong("customer")), pin);
        voucher.put("status", "USED");
        JSONObject template = template(voucher.getLong("template"));
        template.put("quantityUsed", template.optInt("quantityUsed") + 1);
        return new JSONObject().put("qrCode", voucher.getString("qrCode"));
    }

    /** Sells a cash (AMOUNT) voucher of the template to the card's customer. */
    synchronized JSONObject registerCashVoucher(String employeeToken, String card, String templateText) throws Exception {
        employee(employeeToken);
        JSONObject customer = customerOfCard(card);
        JSONObject template = template(parseInt(templateText, "vtId"));
        if (!"AMOUNT".equals(template.getString("type"))) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "vtId", "This is not a cash voucher.");
        }
        if (template.optInt("quantity") - template.optInt("numVouchers") <= 0) {
            throw new ApiError(409, ApiError.UNKNOWN, "No vouchers of this kind are left.");
        }
        int owned = 0;
        for (JSONObject voucher : vouchers) {
            if (voucher.getLong("customer") == customer.getLong("id") && voucher.getLong("template") == template.getLong("id")
                    && !"INVALID".equals(voucher.getString("status"))) {
                owned++;
            }
        }
        if (template.optInt("limitPerUser") > 0 && owned >= template.getInt("limitPerUser")) {
            throw new ApiError(409, ApiError.UNKNOWN, "The customer has reached the limit of this voucher.");
        }
        long id = nextVoucherId++;
        JSONObject voucher = new JSONObject()
                .put("id", id)
                .put("template", template.getLong("id"))
                .put("customer", customer.getLong("id"))
                .put("qrCode", "VCH" + (1000 + id))
                .put("status", "BOOKED")
                .put("paid", true);
        vouchers.add(voucher);
        template.put("numVouchers", template.optInt("numVouchers") + 1);
        return voucherJson(voucher);
    }

    /** Takes back a paid cash voucher that was not used; it becomes invalid. */
    synchronized JSONObject cancelCashVoucher(String employeeToken, String voucherText) throws Exception {
        employee(employeeToken);
        long id = parseInt(voucherText, "vId");
        JSONObject voucher = null;
        for (JSONObject v : vouchers) {
            if (v.getLong("id") == id) {
                voucher = v;
            }
        }
        if (voucher == null) {
            throw new ApiError(422, ApiError.NOT_FOUND, "No voucher " + id + ".");
        }
        if (!voucher.optBoolean("paid")) {
            throw new ApiError(409, ApiError.UNKNOWN, "Only a paid cash voucher can be cancelled.");
        }
        checkUsable(voucher);
        voucher.put("status", "INVALID");
        JSONObject template = template(voucher.getLong("template"));
        template.put("numVouchers", template.optInt("numVouchers") - 1);
        return new JSONObject().put("cancelled", id);
    }

    private static void checkUsable(JSONObject voucher) throws Exception {
        if ("USED".equals(voucher.getString("status"))) {
            throw new ApiError(409, ApiError.UNKNOWN, "The voucher has already been used.");
        }
        if ("INVALID".equals(voucher.getString("status"))) {
            throw new ApiError(409, ApiError.UNKNOWN, "The voucher is not valid.");
        }
    }

    /** With PIN required, a customer who has a PIN must give it. */
    private void checkPin(JSONObject customer, String pin) throws Exception {
        String expected = str(customer, "pin");
        if (settings.optBoolean("pinRequired") && expected != null && !expected.equals(pin == null ? null : pin.trim())) {
            throw new ApiError(400, ApiError.WRONG_PIN, "Wrong PIN.");
        }
    }

    // ==================== Offline work and device mail ====================

    /** An amount recorded while offline; the same card, employee, amount and time is a duplicate. */
    synchronized JSONObject offlineAmount(String deviceToken, String card, String employeeId, String amountText,
                                          String transactionTime, String currency) throws Exception {
        session(deviceToken, TokenKind.DEVICE);
        JSONObject customer = customerOfCard(card);
        double amount = round2(parseAmount(amountText, "amount") / rate(currency));
        if (!employees.containsKey((long) parseInt(employeeId, "employeeId"))) {
            throw new ApiError(422, ApiError.NOT_FOUND, "No employee " + employeeId + ".");
        }
        Date time;
        try {
            time = parseDate(transactionTime == null ? "" : transactionTime);
        } catch (ParseException e) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "transactionTime", "The time is not a date.");
        }
        String key = card + "|" + employeeId.trim() + "|" + amount + "|" + time.getTime();
        if (!offlineTransactionKeys.add(key)) {
            throw new ApiError(409, ApiError.DUPLICATE_TRANSACTION, "This offline transaction was already received.");
        }
        book(customer, amount, pointsFor(customer, amount));
        return new JSONObject().put("accepted", true);
    }

    /** Several offline amounts as a JSON array [{cardId, employeeId, amount, transactionTime, currency?}]. */
    synchronized JSONObject offlineAmounts(String deviceToken, String body) throws Exception {
        session(deviceToken, TokenKind.DEVICE);
        JSONArray array;
        try {
            array = new JSONArray(body);
        } catch (Exception e) {
            throw new ApiError(400, ApiError.UNKNOWN, "The body is not a JSON array.");
        }
        int accepted = 0;
        int duplicates = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject t = array.getJSONObject(i);
            try {
                offlineAmount(deviceToken, t.getString("cardId"), t.getString("employeeId"), t.getString("amount"),
                        t.getString("transactionTime"), str(t, "currency"));
                accepted++;
            } catch (ApiError e) {
                if (e.code != ApiError.DUPLICATE_TRANSACTION) {
                    throw e;
                }
                duplicates++;
            }
        }
        return new JSONObject().put("accepted", accepted).put("duplicates", duplicates);
    }

    /** Drops the open transactions left behind when the terminal went offline; closed ones are skipped. */
    synchronized JSONObject revertOfflineTransactions(String deviceToken, String ids) throws Exception {
        session(deviceToken, TokenKind.DEVICE);
        int reverted = 0;
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            long transactionId = parseInt(id, "transactionIds");
            for (Iterator<Transaction> iterator = openTransactions.values().iterator(); iterator.hasNext(); ) {
                if (iterator.next().id == transactionId) {
                    iterator.remove();
                    reverted++;
                }
            }
        }
        return new JSONObject().put("reverted", reverted);
    }

    /** Mail from a device to the business's administrator; kept in memory and printed. */
    synchronized JSONObject sendEmail(String deviceToken, String subject, String body) throws Exception {
        Session session = session(deviceToken, TokenKind.DEVICE);
        if (isBlank(subject)) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, "subject", "The subject is required.");
        }
        JSONObject mail = new JSONObject()
                .put("device", devices.get(session.deviceId).name)
                .put("subject", subject)
                .put("body", body)
                .put("time", format(new Date()));
        sentEmails.add(mail);
        System.out.println("Mail to the administrator: " + mail);
        return new JSONObject().put("sent", true);
    }

    /** A generated picture for media/img/<name>_<width>.png; null when the name has no such form. */
    synchronized byte[] picture(String file) throws Exception {
        Matcher m = Pattern.compile("([a-z0-9_]+)_([0-9]{1,4})\\.png").matcher(file);
        if (!m.matches() || Integer.parseInt(m.group(2)) < 1 || Integer.parseInt(m.group(2)) > 2048) {
            return null;
        }
        if (!pictures.containsKey(file)) {
            int width = Integer.parseInt(m.group(2));
            boolean square = m.group(1).startsWith("logo") || m.group(1).startsWith("tier");
            pictures.put(file, Png.draw(m.group(1), width, square ? width : Math.max(1, width / 2)));
        }
        return pictures.get(file);
    }

    // ==================== Read-outs for tests ====================

    /** A customer's stored data (points, amount, visits, cashback, cards ...) by a card of theirs; null if none. */
    public synchronized JSONObject getCustomer(String card) throws Exception {
        JSONObject customer = customerByCard(card);
        return customer == null ? null : new JSONObject(customer.toString());
    }

    public synchronized List<JSONObject> getSentEmails() {
        return new ArrayList<>(sentEmails);
    }

    // ==================== Customers, vouchers and catalogue as the app reads them ====================

    private JSONObject customerByCard(String card) throws Exception {
        for (JSONObject customer : customers) {
            JSONArray customerCards = customer.getJSONArray("cards");
            for (int i = 0; i < customerCards.length(); i++) {
                if (customerCards.getString(i).equals(card)) {
                    return customer;
                }
            }
        }
        return null;
    }

    private JSONObject customerOfCard(String card) throws Exception {
        JSONObject customer = card == null ? null : customerByCard(card.trim());
        if (customer == null) {
            throw new ApiError(422, ApiError.NOT_FOUND, "No customer has the card " + card + ".");
        }
        return customer;
    }

    private JSONObject customerById(long id) throws Exception {
        for (JSONObject customer : customers) {
            if (customer.getLong("id") == id) {
                return customer;
            }
        }
        throw new IllegalStateException("No customer " + id);
    }

    private JSONObject voucherByQr(String qrCode) throws Exception {
        for (JSONObject voucher : vouchers) {
            if (voucher.getString("qrCode").equals(qrCode)) {
                return voucher;
            }
        }
        return null;
    }

    private JSONObject template(long id) throws Exception {
        for (JSONObject template : list(program, "voucherTemplates")) {
            if (template.getLong("id") == id) {
                return template;
            }
        }
        throw new ApiError(422, ApiError.NOT_FOUND, "No voucher template " + id + ".");
    }

    private JSONObject item(long id) throws Exception {
        for (JSONObject item : list(program, "items")) {
            if (item.getLong("id") == id && item.optBoolean("enabled", true)) {
                return item;
            }
        }
        throw new ApiError(422, ApiError.NOT_FOUND, "No item " + id + ".");
    }

    /** Enabled events of the type for the customer's tier, from running campaigns and the program. */
    private List<JSONObject> events(String type, JSONObject customer) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> sources = new ArrayList<>();
        Date now = new Date();
        for (JSONObject campaign : list(program, "campaigns")) {
            if (!now.before(parseDate(campaign.getString("activeFrom"))) && !now.after(parseDate(campaign.getString("activeTo")))) {
                sources.add(campaign);
            }
        }
        sources.add(program);
        for (JSONObject source : sources) {
            for (JSONObject event : list(source, "events")) {
                if (event.getString("event").equals(type) && event.optBoolean("enabled", true)
                        && event.getLong("tier") == customer.getLong("tier")) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    private boolean isFirstVisit(JSONObject customer) {
        return customer.optInt("visits") == 0 && !customer.has("referredBy");
    }

    private static double cashbackTotal(JSONObject customer) throws Exception {
        double total = 0;
        JSONArray cashback = customer.optJSONArray("cashback");
        for (int i = 0; cashback != null && i < cashback.length(); i++) {
            total += cashback.getDouble(i);
        }
        return round2(total);
    }

    private JSONObject customerJson(JSONObject customer) throws Exception {
        JSONObject tier = tier(customer.getLong("tier"));
        JSONObject json = new JSONObject();
        json.put("id", customer.getLong("id"));
        for (String key : new String[]{"name", "gender", "country", "city", "state", "address", "zip", "email", "phone"}) {
            json.put(key, str(customer, key));
        }
        json.put("scanCards", customer.getJSONArray("cards"));
        json.put("confirmed", str(customer, "email") != null);
        json.put("level", tier.opt("name"));
        json.put("created", str(customer, "created") == null ? null : format(parseDate(customer.getString("created"))));
        json.put("birthDate", str(customer, "birthDate") == null ? null : format(parseDate(customer.getString("birthDate"))));
        json.put("tier", tierJson(customer.getLong("tier")));
        for (String key : new String[]{"familySize", "annualIncomeIntervalId", "shoppingFrequencyId"}) {
            if (customer.has(key)) {
                json.put(key, customer.getInt(key));
            }
        }
        json.put("points", customer.getLong("points"));
        JSONArray cashback = new JSONArray();
        JSONArray amounts = customer.optJSONArray("cashback");
        for (int i = 0; amounts != null && i < amounts.length(); i++) {
            cashback.put(new JSONObject().put("cashback", amounts.getDouble(i)));
        }
        json.put("cashback", cashback);
        return json;
    }

    /** The customer with their counts and usable vouchers, as the scan and the commit answer it. */
    private JSONObject wrapperJson(JSONObject customer) throws Exception {
        JSONArray usable = new JSONArray();
        for (JSONObject voucher : vouchers) {
            if (voucher.getLong("customer") == customer.getLong("id")
                    && !"USED".equals(voucher.getString("status")) && !"INVALID".equals(voucher.getString("status"))) {
                usable.put(voucherJson(voucher));
            }
        }
        String lastVisit = str(customer, "lastVisit");
        JSONObject json = new JSONObject();
        json.put("vouchers", new JSONObject().put("vouchers", usable));
        json.put("firstVisit", isFirstVisit(customer));
        json.put("newVisit", lastVisit == null || !lastVisit.substring(0, 10).equals(format(new Date()).substring(0, 10)));
        json.put("amount", customer.optDouble("amount", 0));
        json.put("points", customer.getLong("points"));
        json.put("pointsWaitingForApproval", customer.optInt("pointsWaitingForApproval"));
        json.put("visits", customer.optInt("visits"));
        json.put("customer", customerJson(customer));
        return json;
    }

    private JSONObject voucherJson(JSONObject voucher) throws Exception {
        return new JSONObject()
                .put("id", voucher.getLong("id"))
                .put("voucherTemplate", voucherTemplateJson(template(voucher.getLong("template"))))
                .put("qrCode", voucher.getString("qrCode"))
                .put("status", voucher.getString("status"))
                .put("paid", voucher.optBoolean("paid"))
                .put("activeTo", date(program, "activeTo"));
    }

    private static int parseInt(String text, String parameter) throws Exception {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, parameter, "Not a whole number: " + text);
        }
    }

    private static double parseAmount(String text, String parameter) throws Exception {
        double amount;
        try {
            amount = Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            amount = Double.NaN;
        }
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0) {
            throw ApiError.invalidParameters().parameter(ApiError.UNKNOWN, parameter, "The amount must be a positive number.");
        }
        return amount;
    }

    // ==================== Business and program as the app reads them ====================

    private JSONObject businessJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", business.getLong("id"));
        json.put("name", business.opt("name"));
        json.put("category", business.getInt("category"));
        json.put("phone", business.opt("phone"));
        json.put("website", business.opt("website"));
        json.put("currency", business.getString("currency"));
        json.put("overview", business.opt("overview"));
        json.put("description", business.opt("description"));
        json.put("logo", image(1, "logo", LOGO_WIDTHS));
        json.put("shoppingFrequencies", business.optJSONArray("shoppingFrequencies"));
        json.put("annualIncomeIntervals", business.optJSONArray("annualIncomeIntervals"));
        json.put("numUsers", customerCount());
        json.put("maxUsers", business.optInt("maxUsers", -1));
        JSONArray rates = new JSONArray();
        JSONArray seededRates = business.optJSONArray("rates");
        for (int i = 0; seededRates != null && i < seededRates.length(); i++) {
            JSONObject rate = seededRates.getJSONObject(i);
            rates.put(new JSONObject()
                    .put("id", rate.getInt("id"))
                    .put("rate", rate.getDouble("rate"))
                    .put("currency", new JSONObject().put("symbol", rate.getString("currency"))));
        }
        json.put("rates", rates);
        return json;
    }

    private int customerCount() {
        return customers.size();
    }

    JSONObject programJson() throws Exception {
        JSONObject json = campaignJson(program, "BONUS_PROGRAM");
        json.put("image", image(2, "program", IMAGE_WIDTHS));

        JSONArray items = new JSONArray();
        for (JSONObject item : list(program, "items")) {
            items.put(new JSONObject()
                    .put("id", item.getLong("id"))
                    .put("name", item.opt("name"))
                    .put("barcode", item.opt("barcode"))
                    .put("amount", item.getDouble("amount"))
                    .put("points", item.optInt("points"))
                    .put("enabled", item.optBoolean("enabled", true))
                    .put("activeFrom", date(program, "activeFrom"))
                    .put("activeTo", date(program, "activeTo"))
                    .put("image", image(100 + item.getLong("id"), "item_" + item.getLong("id"), IMAGE_WIDTHS))
                    .put("tier", tierJson(item.getLong("tier"))));
        }
        json.put("items", items);

        JSONArray discounts = new JSONArray();
        for (JSONObject discount : list(program, "discounts")) {
            discounts.put(discountJson(discount));
        }
        json.put("discounts", discounts);

        JSONArray rewards = new JSONArray();
        for (JSONObject reward : list(program, "rewards")) {
            JSONObject r = new JSONObject()
                    .put("id", reward.getLong("id"))
                    .put("name", reward.opt("name"))
                    .put("points", reward.getInt("points"))
                    .put("quantityFree", reward.getInt("quantityFree"))
                    .put("given", reward.optInt("given"))
                    .put("enabled", reward.optBoolean("enabled", true))
                    .put("valid", reward.getInt("quantityFree") > 0)
                    .put("programId", program.getLong("id"))
                    .put("businessCurrency", business.getString("currency"))
                    .put("image", image(200 + reward.getLong("id"), "reward_" + reward.getLong("id"), IMAGE_WIDTHS))
                    .put("tier", tierJson(reward.getLong("tier")));
            JSONObject pointsAmount = reward.optJSONObject("pointsAmount");
            if (pointsAmount != null) {
                r.put("points_amount", new JSONObject()
                        .put("points", pointsAmount.getInt("points"))
                        .put("amount", pointsAmount.getDouble("amount")));
            }
            rewards.put(r);
        }
        json.put("rewards", rewards);

        JSONArray templates = new JSONArray();
        for (JSONObject template : list(program, "voucherTemplates")) {
            templates.put(voucherTemplateJson(template));
        }
        json.put("voucherTemplates", templates);

        JSONArray tiers = new JSONArray();
        for (JSONObject tier : list(program, "tiers")) {
            tiers.put(new JSONObject()
                    .put("tier", tierJson(tier.getLong("id")))
                    .put("money", tier.getDouble("money"))
                    .put("points", tier.getInt("points"))
                    .put("activeTo", date(program, "activeTo")));
        }
        json.put("tiers", tiers);

        JSONArray cashbackRules = new JSONArray();
        for (JSONObject rule : list(program, "cashbackRules")) {
            cashbackRules.put(new JSONObject()
                    .put("name", rule.opt("name"))
                    .put("minTransactionAmount", rule.getDouble("minTransactionAmount"))
                    .put("transactionPercentage", rule.getDouble("transactionPercentage"))
                    .put("tier", tierJson(rule.getLong("tier")))
                    .put("activeFrom", date(program, "activeFrom"))
                    .put("activeTo", date(program, "activeTo")));
        }
        json.put("cashbackRules", cashbackRules);

        JSONArray campaigns = new JSONArray();
        for (JSONObject campaign : list(program, "campaigns")) {
            campaigns.put(campaignJson(campaign, "CAMPAIGN"));
        }
        json.put("runningCampaigns", campaigns);
        json.put("cashbacks", new JSONArray());
        json.put("donations", new JSONArray());
        json.put("referralQRCode", new JSONObject().put("referralQRCode", program.opt("referralQRCode")));
        json.put("programRewardType", program.optString("programRewardType", "AMOUNT"));
        json.put("pointsCalculatedAfterDiscount", program.optBoolean("pointsCalculatedAfterDiscount"));
        return json;
    }

    /** The parts a program and a running campaign share; a campaign has no catalogue of its own. */
    private JSONObject campaignJson(JSONObject source, String programType) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", source.getInt("id"));
        json.put("name", source.opt("name"));
        json.put("description", source.opt("description"));
        json.put("enabled", true);
        json.put("businessName", business.opt("name"));
        json.put("currency", business.getString("currency"));
        json.put("programType", programType);
        json.put("created", date(source, "created"));
        json.put("activeFrom", date(source, "activeFrom"));
        json.put("activeTo", date(source, "activeTo"));
        json.put("rewards", new JSONArray());
        json.put("discounts", new JSONArray());
        json.put("voucherTemplates", new JSONArray());
        JSONArray events = new JSONArray();
        for (JSONObject event : list(source, "events")) {
            events.put(new JSONObject()
                    .put("id", event.getLong("id"))
                    .put("enabled", event.optBoolean("enabled", true))
                    .put("event", event.getString("event"))
                    .put("points", event.getInt("points"))
                    .put("receiverPoints", event.optInt("receiverPoints"))
                    .put("programType", programType)
                    .put("activeFrom", date(source, "activeFrom"))
                    .put("activeTo", date(source, "activeTo"))
                    .put("tier", tierJson(event.getLong("tier"))));
        }
        json.put("events", events);
        return json;
    }

    private JSONObject discountJson(JSONObject discount) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", discount.getLong("id"))
                .put("name", discount.opt("name"))
                .put("description", discount.opt("description"))
                .put("enabled", discount.optBoolean("enabled", true))
                .put("valid", true)
                .put("programType", "BONUS_PROGRAM")
                .put("activeFrom", date(program, "activeFrom"))
                .put("activeTo", date(program, "activeTo"))
                .put("programId", program.getLong("id"))
                .put("businessCurrency", business.getString("currency"));
        if (discount.has("tier")) {
            json.put("tier", tierJson(discount.getLong("tier")));
        }
        JSONArray ranges = new JSONArray();
        for (JSONObject range : list(discount, "ranges")) {
            ranges.put(discountRangeJson(discount, range));
        }
        json.put("discountRanges", ranges);
        return json;
    }

    JSONObject discountRangeJson(JSONObject discount, JSONObject range) throws Exception {
        return new JSONObject()
                .put("id", range.getLong("id"))
                .put("leftValue", range.getDouble("leftValue"))
                .put("rightValue", range.getDouble("rightValue"))
                .put("discountPercentage", range.getDouble("discountPercentage"))
                .put("discount", new JSONObject().put("id", discount.getLong("id")).put("name", discount.opt("name")));
    }

    JSONObject voucherTemplateJson(JSONObject template) throws Exception {
        int quantity = template.optInt("quantity");
        int booked = template.optInt("numVouchers");
        return new JSONObject()
                .put("id", template.getLong("id"))
                .put("name", template.opt("name"))
                .put("description", template.opt("description"))
                .put("enabled", template.optBoolean("enabled", true))
                .put("type", template.getString("type"))
                .put("points", template.getInt("points"))
                .put("amount", template.getDouble("amount"))
                .put("quantity", quantity)
                .put("quantityUsed", template.optInt("quantityUsed"))
                .put("quantityFree", quantity - booked)
                .put("numVouchers", booked)
                .put("limitPerUser", template.optInt("limitPerUser"))
                .put("valid", quantity - booked > 0)
                .put("programId", program.getLong("id"))
                .put("programType", "BONUS_PROGRAM")
                .put("businessCurrency", business.getString("currency"))
                .put("activeFrom", date(program, "activeFrom"))
                .put("activeTo", date(program, "activeTo"))
                .put("tier", tierJson(template.getLong("tier")));
    }

    JSONObject tierJson(long tierId) throws Exception {
        JSONObject tier = tier(tierId);
        JSONArray thumbnails = new JSONArray();
        for (int width : TIER_ICON_WIDTHS) {
            thumbnails.put(new JSONObject()
                    .put("resourcePath", "img/tier_" + tierId + "_" + width + ".png")
                    .put("size", width)
                    .put("lastModified", format(startTime)));
        }
        return new JSONObject()
                .put("id", tierId)
                .put("name", tier.opt("name"))
                .put("level", tier.getInt("level"))
                .put("businessId", business.getLong("id"))
                .put("generatedTier", false)
                .put("thumbnails", thumbnails);
    }

    JSONObject tier(long tierId) throws Exception {
        for (JSONObject tier : list(program, "tiers")) {
            if (tier.getLong("id") == tierId) {
                return tier;
            }
        }
        throw new IllegalStateException("No tier " + tierId + " in the data file.");
    }

    /** An image whose thumbnails are the generated pictures under media/img/. */
    private JSONObject image(long id, String name, int[] widths) throws Exception {
        JSONArray thumbnails = new JSONArray();
        for (int width : widths) {
            thumbnails.put(new JSONObject()
                    .put("pathIsValid", true)
                    .put("resourcePath", "img/" + name + "_" + width + ".png")
                    .put("size", width)
                    .put("lastModified", format(startTime)));
        }
        return new JSONObject()
                .put("id", id)
                .put("resourcePath", "img/" + name + "_" + widths[widths.length - 1] + ".png")
                .put("pathIsValid", true)
                .put("uploadTime", format(startTime))
                .put("thumbnails", thumbnails);
    }

    // ==================== Helpers ====================

    static List<JSONObject> list(JSONObject owner, String key) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = owner.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The trimmed text, or null for null and blank text. */
    static String trimmed(String s) {
        return isBlank(s) ? null : s.trim();
    }

    /** A string value, or null when the key is absent or JSON null. */
    static String str(JSONObject owner, String key) {
        return owner.isNull(key) ? null : owner.optString(key);
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** A date of the data file (yyyy-MM-dd or W3C) in the W3C form the app parses. */
    private static String date(JSONObject owner, String key) throws Exception {
        return format(parseDate(owner.getString(key)));
    }

    /** W3C date-time with milliseconds and a numeric zone, e.g. 2024-05-01T10:00:00.000+00:00. */
    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+00:00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Reads W3C date-times (with or without seconds, fraction and zone) and plain dates. */
    static Date parseDate(String text) throws ParseException {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(text.trim(), position);
            if (date != null && position.getIndex() == text.trim().length()) {
                return date;
            }
        }
        throw new ParseException("Not a W3C date: " + text, 0);
    }
}
