/*
 * Turns JSON response strings from the terminal server into the terminal app's result objects.
 * Each entry method rejects an empty response with a NullPointerException, parses it with org.json
 * and copies the keys it needs into a result object. Nested values are handed on to resolvers
 * inherited from the base class (business, program, voucher, customer details, discount range) or
 * to the private helpers at the end. Some results are built from others: the scan result reuses
 * the customer wrapper and transaction details resolvers. A required key that is absent surfaces
 * as a JSONException from the org.json getters.
 */
package com.jalmevel.android.terminal.http;

import com.jalmevel.android.common.http.BaseJalmevelServerApiResponseResolver;
import com.jalmevel.android.common.model.Triple;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.model.dto.ApplyReferralCodeResult;
import com.jalmevel.android.terminal.model.dto.BusinessLoginResult;
import com.jalmevel.android.terminal.model.dto.CardValidationStatus;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.DeviceRegistrationResult;
import com.jalmevel.android.terminal.model.dto.EmployeeLoginResult;
import com.jalmevel.android.terminal.model.dto.GiveRewardResult;
import com.jalmevel.android.terminal.model.dto.Operation;
import com.jalmevel.android.terminal.model.dto.OperationItemDetails;
import com.jalmevel.android.terminal.model.dto.SearchCustomerPage;
import com.jalmevel.android.terminal.model.dto.TerminalScanResult;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves response from the Jalmevel Terminal Server Api JSONobject to class recognizable from the local terminal app.
 */
class TerminalApiResponseResolver extends BaseJalmevelServerApiResponseResolver {

    private static final String LOG_TAG = "TerminalApiResponseResolver";

    public TerminalApiResponseResolver() {}

    /**
     * The business is read as a string from a "details" key nested inside the outer "details"
     * object and passed to resolveBusiness, and the program comes from "bonusProgram". The access
     * token sits at the top level beside "details", not inside it. An absent "details",
     * "bonusProgram" or "conversionRate" throws JSONException.
     */
    EmployeeLoginResult resolveEmployeeLoginResult(String response) throws JSONException, ParseException{
        if (Is.empty(response)){
            throw new NullPointerException("No result from employee login.");
        }

        JSONObject resultJsonObject = new JSONObject(response);

        JSONObject jsonDetails = resultJsonObject.getJSONObject("details");
        Business business = resolveBusiness(jsonDetails.getString("details"));

        JSONObject jsonLoyaltyProgram = jsonDetails.getJSONObject("bonusProgram");
        Program program = resolveProgram(jsonLoyaltyProgram);

        String posVenueName = getString(jsonDetails, "posVenueName");
        String posVenueCountry = getString(jsonDetails, "posVenueCountry");
        int conversionRate = jsonDetails.getInt("conversionRate");
        String employeeName = getString(jsonDetails, "employeeName");
        String deviceName = getString(jsonDetails, "deviceName");

        String accessToken = getString(resultJsonObject, "accessToken");

        return new EmployeeLoginResult(business, program, posVenueName, posVenueCountry, conversionRate, employeeName, deviceName, accessToken);
    }

    /**
     * The "customer", "voucher" and "currentTransaction" keys are each optional. isNull is true
     * both for an absent key and for a JSON null, so any of the three may be null in the result.
     */
    TerminalScanResult resolveScanQrCodeResult(String response) throws JSONException, ParseException{
        if (Is.empty(response))
            throw new NullPointerException("No scan QR code result acquired.");

        JSONObject resultJsonObject = new JSONObject(response);

        CustomerDetailsWrapper customerDetailsWrapper = null;
        if (!resultJsonObject.isNull("customer")){
            JSONObject jsonCustomerDetailsWrapper = resultJsonObject.getJSONObject("customer");
            customerDetailsWrapper = resolveCustomerWrapper(jsonCustomerDetailsWrapper);
        }

        Voucher voucher = null;
        if (!resultJsonObject.isNull("voucher")){
            JSONObject jsonVoucher = resultJsonObject.getJSONObject("voucher");
            voucher = resolveVoucher(jsonVoucher);
        }

        TransactionDetails transactionDetails = null;
        if (!resultJsonObject.isNull("currentTransaction")){
            // The transaction is taken as a string and parsed again by resolveTransactionDetails,
            // which applies its own empty check.
            transactionDetails = resolveTransactionDetails(getString(resultJsonObject, "currentTransaction"));
        }

        // How an unrecognised type or status string is mapped is left to
        // TerminalScanResult.Type.getByJsonKey and CardValidationStatus.getByString.
        TerminalScanResult.Type resultType = TerminalScanResult.Type.getByJsonKey(getString(resultJsonObject, "type"));

        //get status of pass card validation
        CardValidationStatus validateCardResult = CardValidationStatus.getByString(getString(resultJsonObject, "status"));

        return new TerminalScanResult(customerDetailsWrapper, voucher, transactionDetails, resultType, validateCardResult);
    }

