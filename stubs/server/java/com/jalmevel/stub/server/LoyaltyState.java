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
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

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

    /** Customers the business has; filled in with the customer part. */
    int customerCount() {
        return 0;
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
