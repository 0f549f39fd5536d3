/*
 * Turns JSON text returned by the server into the app's model objects using the org.json parser.
 * Public string entry points check their input with Is.empty, parse it into a JSONArray or
 * JSONObject, and hand it to overloads that walk the object tree. Nested entities such as tiers,
 * images, discounts and child programs are built by calling the matching resolve method, often
 * recursively. The small get helpers at the end turn absent or JSON-null keys into null or a
 * caller-given default, while direct getX calls on required keys throw JSONException. The class
 * keeps no state besides a log tag, and its protected methods let a subclass replace pieces such
 * as business settings.
 */
package com.jalmevel.android.common.http;

import android.util.Log;

import com.jalmevel.android.common.localization.W3CDateFormat;
import com.jalmevel.android.common.model.CashbackRule;
import com.jalmevel.android.common.model.Gender;
import com.jalmevel.android.common.model.NonStandardWidthThumbnail;
import com.jalmevel.android.common.model.OptionalServer;
import com.jalmevel.android.common.model.PointsRule;
import com.jalmevel.android.common.model.ProgramEvent;
import com.jalmevel.android.common.model.ProgramType;
import com.jalmevel.android.common.model.RewardPaymentType;
import com.jalmevel.android.common.model.SupportedImageWidth;
import com.jalmevel.android.common.model.dto.AnnualIncomeInterval;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.BusinessSettings;
import com.jalmevel.android.common.model.dto.Campaign;
import com.jalmevel.android.common.model.dto.Cashback;
import com.jalmevel.android.common.model.dto.CurrencyRate;
import com.jalmevel.android.common.model.dto.CustomProfileDropDown;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.CustomerWrapper;
import com.jalmevel.android.common.model.dto.Discount;
import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.DonationItem;
import com.jalmevel.android.common.model.dto.JalmevelImage;
import com.jalmevel.android.common.model.dto.JalmevelSettings;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.model.dto.MixedPayment;
import com.jalmevel.android.common.model.dto.NonStandardWidthImage;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.model.dto.ShoppingFrequency;
import com.jalmevel.android.common.model.dto.Thumbnail;
import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.common.model.dto.TierIconThumbnail;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.util.Is;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method reads only its argument and returns newly built model objects, so one instance can
 * serve any number of calls in any order.
 */
public class BaseJalmevelServerApiResponseResolver {

    /**
     * Tag for the verbose Log.v calls that dump the raw reward, discount, voucher template and
     * voucher JSON.
     */
    private static final String LOG_TAG = "BaseJalmevelServerApiResponseResolver";