    /**
     * Called directly by the scan resolver and through the string overload below. "amount",
     * "points", "pointsWaitingForApproval" and "visits" are required and throw JSONException when
     * absent, while the two visit flags default to false.
     */
    CustomerDetailsWrapper resolveCustomerWrapper(JSONObject jsonCustomerDetailsWrapper) throws JSONException, ParseException{
        List<Voucher> vouchers = new ArrayList<>();
        // The vouchers sit one level deeper, in an array under a "vouchers" key inside a
        // "vouchers" object. An absent or null outer key or inner array gives an empty list.
        if (!jsonCustomerDetailsWrapper.isNull("vouchers")) {
            JSONArray jsonVouchers = jsonCustomerDetailsWrapper.getJSONObject("vouchers").optJSONArray("vouchers");
            // The null test in the loop condition covers an outer "vouchers" object that has no
            // inner array, so that case also leaves the list empty.
            for (int i = 0; jsonVouchers != null && i < jsonVouchers.length(); i++) {
                Voucher voucher = resolveVoucher(jsonVouchers.getJSONObject(i));
                vouchers.add(voucher);
            }
        }

        boolean firstVisit = jsonCustomerDetailsWrapper.optBoolean("firstVisit",false);
        boolean newVisit = jsonCustomerDetailsWrapper.optBoolean("newVisit",false);
        double amount = jsonCustomerDetailsWrapper.getDouble("amount");
        int points = jsonCustomerDetailsWrapper.getInt("points");
        int pointsWaitingForApproval = jsonCustomerDetailsWrapper.getInt("pointsWaitingForApproval");
        int visits = jsonCustomerDetailsWrapper.getInt("visits");

        // The nested "customer" object is optional. When it is absent, cashback stays 0 and the
        // constructor without customer details is chosen on the return line.
        JSONObject customerDetailsJSONObject = jsonCustomerDetailsWrapper.optJSONObject("customer");
        double cashback = 0;
        if(customerDetailsJSONObject != null && !customerDetailsJSONObject.isNull("cashback")) {
            JSONArray jsonCashbacks = customerDetailsJSONObject.getJSONArray("cashback");

            // The "cashback" values of all entries are summed; for example, entries of 1.234 and
            // 0.5 give 1.734.
            for (int i = 0; i < jsonCashbacks.length(); i++) {
                JSONObject jsonCashback = jsonCashbacks.getJSONObject(i);
                cashback += jsonCashback.getDouble("cashback");
            }
        }

        //round to 2decimal digits
        cashback = cashback*100; //shift 2 positions to left
        // Continuing the example, 173.4 rounds to the long 173, which is stored back as a double
        // and divided to give 1.73.
        cashback = Math.round(cashback); //round
        cashback = cashback/100; //shift back

        return customerDetailsJSONObject == null ? new CustomerDetailsWrapper(cashback, vouchers, firstVisit, newVisit, amount, points, pointsWaitingForApproval, visits) : new CustomerDetailsWrapper(resolveCustomerDetails(customerDetailsJSONObject), cashback, vouchers, firstVisit, newVisit, amount, points, pointsWaitingForApproval, visits);
    }

    /**
     * Raw-string entry point: it rejects an empty response, parses it and delegates to the
     * JSONObject overload.
     */
    CustomerDetailsWrapper resolveCustomerWrapper(String response) throws JSONException, ParseException{
        if (Is.empty(response))
            throw new NullPointerException("No customer details wrapper acquired.");

        JSONObject jsonCustomerDetailsWrapper = new JSONObject(response);
        return resolveCustomerWrapper(jsonCustomerDetailsWrapper);
    }

    BusinessLoginResult resolveBusinessLoginResult(String response) throws JSONException, ParseException {
        if (Is.empty(response))
            throw new NullPointerException("No result from merchant login.");

        JSONObject resultJsonObject = new JSONObject(response);

        String accessToken = getString(resultJsonObject, "accessToken");

        // Unlike the employee login, the business string is read directly from the top-level
        // "details" key.
        String jsonBusiness = getString(resultJsonObject, "details");
        Business business = resolveBusiness(jsonBusiness);

        return new BusinessLoginResult(accessToken, business);
    }

    /**
     * "activated" is read through the inherited getBoolean with false passed in.
     * "allowOfflineWork" and "employees" use the org.json getters and throw JSONException when
     * missing.
     */
    public DeviceRegistrationResult resolveDeviceRegistrationResult(String response) throws JSONException {
        if (Is.empty(response))
            throw new NullPointerException("No result from device registration.");

        JSONObject resultJsonObject = new JSONObject(response);

        boolean activated = getBoolean(resultJsonObject, "activated", false);

        String accessToken = getString(resultJsonObject, "accessToken");

        boolean allowOfflineWork = resultJsonObject.getBoolean("allowOfflineWork");

        JSONArray jsonEmployees = resultJsonObject.getJSONArray("employees");

        // Each employee becomes a Triple of id, name and secret. Holding them in a HashSet does
        // not keep the order of the JSON array.
        Set<Triple<Long, String, String>> employees = new HashSet<>();
        for (int i = 0; i < jsonEmployees.length(); i++){
            JSONObject employee = jsonEmployees.getJSONObject(i);
            long employeeId = employee.getLong("id");
            String employeeName = getString(employee, "name");
            String secret = employee.getString("secret");

            employees.add(new Triple<>(employeeId, employeeName, secret));
        }

        return new DeviceRegistrationResult(accessToken, activated, allowOfflineWork, employees);
    }

    /**
     * All four paging numbers and the "customers" array are required. The figures are copied as
     * received, with no check that page lies within totalPages.
     */
    public SearchCustomerPage resolveSearchCustomerPage(String response) throws JSONException, ParseException {
        if (Is.empty(response))
            throw new NullPointerException("No result from customer search.");

        JSONObject resultJsonObject = new JSONObject(response);

        int page = resultJsonObject.getInt("page");
        int numRows = resultJsonObject.getInt("numRows");
        int totalPages = resultJsonObject.getInt("totalPages");
        int totalCount = resultJsonObject.getInt("totalCount");

        JSONArray jsonCustomerArray = resultJsonObject.getJSONArray("customers");
        ArrayList<CustomerDetails> customerList = resolveCustomers(jsonCustomerArray);

        return new SearchCustomerPage(page, numRows, totalPages, totalCount, customerList);
    }

    /**
     * "currentTotalPoints" is read with optInt, so an absent or non-numeric value gives 0. The
     * "terminalTransactionId" id, the amount and both arrays must be present.
     */
    public TransactionDetails resolveTransactionDetails(String response) throws JSONException, ParseException {
        if (Is.empty(response))
            throw new NullPointerException("No transaction details obtained.");

        JSONObject resultJsonObject = new JSONObject(response);
        long id = resultJsonObject.getLong("terminalTransactionId");
        double currentTotalAmount = resultJsonObject.getDouble("currentTotalAmount");
        int currentTotalPoints = resultJsonObject.optInt("currentTotalPoints");

        JSONArray jsonOperations = resultJsonObject.getJSONArray("operations");
        // Both arrays are sized from their JSON arrays and filled by index, so they keep the
        // response order, and an empty JSON array gives a zero-length array.
        Operation[] operations = new Operation[jsonOperations.length()];
        for (int i = 0; i < operations.length; i++){
            operations[i] = resolveOperation(jsonOperations.getJSONObject(i));
        }
        JSONArray jsonDiscountRanges = resultJsonObject.getJSONArray("discountRanges");
        DiscountRange[] discountRanges = new DiscountRange[jsonDiscountRanges.length()];
        for (int i = 0; i < discountRanges.length; i++){
            discountRanges[i] = resolveDiscountRange(jsonDiscountRanges.getJSONObject(i));
        }

        return new TransactionDetails(id, currentTotalAmount, currentTotalPoints, operations, discountRanges);
    }