    /**
     * Parses a top-level JSON array of server descriptors into OptionalServer objects, keeping
     * array order. Empty input throws NullPointerException, and an element without a numeric id
     * throws JSONException. Text in endpoint or mediaContext that is not a URL throws
     * MalformedURLException.
     */
    public List<OptionalServer> resolveOptionalServers(String json) throws JSONException, MalformedURLException {
        if (Is.empty(json)) {
            throw new NullPointerException("No optional servers acquired.");
        }
        List<OptionalServer> list = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject optionalServersJsonObject = array.getJSONObject(i);
            long id = optionalServersJsonObject.getLong("id");
            String endpointPath = getString(optionalServersJsonObject, "endpoint");
            // A missing, null or empty endpoint yields a null URL rather than an exception;
            // mediaContext below follows the same rule.
            URL endpoint = !Is.empty(endpointPath) ? new URL(endpointPath) : null;
            String mediaPath = getString(optionalServersJsonObject, "mediaContext");
            URL mediaContext = !Is.empty(mediaPath) ? new URL(mediaPath) : null;
            String name = getString(optionalServersJsonObject, "name");
            String operatorName = getString(optionalServersJsonObject, "operatorName");

            list.add(new OptionalServer(id, endpoint, mediaContext, name, operatorName));
        }
        return list;
    }

    /**
     * Reads the javaDateFormat pattern from a JSON object. Unlike most entry points there is no
     * empty check, so empty input fails inside the JSONObject constructor with JSONException, and
     * a missing key also throws.
     */
    public String resolveCustomerDateFormat(String json) throws JSONException {
        final JSONObject jsonObject = new JSONObject(json);
        return jsonObject.getString("javaDateFormat");
    }

    /**
     * Builds the global settings object from one JSON object. Every flag and limit except
     * allowEmployeeToGiveCashback is read with a strict getter, so a response missing any of them
     * aborts with JSONException instead of producing partial settings.
     */
    public JalmevelSettings resolveJalmevelSettings(String json) throws JSONException {
        if (Is.empty(json)) {
            throw new NullPointerException("No jalmevel servers acquired.");
        }
        final JSONObject jsonObject = new JSONObject(json);
        final String defaultCountry = getString(jsonObject, "defaultCountry");
        final String defaultLocale = getString(jsonObject, "defaultLocale");
        final String activationType = getString(jsonObject, "activationType");
        final boolean allowUserNoRegistration = jsonObject.getBoolean("allowUserNoRegistration");
        final boolean allowEmptyEmail = jsonObject.getBoolean("allowEmptyEmail");
        final boolean requireEmptyOrCorrectAddress = jsonObject.getBoolean("requireEmptyOrCorrectAddress");
        final boolean requireCustomerCountryAndCity = jsonObject.getBoolean("requireCustomerCountryAndCity");
        final boolean requireCustomerAddress = jsonObject.getBoolean("requireCustomerAddress");
        final boolean requireCustomerGender = jsonObject.getBoolean("requireCustomerGender");
        final boolean requireCustomerBirthdate = jsonObject.getBoolean("requireCustomerBirthdate");
        final boolean requireCustomerPhone = jsonObject.getBoolean("requireCustomerPhone");
        final int minAge = jsonObject.getInt("minAge");
        final int maxAge = jsonObject.getInt("maxAge");
        final int minCardIdLength = jsonObject.getInt("minCardIdLength");
        final int minPasswordLength = jsonObject.getInt("minPasswordLength");
        final int maxPasswordLength = jsonObject.getInt("maxPasswordLength");
        final int minPinLength = jsonObject.getInt("minPinLength");
        final int maxPinLength = jsonObject.getInt("maxPinLength");
        final boolean hasCurrencyRates = jsonObject.getBoolean("hasCurrencyRates");
        final boolean pinRequired = jsonObject.getBoolean("pinRequired");
        final boolean hasSystemTiers = jsonObject.getBoolean("hasSystemTiers");
        // optBoolean makes this flag default to false when the key is missing or not a boolean.
        final boolean allowEmployeeToGiveCashback = jsonObject.optBoolean("allowEmployeeToGiveCashback");
        return new JalmevelSettings(defaultCountry, defaultLocale, activationType, allowUserNoRegistration, allowEmptyEmail, requireEmptyOrCorrectAddress, requireCustomerCountryAndCity,
                requireCustomerAddress, requireCustomerGender, requireCustomerBirthdate, requireCustomerPhone, minAge, maxAge, minCardIdLength, minPasswordLength, maxPasswordLength, minPinLength, maxPinLength, hasCurrencyRates, pinRequired, hasSystemTiers, allowEmployeeToGiveCashback);
    }

    /**
     * Entry point for a single business response: it rejects empty text, then parses the text and
     * delegates to the JSONObject overload.
     */
    public Business resolveBusiness(String json) throws JSONException, ParseException {
        if (Is.empty(json)) {
            throw new NullPointerException("No business acquired.");
        }
        JSONObject jsonObject = new JSONObject(json);
        return resolveBusiness(jsonObject);
    }

    /**
     * Reads one business object and resolves its nested logo, promo image, settings, shopping
     * frequencies, income intervals and currency rates. The frequency and interval lists stay null
     * when their key is missing or JSON null. The rates list is always created and is simply empty
     * when rates is absent.
     */
    public Business resolveBusiness(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.getLong("id");
        final String name = getString(jsonObject, "name");
        // The category is read as an int and widened to long.
        final long category = jsonObject.getInt("category");
        final String phone = getString(jsonObject, "phone");
        final String website = getString(jsonObject, "website");
        final String ccy = getString(jsonObject, "currency");
        // getString returns the JSON text of a nested object, so the non-null test below only
        // means the key exists and is not JSON null. If the value were a plain string,
        // getJSONObject would then throw. The logo can still end up null when
        // resolveNonStandardWidthImage finds no usable path or thumbnail.
        NonStandardWidthImage logo = null;
        // Check if logo path is set
        if (getString(jsonObject, "logo") != null) {
            // Logo path is set, get the logo
            logo = resolveNonStandardWidthImage(jsonObject.getJSONObject("logo"));
        }
        // Uses the same presence test as the logo. resolveImage may still return null when the
        // image has no valid path and no usable thumbnails.
        JalmevelImage promoImage = (getString(jsonObject, "promoImage") != null) ?
                // Promo image path is set, get it
                resolveImage(jsonObject.getJSONObject("promoImage"))
                // Promo image path is not set
                : null;

        // Obtain business settings from jsonObject.settings
        final BusinessSettings settings = resolveBusinessSettings(jsonObject.optJSONObject("settings"));

        // Get shopping frequencies from jsonObject.shoppingFrequencies
        List<ShoppingFrequency> shoppingFrequenciesBusiness = null;
        // isNull is true both for a missing key and for JSON null, so either case leaves the list
        // null rather than empty.
        if (!jsonObject.isNull("shoppingFrequencies")) {
            shoppingFrequenciesBusiness = new ArrayList<>();
            final JSONArray array = jsonObject.getJSONArray("shoppingFrequencies");
            for (int i = 0; i < array.length(); i++) {
                JSONObject frequency = array.getJSONObject(i);
                final int frequencyId = frequency.getInt("id");
                final String key = getString(frequency, "frequencyKey");
                final String value = getString(frequency, "defaultFrequencyName");

                // The locale is fixed to English
                shoppingFrequenciesBusiness.add(new ShoppingFrequency(frequencyId, value, "en"));
            }
        }

        // Get annual income intervals from jsonObject.annualIncomeIntervals
        List<AnnualIncomeInterval> annualIncomeIntervalsBusiness = null;
        if (!jsonObject.isNull("annualIncomeIntervals")) {
            annualIncomeIntervalsBusiness = new ArrayList<>();
            final JSONArray array = jsonObject.getJSONArray("annualIncomeIntervals");
            for (int i = 0; i < array.length(); i++) {
                JSONObject interval = array.getJSONObject(i);
                final int annualIncomeIntervalId = interval.getInt("id");
                // The getInt helper returns -1 when fromIncome or toIncome is missing or null. For
                // example, {"id":3,"fromIncome":50000} becomes an interval with id 3, from 50000
                // and to -1.
                final int fromIncome = getInt(interval, "fromIncome", -1);
                final int toIncome = getInt(interval, "toIncome", -1);

                annualIncomeIntervalsBusiness.add(new AnnualIncomeInterval(annualIncomeIntervalId, fromIncome, toIncome));
            }
        }

        final String overview = getString(jsonObject, "overview");
        final String description = getString(jsonObject, "description");
        // optInt gives -1 for a missing or non-numeric count, which keeps "unknown" apart from a
        // real zero.
        final int activeUsers = jsonObject.optInt("numUsers", -1);
        final int maximumUsers = jsonObject.optInt("maxUsers", -1);

        final List<CurrencyRate> rates = new ArrayList<>();
        // has() is true even when the value is JSON null, and in that case getJSONArray throws.
        // Only a missing key produces an empty rates list.
        if (jsonObject.has("rates")) {
            final JSONArray array = jsonObject.getJSONArray("rates");
            for (int i = 0; i < array.length(); i++) {
                JSONObject rate = array.getJSONObject(i);
                final int currencyRateId = rate.getInt("id");
                final double value = rate.getDouble("rate");
                JSONObject currencyObject = rate.getJSONObject("currency");
                final String toCurrencySymbol = currencyObject.getString("symbol");
                // Each rate pairs the business currency read above, which may be null, with the
                // symbol of the nested currency. For example, business currency "EUR" with
                // {"id":7,"rate":1.1,"currency":{"symbol":"USD"}} gives CurrencyRate(7, 1.1,
                // "EUR", "USD").
                CurrencyRate currencyRate = new CurrencyRate(currencyRateId, value, ccy, toCurrencySymbol);
                rates.add(currencyRate);
            }
        }
        return new Business(
                id,
                name,
                category,
                phone,
                website,
                logo,
                ccy,
                rates,
                settings,
                overview,
                description,
                activeUsers,
                maximumUsers,
                promoImage,
                shoppingFrequenciesBusiness,
                annualIncomeIntervalsBusiness);
    }

    /**
     * Hook for subclasses. This base version ignores its argument, which is null when settings is
     * absent, and always returns a default BusinessSettings.
     */
    protected BusinessSettings resolveBusinessSettings(JSONObject json) {
        return new BusinessSettings();
    }

    /**
     * Parses one program response. An object with no keys, such as "{}", counts as no program and
     * returns null instead of failing on the missing required fields.
     */
    public Program resolveProgram(String json) throws JSONException, ParseException {
        if (Is.empty(json)) {
            throw new NullPointerException("No program acquired.");
        }
        JSONObject jsonObject = new JSONObject(json);
        if(isEmptyJsonObject(jsonObject)){
            return null;
        }
        return resolveProgram(jsonObject);
    }

    /**
     * Reads a JSON array of category ids into a set, so duplicates collapse: [3,5,3] yields {3,5}.
     * Each element must be numeric or getLong throws.
     */
    public Set<Long> resolvePreferredCategories(String json) throws JSONException {
        if (Is.empty(json)) {
            throw new NullPointerException("No preferred categories acquired.");
        }
        Set<Long> preferredCategories = new HashSet<>();
        JSONArray jsonPreferredCategories = new JSONArray(json);
        for (int i = 0; i < jsonPreferredCategories.length(); i++) {
            preferredCategories.add(jsonPreferredCategories.getLong(i));
        }
        return preferredCategories;
    }

    /**
     * Core program parser, reached from resolveProgram(String) and, recursively, for running
     * campaigns and the parent program. rewards, discounts and voucherTemplates are required
     * arrays. Items, donations, campaigns, cashbacks, events, tiers and cashback rules are
     * optional and become empty lists when absent. All dates go through getDate, so one malformed
     * timestamp raises ParseException for the whole program.
     */
    protected Program resolveProgram(JSONObject jsonObject) throws JSONException, ParseException {
        // The id is read with getInt and widened to long.
        final long id = jsonObject.getInt("id");
        final String name = getString(jsonObject, "name");
        final String description = getString(jsonObject, "description");
        final boolean enabled = jsonObject.optBoolean("enabled", true);
        final String businessName = getString(jsonObject, "businessName");
        final ArrayList<Reward> rewards = resolveRewards(jsonObject.getJSONArray("rewards"));
        final ArrayList<Discount> discounts = resolveDiscounts(jsonObject.getJSONArray("discounts"));
        final ArrayList<VoucherTemplate> voucherTemplates = resolveVoucherTemplates(jsonObject.getJSONArray("voucherTemplates"));

        List<MerchantItem> items = new ArrayList<>();
        // isNull covers both a missing key and JSON null, so in either case the empty list created
        // above is kept.
        if (!jsonObject.isNull("items")) {
            items = resolveMerchantItems(jsonObject.getJSONArray("items"));
        }

        List<DonationItem> donationItems = new ArrayList<>();
        if (!jsonObject.isNull("donations")) {
            donationItems = resolveDonationItems(jsonObject.getJSONArray("donations"));
        }

        final ProgramType programType = ProgramType.getByJsonKey(getString(jsonObject, "programType"));
        final String businessCurrency = getString(jsonObject, "currency");
        final Date created = getDate(jsonObject, "created");
        final Date activeFrom = getDate(jsonObject, "activeFrom");
        final Date activeTo = getDate(jsonObject, "activeTo");
        final JalmevelImage image = getString(jsonObject, "image") != null ? resolveImage(jsonObject.getJSONObject("image")) : null;
        // Each running campaign is parsed with this same method, so a campaign can carry its own
        // campaigns, events and parent, and nested data recurses to any depth the server sends.
        JSONArray runningCampaignsJsonArray = jsonObject.optJSONArray("runningCampaigns");
        List<Campaign> runningCampaigns = new ArrayList<>();
        if (runningCampaignsJsonArray != null) {
            for (int i = 0; i < runningCampaignsJsonArray.length(); i++) {
                JSONObject runningCampaignJson = runningCampaignsJsonArray.getJSONObject(i);
                runningCampaigns.add(resolveProgram(runningCampaignJson));
            }
        }

        JSONArray cashbacksJsonArray = jsonObject.optJSONArray("cashbacks");
        ArrayList<Cashback> cashbacks = new ArrayList<>();
        if (cashbacksJsonArray != null) {
            for (int i = 0; i < cashbacksJsonArray.length(); i++) {
                JSONObject cashbackJson = cashbacksJsonArray.getJSONObject(i);
                cashbacks.add(resolveCashback(cashbackJson));
            }
        }

        // resolveEvent returns null for disabled events and those are skipped, so the events list
        // holds only enabled ones.
        JSONArray eventsArray = jsonObject.optJSONArray("events");
        List<ProgramEvent> events = new ArrayList<>();
        if (eventsArray != null) {
            for (int i = 0; i < eventsArray.length(); i++) {
                JSONObject eventJson = eventsArray.getJSONObject(i);
                ProgramEvent event = resolveEvent(eventJson);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        Program parent = null;
        // Uses the same getString presence test as the business logo. The nested program object is
        // resolved recursively and becomes the parent.
        if (getString(jsonObject, "program") != null) {
            parent = resolveProgram(jsonObject.getJSONObject("program"));
        }

        // The code sits one level down, at referralQRCode.referralQRCode. If the outer value is
        // missing or not an object, the code stays null.
        JSONObject qrCodeJson = jsonObject.optJSONObject("referralQRCode");
        String referralQRCode = null;
        if (qrCodeJson != null) {
            referralQRCode = getString(qrCodeJson, "referralQRCode");
        }

        List<Tier> tiers = new ArrayList<>();
        List<PointsRule> pointsRules = new ArrayList<>();
        // Each tiers entry is a points rule that wraps a tier, so tiers and pointsRules grow
        // together and share indexes.
        if (!jsonObject.isNull("tiers")) {
            final JSONArray array = jsonObject.getJSONArray("tiers");
            for (int i = 0; i < array.length(); i++) {
                JSONObject pointRule = array.getJSONObject(i);
                Tier tier = resolveTier(pointRule.getJSONObject("tier"));
                tiers.add(tier);
                final double moneyValue = pointRule.getDouble("money");
                final int points = pointRule.getInt("points");
                final Date activeToInPointsRule = getDate(pointRule, "activeTo");
                // A rule without its own activeTo inherits the program's activeTo. If both are
                // absent, the rule's end date is null.
                final Date activeToForPointsRule = activeToInPointsRule == null ? activeTo : activeToInPointsRule;
                pointsRules.add(new PointsRule(moneyValue, points, tier, activeToForPointsRule));
                // The tier gets a separate two-argument PointsRule that carries only money and
                // points. This is a different object from the full rule added to pointsRules.
                tier.setPointsRule(new PointsRule(moneyValue, points));
            }
        }

        List<CashbackRule> cashbackRules = new ArrayList<>();
        if(!jsonObject.isNull("cashbackRules")){
            final JSONArray array = jsonObject.getJSONArray("cashbackRules");
            for (int i = 0; i < array.length(); i++) {
                JSONObject cashbackRule = array.getJSONObject(i);
                cashbackRules.add(resolveCashbackRule(cashbackRule));
            }
        }

        // Get reward payment type
        final RewardPaymentType rewardPaymentType = RewardPaymentType.get(getString(jsonObject, "programRewardType"));

        // optBoolean defaults to false when the key is missing.
        final boolean pointsCalculatedAfterDiscount = jsonObject.optBoolean("pointsCalculatedAfterDiscount");

        return new Program(
                id,
                name,
                description,
                enabled,
                businessName,
                rewards,
                discounts,
                voucherTemplates,
                items,
                donationItems,
                pointsRules,
                programType,
                businessCurrency,
                created,
                activeFrom,
                activeTo,
                runningCampaigns,
                cashbacks,
                image,
                parent,
                events,
                referralQRCode,
                cashbackRules,
                tiers,
                rewardPaymentType,
                pointsCalculatedAfterDiscount);
    }

    /**
     * Resolves each array element in order, logging its raw JSON at verbose level first. An error
     * in any element aborts the whole list.
     */
    protected ArrayList<Reward> resolveRewards(JSONArray array) throws JSONException, ParseException {
        ArrayList<Reward> rewards = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject jsonObject = array.getJSONObject(i);
            Log.v(LOG_TAG, "Reward json: " + jsonObject);
            rewards.add(resolveReward(jsonObject));
        }
        return rewards;
    }

    /**
     * Builds one reward from required fields (id, points, quantityFree) and optional ones with
     * defaults. enabled and valid default to true; given, programId, customerPointsInBusiness and
     * numNewBarcodes default to 0; the wish-list flag defaults to false.
     */
    protected Reward resolveReward(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.getLong("id");
        final String name = getString(jsonObject, "name");
        final int points = jsonObject.getInt("points");
        final int quantityFree = jsonObject.getInt("quantityFree");
        final boolean enabled = jsonObject.optBoolean("enabled", true);
        final int given = jsonObject.optInt("given");
        final boolean valid = jsonObject.optBoolean("valid", true);
        final Date activeFrom = getDate(jsonObject, "activeFrom");
        final Date activeTo = getDate(jsonObject, "activeTo");
        final long programId = jsonObject.optLong("programId");
        // The image lookup prefers reward.image when a nested reward object exists and falls back
        // to the top-level image. With neither, the image is null.
        final JSONObject rewardJsonObject = jsonObject.optJSONObject("reward");
        JSONObject imageJsonObject = null;
        if (rewardJsonObject != null) {
            imageJsonObject = rewardJsonObject.optJSONObject("image");
        }
        if (imageJsonObject == null) {
            imageJsonObject = jsonObject.optJSONObject("image");
        }
        final JalmevelImage image = imageJsonObject == null ? null : resolveImage(imageJsonObject);
        final boolean isWishListItem = jsonObject.optBoolean("isIncludedInWishlist", false);
        final String businessCurrency = getString(jsonObject, "businessCurrency");
        final int customerPointsInBusiness = jsonObject.optInt("customerPointsInBusiness");
        // The tier is resolved only when the key is present and not JSON null; otherwise it is
        // null.
        final Tier tier = !jsonObject.isNull("tier") ? resolveTier(jsonObject.getJSONObject("tier")) : null;

        MixedPayment mixedPayment = null;
        // A mixed payment exists only when points_amount is a non-null object. That object then
        // needs both points and amount, or getInt/getDouble throws.
        if (jsonObject.has("points_amount") && !jsonObject.isNull("points_amount")) {
            JSONObject mixedPaymentJson = jsonObject.getJSONObject("points_amount");
            final int mixedPaymentPoints = mixedPaymentJson.getInt("points");
            final double mixedPaymentAmount = mixedPaymentJson.getDouble("amount");
            mixedPayment = new MixedPayment(mixedPaymentPoints,mixedPaymentAmount);
        };

        final int numNewBarcodes = jsonObject.optInt("numNewBarcodes");

        return new Reward(id, name, points, quantityFree, enabled, given, valid, activeFrom, activeTo, image, mixedPayment, isWishListItem, businessCurrency, customerPointsInBusiness, programId, tier, numNewBarcodes);
    }

    /**
     * Parses every element with resolveDiscount(JSONObject), keeping order.
     */
    protected ArrayList<Discount> resolveDiscounts(JSONArray array) throws JSONException, ParseException {
        ArrayList<Discount> discounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            discounts.add(resolveDiscount(array.getJSONObject(i)));
        }
        return discounts;
    }

    /**
     * String entry for one discount. It is also used for the nested overriddenDiscount, which
     * reaches it as JSON text.
     */
    public Discount resolveDiscount(String json) throws JSONException, ParseException {
        if (Is.empty(json)) {
            throw new NullPointerException("No discount acquired.");
        }
        JSONObject jsonObject = new JSONObject(json);
        return resolveDiscount(jsonObject);
    }

    /**
     * Builds one discount together with its ranges and an optional overriding discount.
     * discountRanges is required, so a discount without that array throws JSONException.
     */
    public Discount resolveDiscount(JSONObject jsonObject) throws JSONException, ParseException {
        Log.v(LOG_TAG, "discount: " + jsonObject);

        final long id = jsonObject.getLong("id");
        final String name = getString(jsonObject, "name");
        final String description = getString(jsonObject, "description");
        final boolean enabled = jsonObject.optBoolean("enabled", true);
        final boolean valid = jsonObject.optBoolean("valid", true);
        final ProgramType programType = ProgramType.getByJsonKey(getString(jsonObject, "programType"));
        final Date activeFrom = getDate(jsonObject, "activeFrom");
        final Date activeTo = getDate(jsonObject, "activeTo");
        final long programId = jsonObject.optLong("programId");
        boolean isWishListItem = jsonObject.optBoolean("isIncludedInWishlist", false);
        final String businessCurrency = getString(jsonObject, "businessCurrency");
        final Tier tier = !jsonObject.isNull("tier") ? resolveTier(jsonObject.getJSONObject("tier")) : null;

        // getString returns a nested object's JSON text, which is reparsed through the String
        // overload. The override is therefore resolved recursively under the same rules, including
        // any override of its own.
        String overriddenDiscountJsonString = getString(jsonObject, "overriddenDiscount");
        Discount overriddenDiscount = null;
        if (!Is.empty(overriddenDiscountJsonString)) {
            overriddenDiscount = resolveDiscount(overriddenDiscountJsonString);
        }

        final List<DiscountRange> discountRanges = new ArrayList<>();
        JSONArray discountRangesJsonArray = jsonObject.getJSONArray("discountRanges");
        for (int i = 0; i < discountRangesJsonArray.length(); i++) {
            discountRanges.add(resolveDiscountRange(discountRangesJsonArray.getJSONObject(i)));
        }

        return new Discount(id, name, description, enabled, valid, programType, activeFrom, activeTo, overriddenDiscount, discountRanges, isWishListItem, businessCurrency, programId, tier);
    }

    /**
     * Reads one range with its bounds and percentage. The owning discount id comes either from an
     * embedded discount object, which also supplies a name, or from a bare discountId.
     */
    public DiscountRange resolveDiscountRange(JSONObject jsonObject) throws JSONException {
        final long id = jsonObject.getLong("id");
        final double leftValue = jsonObject.getDouble("leftValue");
        final double rightValue = jsonObject.getDouble("rightValue");
        final double percentage = jsonObject.getDouble("discountPercentage");
        long discountId;
        String discountName = null;
        // The discount is embedded as an object
        if (jsonObject.has("discount")) {
            JSONObject discount = jsonObject.getJSONObject("discount");
            discountId = discount.getLong("id");
            discountName = getString(discount,"name");
        } else {
            // Only the discount id is given
            discountId = jsonObject.optLong("discountId", 0);
        }
        return new DiscountRange(id, discountId, discountName, leftValue, rightValue, percentage);
    }

    /**
     * Parses each element with resolveVoucherTemplate(JSONObject), keeping order.
     */
    public ArrayList<VoucherTemplate> resolveVoucherTemplates(JSONArray array) throws JSONException, ParseException {
        ArrayList<VoucherTemplate> voucherTemplates = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            voucherTemplates.add(resolveVoucherTemplate(array.getJSONObject(i)));
        }
        return voucherTemplates;
    }

    /**
     * String entry for one template; empty text is rejected with NullPointerException.
     */
    public VoucherTemplate resolveVoucherTemplate(String json) throws JSONException, ParseException {
        if (Is.empty(json)) {
            throw new NullPointerException("No voucher template acquired.");
        }
        JSONObject jsonObject = new JSONObject(json);
        return resolveVoucherTemplate(jsonObject);
    }

    /**
     * Builds one template. id, points, amount and quantityFree are required; the other fields
     * default through opt getters or getString.
     */
    public VoucherTemplate resolveVoucherTemplate(JSONObject jsonObject) throws JSONException, ParseException {
        Log.v(LOG_TAG, "resolveVoucherTemplate: " + jsonObject);
        final long id = jsonObject.getLong("id");
        final String name = getString(jsonObject, "name");
        final String description = getString(jsonObject, "description");
        final boolean enabled = jsonObject.optBoolean("enabled", true);
        final int points = jsonObject.getInt("points");
        final int qrX = jsonObject.optInt("qrX");
        final int qrY = jsonObject.optInt("qrY");
        final long programId = jsonObject.optLong("programId");
        final double amount = jsonObject.getDouble("amount");
        final int quantity = jsonObject.optInt("quantity");
        final int quantityUsed = jsonObject.optInt("quantityUsed");
        final int quantityFree = jsonObject.getInt("quantityFree");
        final int numVouchers = jsonObject.optInt("numVouchers", 0);
        final ProgramType programType = ProgramType.getByJsonKey(getString(jsonObject, "programType"));
        final int limitPerUser = jsonObject.optInt("limitPerUser");
        final boolean valid = jsonObject.optBoolean("valid", true);
        final VoucherTemplate.Type typeFromTypeKey = VoucherTemplate.Type.getByJsonKey(getString(jsonObject, "type"));
        // The type is looked up under "type" first, and under "voucherType" only when that lookup
        // yields null. A response that has only voucherType therefore still resolves from that
        // value.
        final VoucherTemplate.Type type = (typeFromTypeKey == null) ? VoucherTemplate.Type.getByJsonKey(getString(jsonObject, "voucherType")) : typeFromTypeKey;
        final Date activeFrom = getDate(jsonObject, "activeFrom");
        final Date activeTo = getDate(jsonObject, "activeTo");
        final boolean isItemInWishList = jsonObject.optBoolean("isIncludedInWishlist", false);
        final String businessCurrency = getString(jsonObject, "businessCurrency");
        final int customerPointsInBusiness = jsonObject.optInt("customerPointsInBusiness");
        final JSONObject imageJsonObject = jsonObject.optJSONObject("image");
        // optJSONObject gives null for a missing or non-object image, and then resolveImage is
        // skipped.
        final JalmevelImage image = imageJsonObject == null ? null : resolveImage(imageJsonObject);
        final Tier tier = !jsonObject.isNull("tier") ? resolveTier(jsonObject.getJSONObject("tier")) : null;

        return new VoucherTemplate(id, name, description, enabled, points, qrX, qrY, programId, amount, quantity, quantityUsed, quantityFree, numVouchers, 0, programType, image, valid, type, activeFrom, activeTo, isItemInWishList, businessCurrency, customerPointsInBusiness, tier, limitPerUser);
    }

    /**
     * Parses each merchant item in order with resolveMerchantItem.
     */
    protected List<MerchantItem> resolveMerchantItems(JSONArray array) throws JSONException, ParseException {
        List<MerchantItem> merchantItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject merchantItem = array.getJSONObject(i);
            merchantItems.add(resolveMerchantItem(merchantItem));
        }
        return merchantItems;
    }

    /**
     * Builds one merchant item. The image uses the same nested-then-top-level lookup as rewards,
     * here through product.image.
     */
    protected MerchantItem resolveMerchantItem(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.getLong("id");
        final String name = getString(jsonObject, "name");
        final String barcode = getString(jsonObject, "barcode");
        // The helper returns 0, widened to 0.0, when amount is missing or null; points below gets
        // 0 the same way.
        final double amount = getDouble(jsonObject, "amount", 0);
        final int points = getInt(jsonObject, "points", 0);
        final boolean enabled = jsonObject.optBoolean("enabled", true);
        final Date activeFrom = getDate(jsonObject, "activeFrom");
        final Date activeTo = getDate(jsonObject, "activeTo");
        final JSONObject productJsonObject = jsonObject.optJSONObject("product");
        JSONObject imageJsonObject = null;
        if (productJsonObject != null) {
            imageJsonObject = productJsonObject.optJSONObject("image");
        }
        if (imageJsonObject == null) {
            imageJsonObject = jsonObject.optJSONObject("image");
        }
        final JalmevelImage image = imageJsonObject == null ? null : resolveImage(imageJsonObject);
        final Tier tier = !jsonObject.isNull("tier") ? resolveTier(jsonObject.getJSONObject("tier")) : null;
        return new MerchantItem(id, name, barcode, amount, points, activeFrom, activeTo, tier, image, enabled);
    }

    /**
     * Builds a cashback rule. minTransactionAmount, transactionPercentage and tier are all
     * required, so a rule without a tier throws JSONException.
     */
    protected CashbackRule resolveCashbackRule(JSONObject jsonObject) throws JSONException, ParseException {
        final String name = getString(jsonObject, "name");
        final double amount = jsonObject.getDouble("minTransactionAmount");
        final double percentage = jsonObject.getDouble("transactionPercentage");
        final Tier tier = resolveTier(jsonObject.getJSONObject("tier"));
        final Date activeFrom = getDate(jsonObject, "activeFrom");
        final Date activeTo = getDate(jsonObject, "activeTo");
        return new CashbackRule(name, amount, percentage, tier, activeFrom, activeTo);
    }

    /**
     * Builds a cashback from a required id and amount plus an optional name and activeTo.
     */
    protected Cashback resolveCashback(JSONObject jsonObject) throws JSONException, ParseException {
        long id = jsonObject.getLong("id");
        String name = getString(jsonObject, "name");
        final double amount = jsonObject.getDouble("amount");
        final Date activeTo = getDate(jsonObject, "activeTo");
        return new Cashback(id, name, amount, activeTo);
    }

    /**
     * Entry point for a donation list response: it rejects empty text, parses an array and
     * delegates.
     */
    public List<DonationItem> resolveDonationItems(String json) throws JSONException, ParseException {
        if (Is.empty(json)) {
            throw new NullPointerException("No donation items acquired.");
        }
        JSONArray jsonArray = new JSONArray(json);
        return resolveDonationItems(jsonArray);
    }

    /**
     * Resolves each donation element in order; an error in any element aborts the list.
     */
    protected List<DonationItem> resolveDonationItems(JSONArray array) throws JSONException, ParseException {
        List<DonationItem> donationItems = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject donationItem = array.getJSONObject(i);
            donationItems.add(resolveDonationItem(donationItem));
        }
        return donationItems;
    }

    /**
     * Builds one donation. images becomes an empty list and facebookShareImage becomes null when
     * their keys are missing or null. resolveImages keeps whatever resolveImage returns, so the
     * list can hold null entries.
     */
    protected DonationItem resolveDonationItem(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.getLong("id");
        final String name = getString(jsonObject, "name");
        final String title = getString(jsonObject, "title");
        final String description = getString(jsonObject, "description");
        final int points = jsonObject.getInt("points");
        final List<JalmevelImage> images = jsonObject.isNull("images") ? new ArrayList<JalmevelImage>() : resolveImages(jsonObject.getJSONArray("images"));
        final JalmevelImage facebookShareImage = jsonObject.isNull("facebookShareImage") ? null : resolveImage(jsonObject.getJSONObject("facebookShareImage"));

        final String donationConfirmation = getString(jsonObject, "donationConfirmation");
        final String thankYouTitle = getString(jsonObject, "thankYouTitle");
        final String thankYouMessage = getString(jsonObject, "thankYouMessage");

        final String facebookShareTitle = getString(jsonObject, "facebookShareTitle");
        final String facebookShareDescription = getString(jsonObject, "facebookShareDescription");
        final String facebookShareUrl = getString(jsonObject, "facebookShareUrl");

        return new DonationItem(id,name,title,description,points,images,donationConfirmation,thankYouTitle,thankYouMessage,facebookShareImage, facebookShareTitle, facebookShareDescription, facebookShareUrl);
    }

    /**
     * Reads enabled first and returns null for a disabled event before touching any other field,
     * so a disabled event with incomplete data never throws. The enabled key itself is required.
     */
    protected ProgramEvent resolveEvent(JSONObject jsonObject) throws JSONException, ParseException {
        final boolean enabled = jsonObject.getBoolean("enabled");
        if (!enabled) {
            return null;
        }
        final long id = jsonObject.getLong("id");
        final int points = jsonObject.getInt("points");
        final int receiverPoints = jsonObject.optInt("receiverPoints", 0);
        final ProgramEvent.Type type = ProgramEvent.Type.getByJsonKey(getString(jsonObject, "event"));
        final ProgramType programType = ProgramType.getByJsonKey(getString(jsonObject, "programType"));
        final Date activeFrom = getDate(jsonObject, "activeFrom");
        final Date activeTo = getDate(jsonObject, "activeTo");
        final Tier tier = !jsonObject.isNull("tier") ? resolveTier(jsonObject.getJSONObject("tier")) : null;
        return new ProgramEvent(id, points, receiverPoints, type, programType, activeFrom, activeTo, tier);
    }

    /**
     * Builds a full customer profile, mostly from optional fields. Defaults: id is -1; the
     * confirmed, blocked and social/push flags are false; children and balance are 0; familySize,
     * annualIncomeIntervalId and shoppingFrequencyId are -1 when missing or null.
     */
    public CustomerDetails resolveCustomerDetails(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.optLong("id", -1);
        final String name = getString(jsonObject, "name");
        final Gender gender = Gender.getByString(getString(jsonObject, "gender"));
        String[] scanCodes = null;
        // has() is true for a JSON null value, and getJSONArray then throws. Only a missing key
        // leaves scanCodes null.
        if (jsonObject.has("scanCards")) {
            JSONArray scanCodesJsonArray = jsonObject.getJSONArray("scanCards");
            scanCodes = new String[scanCodesJsonArray.length()];
            for (int i = 0; i < scanCodesJsonArray.length(); i++) {
                // toString turns numeric card codes into text, so 123 becomes "123".
                scanCodes[i] = scanCodesJsonArray.get(i).toString();
            }
        }
        final boolean confirmed = jsonObject.optBoolean("confirmed", false);
        final String country = getString(jsonObject, "country");
        final String city = getString(jsonObject, "city");
        final String district = getString(jsonObject, "district");
        final String state = getString(jsonObject, "state");
        final String address = getString(jsonObject, "address");
        final String zip = getString(jsonObject, "zip");
        final int children = jsonObject.optInt("children", 0);
        final String email = getString(jsonObject, "email");
        final String phone = getString(jsonObject, "phone");
        final String level = getString(jsonObject, "level");
        final boolean blocked = jsonObject.optBoolean("blocked", false);
        final boolean facebook = jsonObject.optBoolean("hasFacebook", false);
        final boolean google = jsonObject.optBoolean("hasGoogle", false);
        final boolean push = jsonObject.optBoolean("hasPush", false);
        final String pin = getString(jsonObject, "pin");
        final Date created = getDate(jsonObject, "created");
        final Date birthDate = getDate(jsonObject, "birthDate");
        final Tier tier = !jsonObject.isNull("tier") ? resolveTier(jsonObject.getJSONObject("tier")) : null;
        // The -1 default is boxed into an Integer, so these three values are never null.
        final Integer familySize = getInt(jsonObject, "familySize",-1);
        final Integer annualIncomeIntervalId = getInt(jsonObject,"annualIncomeIntervalId", -1);
        final Integer shoppingFrequencyId = getInt(jsonObject,"shoppingFrequencyId", -1);

        final Map<Integer, Integer> customProfileFieldChoiceIdsAndValues = new HashMap<>();
        if(!jsonObject.isNull("customFieldValues")){
            JSONArray customFieldValuesJson = jsonObject.optJSONArray("customFieldValues");
            // Maps each custom field's id to its chosen value. If the same field id appears twice,
            // the later entry replaces the earlier one.
            for(int i = 0 ; i < customFieldValuesJson.length(); i++){
                JSONObject customFieldValuesObject = customFieldValuesJson.getJSONObject(i);
                int customFieldId = customFieldValuesObject.getJSONObject("field").getInt("id");
                int value = customFieldValuesObject.getInt("value");
                customProfileFieldChoiceIdsAndValues.put(customFieldId,value);
            }
        }
        int balance = 0;
        if (!jsonObject.isNull("points")) {
            balance = jsonObject.getInt("points");
        }
        return new CustomerDetails(id, name, gender, scanCodes,confirmed, country, city, district, state, address, zip, children, email, phone, level, blocked,  facebook, google, push, pin, created, birthDate, familySize, annualIncomeIntervalId, shoppingFrequencyId, tier, customProfileFieldChoiceIdsAndValues, balance);
    }

    /**
     * Parses the text straight into a JSONObject without an empty check, so empty input fails with
     * JSONException.
     */
    public CustomerDetails resolveCustomerDetails(String json) throws JSONException, ParseException {
        return resolveCustomerDetails(new JSONObject(json));
    }

    /**
     * Parses custom profile drop-down definitions. Each field requires id, mandatory and a choices
     * array, and each choice requires a numeric id; an error anywhere aborts the whole list.
     */
    public List<CustomProfileDropDown> resolveCustomProfileFields(String json) throws JSONException {
        if (Is.empty(json)) {
            throw new NullPointerException("No custom profile fields acquired.");
        }
        final List<CustomProfileDropDown> list = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonCustomProfileFieldsObject = array.getJSONObject(i);
            final long id = jsonCustomProfileFieldsObject.getLong("id");
            final String name = getString(jsonCustomProfileFieldsObject, "name");
            final boolean required = jsonCustomProfileFieldsObject.getBoolean("mandatory");
            final List<CustomProfileDropDown.Choice> choices = new ArrayList<>();
            final JSONArray choicesJsonArray = jsonCustomProfileFieldsObject.getJSONArray("choices");
            for (int y = 0; y < choicesJsonArray.length(); y++) {
                JSONObject choiceJsonObject = choicesJsonArray.getJSONObject(y);
                final int choiceId = choiceJsonObject.getInt("id");
                final String choiceName = getString(choiceJsonObject, "name");
                final CustomProfileDropDown.Choice choice = new CustomProfileDropDown.Choice(choiceId, choiceName);
                choices.add(choice);
            }
            CustomProfileDropDown customProfileDropDown = new CustomProfileDropDown(id, name, choices, required);
            list.add(customProfileDropDown);
        }
        return list;
    }

    /**
     * Returns a minimal customer holding only id and name, or null when the id is not positive or
     * the name is missing or empty. For example, {"id":0,"name":"a"} gives null.
     */
    public CustomerDetails resolveFriend(String json) throws JSONException {
        if (Is.empty(json)) {
            throw new NullPointerException("No friend details acquired.");
        }
        JSONObject jsonObject = new JSONObject(json);
        final long id = jsonObject.getInt("id");
        final String name = getString(jsonObject, "name");
        return id > 0 && !Is.empty(name) ? new CustomerDetails(id, name) : null;
    }

    /**
     * Unwraps a response whose details object is required and fully parsed; accessToken and
     * welcomeMessage may be null.
     */
    public CustomerWrapper resolveCustomer(String json) throws JSONException, ParseException {
        if (Is.empty(json)) {
            throw new NullPointerException("No customer details acquired.");
        }
        JSONObject wrapperJsonObject = new JSONObject(json);
        final CustomerDetails details = resolveCustomerDetails(wrapperJsonObject.getJSONObject("details"));
        final String accessToken = getString(wrapperJsonObject, "accessToken");
        final String welcomeMessage = getString(wrapperJsonObject, "welcomeMessage");
        return new CustomerWrapper(details, accessToken, welcomeMessage);
    }


    /**
     * Builds a tier. level and generatedTier are required, while id and businessId default to 0
     * through optLong.
     */
    protected Tier resolveTier(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.optLong("id");
        final String name = getString(jsonObject, "name");
        final int level = jsonObject.getInt("level");
        final long businessId = jsonObject.optLong("businessId");
        final boolean generatedTier  = jsonObject.getBoolean("generatedTier");

        List<TierIconThumbnail> thumbnails = new ArrayList<>();
        if (!jsonObject.isNull("thumbnails")) {
            final JSONArray array = jsonObject.getJSONArray("thumbnails");
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject thumbnailJsonObject = array.getJSONObject(i);
                final String resourcePath = getString(thumbnailJsonObject, "resourcePath");
                final int dimension = thumbnailJsonObject.getInt("size");
                final Date lastModified = getDate(thumbnailJsonObject, "lastModified");
                // A thumbnail whose pixel size IconSize.getByPixels does not recognise is dropped
                // instead of failing the tier.
                TierIconThumbnail.IconSize size = TierIconThumbnail.IconSize.getByPixels(dimension);
                if (size != null) {
                    // Each icon thumbnail is built with the tier's own id.
                    thumbnails.add(new TierIconThumbnail(id, resourcePath, size, lastModified));
                }
            }
        }
        return new Tier(id, name, level, businessId, generatedTier, thumbnails);
    }

    /**
     * Reads the vouchers array from a wrapper object. A missing or non-array value gives an empty
     * list.
     */
    protected List<Voucher> resolveVouchers(JSONObject jsonObject) throws JSONException, ParseException {
        List<Voucher> list = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray("vouchers");
        if(array != null){
            for (int i = 0 ; i < array.length(); i++) {
                list.add(resolveVoucher(array.getJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Builds one voucher. id and paid are required, and the nested voucherTemplate is resolved
     * only when it is an object.
     */
    public Voucher resolveVoucher(JSONObject jsonObject) throws JSONException, ParseException {
        if (jsonObject == null) {
            throw new NullPointerException("No voucher acquired.");
        }
        long id = jsonObject.getLong("id");
        JSONObject voucherTemplateJsonObject = jsonObject.optJSONObject("voucherTemplate");
        VoucherTemplate voucherTemplate = voucherTemplateJsonObject != null ? resolveVoucherTemplate(voucherTemplateJsonObject) : null;
        String qrCode = getString(jsonObject, "qrCode");
        String status = getString(jsonObject, "status");
        boolean paid = jsonObject.getBoolean("paid");
        Date activeTo = getDate(jsonObject, "activeTo");
        Log.v(LOG_TAG, "Voucher: " + jsonObject);
        return new Voucher(id, voucherTemplate, qrCode, status, paid, activeTo);
    }

    /**
     * Resolves each image in order. resolveImage can return null, and such results are added
     * unchanged.
     */
    protected List<JalmevelImage> resolveImages(JSONArray array) throws JSONException, ParseException {
        List<JalmevelImage> images = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            images.add(resolveImage(array.getJSONObject(i)));
        }
        return images;
    }

    /**
     * Builds one image from its required id, pathIsValid flag and thumbnails array.
     * resolveThumbnails drops thumbnails with an invalid path or unsupported width.
     */
    protected JalmevelImage resolveImage(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.getLong("id");
        final String resourcePath = getString(jsonObject, "resourcePath");
        final boolean pathIsValid = jsonObject.getBoolean("pathIsValid");
        final Date lastModified = getDate(jsonObject, "uploadTime");
        List<Thumbnail> thumbnails = resolveThumbnails(jsonObject.getJSONArray("thumbnails"));
        // The image becomes null only when no thumbnail survived and its own path is invalid. For
        // example, pathIsValid false with only unsupported sizes yields null, while pathIsValid
        // true with no thumbnails is kept.
        return Is.empty(thumbnails) && !pathIsValid ? null : new JalmevelImage(id, resourcePath, pathIsValid, thumbnails, lastModified);
    }

    /**
     * Same shape and null rule as resolveImage, but thumbnails keep their raw pixel size instead
     * of being mapped to a supported width.
     */
    protected NonStandardWidthImage resolveNonStandardWidthImage(JSONObject jsonObject) throws JSONException, ParseException {
        final long id = jsonObject.getLong("id");
        final String resourcePath = getString(jsonObject, "resourcePath");
        final boolean pathIsValid = jsonObject.getBoolean("pathIsValid");
        final Date lastModified = getDate(jsonObject, "uploadTime");
        List<NonStandardWidthThumbnail> thumbnails = resolveNonStandardWidthThumbnails(jsonObject.getJSONArray("thumbnails"));
        return Is.empty(thumbnails) && !pathIsValid ? null : new NonStandardWidthImage(id, resourcePath, pathIsValid, thumbnails, lastModified);
    }

    /**
     * Keeps only thumbnails whose own path is valid, in array order.
     */
    protected List<NonStandardWidthThumbnail> resolveNonStandardWidthThumbnails(JSONArray array) throws JSONException, ParseException {
        List<NonStandardWidthThumbnail> thumbnails = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            NonStandardWidthThumbnail thumbnail = resolveNonStandardWidthThumbnail(array.getJSONObject(i));
            if (thumbnail != null) {
                thumbnails.add(thumbnail);
            }
        }
        return thumbnails;
    }

    /**
     * Returns null when pathIsValid is false. size and pathIsValid are read before that check, so
     * both are required even for thumbnails that are then dropped.
     */
    private NonStandardWidthThumbnail resolveNonStandardWidthThumbnail(JSONObject jsonObject) throws JSONException, ParseException {
        final boolean pathIsValid = jsonObject.getBoolean("pathIsValid");
        final String resourcePath = getString(jsonObject, "resourcePath");
        final int dimension = jsonObject.getInt("size");
        final Date lastModified = getDate(jsonObject, "lastModified");

        return pathIsValid ? new NonStandardWidthThumbnail(resourcePath, lastModified, dimension) : null;
    }

    /**
     * Collects the thumbnails that resolveThumbnail accepts and skips its null results.
     */
    protected List<Thumbnail> resolveThumbnails(JSONArray array) throws JSONException, ParseException {
        List<Thumbnail> thumbnails = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Thumbnail thumbnail = resolveThumbnail(array.getJSONObject(i));
            if (thumbnail != null) {
                thumbnails.add(thumbnail);
            }
        }
        return thumbnails;
    }

    /**
     * Accepts a thumbnail only when its path is valid and SupportedImageWidth.getByPixels
     * recognises its size; otherwise it returns null.
     */
    protected Thumbnail resolveThumbnail(JSONObject jsonObject) throws JSONException, ParseException {
        final boolean pathIsValid = jsonObject.getBoolean("pathIsValid");
        final String resourcePath = getString(jsonObject, "resourcePath");
        final int dimension = jsonObject.getInt("size");
        final Date lastModified = getDate(jsonObject, "lastModified");
        SupportedImageWidth width = SupportedImageWidth.getByPixels(dimension);
        return width == null || !pathIsValid ? null : new Thumbnail(resourcePath, width, lastModified);
    }

    /**
     * Missing, null or empty values give null. Any other text is parsed by a new W3CDateFormat,
     * and text it cannot parse raises ParseException.
     */
    protected Date getDate(JSONObject jsonObject, String key) throws JSONException, ParseException {
        String timeStampInString = getString(jsonObject, key);
        return Is.empty(timeStampInString) ? null : new W3CDateFormat().parse(timeStampInString);
    }

    /**
     * isNull covers both a missing key and JSON null, so either returns null. Any other value
     * comes back as its string form, so numbers and nested objects are also returned as text.
     */
    protected String getString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.has(key) && !jsonObject.isNull(key) ? jsonObject.getString(key) : null;
    }

    /**
     * The default is returned when the key is missing or JSON null. A present but non-numeric
     * value still throws JSONException.
     */
    protected int getInt(JSONObject jsonObject, String key, int defValue) throws JSONException {
        return !jsonObject.isNull(key) ? jsonObject.getInt(key) : defValue;
    }

    /**
     * Returns the default for a missing or null key; a present value that is not a boolean throws
     * JSONException.
     */
    protected boolean getBoolean(JSONObject jsonObject, String key, boolean defVal) throws JSONException {
        return !jsonObject.isNull(key) ? jsonObject.getBoolean(key) : defVal;
    }

    /**
     * The int default is widened to double, so 0 becomes 0.0. A present non-numeric value throws
     * JSONException.
     */
    protected double getDouble(JSONObject jsonObject, String key, int defValue) throws JSONException {
        return !jsonObject.isNull(key) ? jsonObject.getDouble(key) : defValue;
    }

    /**
     * Reads the value as text and parses it with Double.valueOf, returning null for missing, null
     * or empty values. Non-numeric text throws NumberFormatException.
     */
    protected Double getDouble(JSONObject jsonObject, String key) throws JSONException, ParseException {
        String doubleStr = getString(jsonObject, key);
        return Is.empty(doubleStr) ? null : Double.valueOf(doubleStr);
    }

    /**
     * True when the object has no keys at all, as for "{}".
     */
    protected boolean isEmptyJsonObject(JSONObject jsonObject) {
        return !jsonObject.keys().hasNext();
    }
}