    /**
     * A newly opened transaction carries its id under "id" rather than "terminalTransactionId",
     * and only that id is kept.
     */
    public TransactionDetails resolveNewTransactionDetails(String response) throws JSONException {
        if (Is.empty(response)) {
            throw new NullPointerException("No transaction details obtained.");
        }

        JSONObject resultJsonObject = new JSONObject(response);
        long id = resultJsonObject.getLong("id");

        return new TransactionDetails(id);
    }

    public GiveRewardResult resolveGiveRewardResult(String response) throws JSONException {
        if (Is.empty(response))
            throw new NullPointerException("No give reward result obtained.");

        JSONObject resultJsonObject = new JSONObject(response);


        int remainingPoints = resultJsonObject.getInt("remainingPoints");

        // Only the reward of the first entry in "transactions" is read. An empty array makes
        // getJSONObject(0) throw JSONException.
        JSONObject jsonReward = resultJsonObject.getJSONArray("transactions").getJSONObject(0).getJSONObject("reward");

        long rewardId = jsonReward.getLong("id");
        // The rewarded quantity is taken from the reward's "quantityFree" field.
        int rewardedQuantity = jsonReward.getInt("quantityFree");

        return new GiveRewardResult(remainingPoints, rewardId, rewardedQuantity);
    }

    /**
     * The customer object goes to the inherited resolveCustomerDetails. Both point counts are
     * required integers.
     */
    public ApplyReferralCodeResult resolveApplyReferralCodeResult(String response) throws JSONException, ParseException {
        if (Is.empty(response))
            throw new NullPointerException("No apply referral code result obtained.");

        JSONObject resultJsonObject = new JSONObject(response);

        CustomerDetails customerDetails = resolveCustomerDetails(resultJsonObject.getJSONObject("customer"));
        int pointsAddedToReferringCustomer = resultJsonObject.getInt("referringPoints");
        int pointsAddedToReferredCustomer = resultJsonObject.getInt("referredPoints");

        return new ApplyReferralCodeResult(customerDetails, pointsAddedToReferringCustomer, pointsAddedToReferredCustomer);
    }

    public String resolveQrCodeResult(String response) throws JSONException {
        if (Is.empty(response))
            throw new NullPointerException("No id obtained.");

        JSONObject resultJsonObject = new JSONObject(response);

        // getString throws JSONException when "qrCode" is absent.
        return resultJsonObject.getString("qrCode");
    }

    public long resolveIdResult(String response) throws JSONException {
        if (Is.empty(response))
            throw new NullPointerException("No id obtained.");

        JSONObject resultJsonObject = new JSONObject(response);

        // The top-level "id" is read as a long after the same empty check the other resolvers use.
        return resultJsonObject.getLong("id");
    }

    /**
     * Maps one entry of a transaction's "operations" array. The date under "created" is read by
     * the inherited getDate.
     */
    private Operation resolveOperation(JSONObject jsonOperation) throws JSONException, ParseException {
        long transactionId = jsonOperation.getLong("transactionId");
        double amount = jsonOperation.getDouble("amount");
        long pointAdded = jsonOperation.getLong("pointAdded");
        Date created = getDate(jsonOperation, "created");

        JSONArray jsonItems = jsonOperation.getJSONArray("items");
        OperationItemDetails[] items = new OperationItemDetails[jsonItems.length()];
        // Each item keeps only its id, quantity and name, in the order of the "items" array.
        for (int i = 0; i < items.length; i++){
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            long id = jsonItem.getLong("id");
            int quantity = jsonItem.getInt("quantity");
            String name = getString(jsonItem, "name");
            items[i] = new OperationItemDetails(id, quantity, name);
        }

        return new Operation(transactionId, amount, pointAdded, items, created);
    }

    /**
     * Resolves the elements in order, so an empty array yields an empty list. One malformed
     * element aborts the whole page with an exception.
     */
    private ArrayList<CustomerDetails> resolveCustomers(JSONArray response) throws JSONException, ParseException {
        ArrayList<CustomerDetails> customers = new ArrayList<>();
        for (int i = 0; i < response.length(); i++){
            JSONObject jsonCustomer = response.getJSONObject(i);
            CustomerDetails customer = resolveCustomerDetails(jsonCustomer);
            customers.add(customer);
        }
        return customers;
    }
}
