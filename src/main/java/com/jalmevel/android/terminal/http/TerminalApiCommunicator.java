/*
 * Declares the terminal's asynchronous API calls on top of BaseApiCommunicator. Every method
 * returns void and may throw Exception, so results reach callers through the listeners they pass
 * in. Each method first takes a success listener typed by its result, then a fail listener, then a
 * progress listener, followed by the request arguments. loginMerchant and loginEmployee take
 * credentials and no token. sendEmailToAdmin, checkDeviceRegistration and the offline revert and
 * commit calls take a device token. All other calls take an access token.
 */
package com.jalmevel.android.terminal.http;

import com.jalmevel.android.common.http.BaseApiCommunicator;
import com.jalmevel.android.common.http.HttpAsyncTaskFailListener;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.HttpRequestProgressListener;
import com.jalmevel.android.common.model.Gender;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.terminal.model.dto.ApplyReferralCodeResult;
import com.jalmevel.android.terminal.model.dto.BusinessLoginResult;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.DeviceRegistrationResult;
import com.jalmevel.android.terminal.model.dto.EmployeeLoginResult;
import com.jalmevel.android.terminal.model.dto.GiveRewardResult;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;
import com.jalmevel.android.terminal.model.dto.SearchCustomerPage;
import com.jalmevel.android.terminal.model.dto.TerminalScanResult;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Whatever BaseApiCommunicator declares is inherited; these declarations add the terminal-specific
 * requests.
 */
public interface TerminalApiCommunicator extends BaseApiCommunicator {
    
    /**
     * Signs in with a username and password, before any token exists, and delivers a
     * BusinessLoginResult.
     */
    public void loginMerchant(
            HttpAsyncTaskSuccessListener<BusinessLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String username, String password) throws Exception;
    
    
    /**
     * Sends a subject and body under the device token rather than an access token; the success
     * listener gets no value.
     */
    public void sendEmailToAdmin(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String subject, String body, String deviceToken) throws Exception;
    

    /**
     * Takes a numeric employee id, a password and the device id, with no token, and delivers an
     * EmployeeLoginResult, the same type getBusinessData delivers.
     */
    public void loginEmployee(
            HttpAsyncTaskSuccessListener<EmployeeLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            long employeeId, String password, String deviceId) throws Exception;
    
    
    /**
     * Returns the same EmployeeLoginResult type as loginEmployee, but is keyed by the device id and
     * the access token instead of an employee id and password.
     */
    public void getBusinessData(
            HttpAsyncTaskSuccessListener<EmployeeLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String deviceId, String accessToken) throws Exception;
    
    
    /**
     * The new password is passed twice next to the current one; the result arrives as a String.
     */
    public void changeEmployeePassword(
            HttpAsyncTaskSuccessListener<String> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String currentPassword, String newPassword, String reNewPassword, String accessToken) throws Exception;
    
    
    /**
     * Takes the device token that registration stored, not an access token.
     */
    public void checkDeviceRegistration(
            HttpAsyncTaskSuccessListener<DeviceRegistrationResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String deviceId, String deviceToken) throws Exception;
    
    
    /**
     * Delivers the same DeviceRegistrationResult type as checkDeviceRegistration, but authorises
     * with an access token and also sends a device name.
     */
    public void registerDevice(
            HttpAsyncTaskSuccessListener<DeviceRegistrationResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String deviceName, String deviceId, String accessToken) throws Exception;
    
    
    /**
     * Sends the push token with the device id; the success listener gets no value.
     */
    public void pushSubscribe(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String pushToken, String deviceId, String accessToken) throws Exception;
    
    
    /**
     * Takes the same push token as pushSubscribe but no device id.
     */
    public void pushUnsubscribe(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String pushToken, String accessToken) throws Exception;
    
    
    /**
     * Keyed by card id and delivers TransactionDetails. addMerchantItem, addMerchantItems,
     * addAmount and revertOperation deliver the same type.
     */
    public void startNewTransaction(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String cardId, String accessToken) throws Exception;
    
    
    /**
     * Takes the same card id and access token as startNewTransaction, but the success listener
     * gets no value.
     */
    public void revertTransaction(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String cardId, String accessToken) throws Exception;
    
    
    /**
     * Single-id form of the call below, authorised by the device token like the other offline
     * calls.
     */
    public void revertIncompleteTransactionAfterOffline(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            long transactionId, String deviceToken) throws Exception;


    /**
     * Interface methods are implicitly public, so leaving out the modifier changes nothing. Ids
     * arrive as a Set, so a repeated id is sent once.
     */
    void revertIncompleteTransactionsAfterOffline(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            Set<Long> transactionIds, String deviceToken) throws Exception;
    
    
    /**
     * A List keeps the given order and may hold the same transaction twice; each element goes with
     * the one device token.
     */
    public void commitOfflineTransactions(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            List<OfflineTransaction> transactions, String deviceToken) throws Exception;
    
    
    /**
     * Single-transaction form of commitOfflineTransactions, with the same device token and an
     * empty success result.
     */
    public void commitOfflineTransaction(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            OfflineTransaction transaction, String deviceToken) throws Exception;
    
    
    /**
     * Needs only a card id and delivers a CustomerDetailsWrapper, the type commitOnlineTransaction
     * also delivers.
     */
    public void registerAnonymousCustomer(
            HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String cardId, String accessToken) throws Exception;


    /**
     * Eight of the profile fields are Strings in a fixed order, so swapping two of them still
     * compiles. The card id and token come last here.
     */
    public void registerCustomer(
            HttpAsyncTaskSuccessListener<CustomerDetails> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String email, String name, Gender gender, 
            Date birthdate, String country, String city,
            String state, String address, String zip, 
            String phone, String cardId, String accessToken) throws Exception;
    
    
    /**
     * Unlike registerCustomer, this takes the card id first.
     */
    public void updateCustomerDetails(
            HttpAsyncTaskSuccessListener<CustomerDetails> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String cardId, String email, String name, Gender gender, 
            Date birthdate, String country, String city,
            String state, String address, String zip, 
            String phone, String accessToken) throws Exception;
    
    
    /**
     * Sends a referral code for a card and delivers an ApplyReferralCodeResult.
     */
    public void applyReferralCode(
            HttpAsyncTaskSuccessListener<ApplyReferralCodeResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String cardId, String referralCode, String accessToken) throws Exception;
    
    
    /**
     * Identified by the voucher's QR text and a PIN rather than a card id; the result arrives as a
     * String.
     */
    public void useBookedVoucher(
            HttpAsyncTaskSuccessListener<String> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String voucherQr, String pin, String accessToken) throws Exception;
    
    
    /**
     * Combines a reward id and its exchange type with the card id and PIN, and delivers a
     * GiveRewardResult.
     */
    public void giveReward(
            HttpAsyncTaskSuccessListener<GiveRewardResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            long rewardId, Reward.ExchangeType exchangeType, 
            String cardId, String pin, String accessToken) throws Exception;
    
    
    /**
     * Takes the same card id and PIN pair as giveReward, with no reward id; the success listener
     * gets no value.
     */
    public void giveCashback(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String cardId, String pin, String accessToken) throws Exception;
    

    /**
     * Requires the concrete GenericFailListener rather than the fail-listener interface, so
     * callers must pass that class or a subclass. The Voucher delivered here is what
     * revertCashVoucher takes back.
     */
    void registerCashVoucher(
            HttpAsyncTaskSuccessListener<Voucher> successListener,
            GenericFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String cardId, VoucherTemplate voucherTemplate, String accessToken)
                    throws Exception;
    
    
    /**
     * Takes the Voucher object itself rather than an id, with the same GenericFailListener
     * requirement as registerCashVoucher.
     */
    void revertCashVoucher(
            HttpAsyncTaskSuccessListener<String> successListener, 
            GenericFailListener failListener,
            HttpRequestProgressListener progressListener,
            Voucher voucher, String accessToken) throws Exception;
    
    
    /**
     * Keyed by a numeric operation id instead of a card id, and delivers TransactionDetails.
     */
    public void revertOperation(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            long operationId, String accessToken) throws Exception;


    /**
     * Passes the raw QR text and delivers a TerminalScanResult.
     */
    public void scanQrCode(
            HttpAsyncTaskSuccessListener<TerminalScanResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String qrCode, String accessToken) throws Exception;

        
    /**
     * Single-item form of addMerchantItems: one item id with an int quantity.
     */
    void addMerchantItem(HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
                         HttpAsyncTaskFailListener failListener,
                         HttpRequestProgressListener progressListener,
                         String cardId, long merchantItemId,
                         int itemQuantity, String accessToken)
            throws Exception;
    
    
    /**
     * Map keys are unique, so each item id carries one quantity. Quantities for the same item
     * must be combined before calling.
     */
    void addMerchantItems(HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
                          HttpAsyncTaskFailListener failListener,
                          HttpRequestProgressListener progressListener,
                          String cardId, Map<Long, Integer> itemQuantities,
                          String accessToken)
            throws Exception;
    
    
    /**
     * The amount is a double, so a value such as 0.1 has no exact binary form. The currency
     * travels as a separate String.
     */
    public void addAmount(HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
                          HttpAsyncTaskFailListener failListener,
                          HttpRequestProgressListener progressListener,
                          String cardId, double amount,
                          String currency, String accessToken)
            throws Exception;


    /**
     * Searches by name, email and phone with an int page number and page size, and delivers one
     * SearchCustomerPage.
     */
    public void fetchSearchCustomerPage(
            HttpAsyncTaskSuccessListener<SearchCustomerPage> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String name, String email, 
            String phone, int page, int maxResults, String accessToken) throws Exception;


    /**
     * Takes a card id and PIN plus a Collection of DiscountRange, which carries no order or
     * uniqueness guarantee of its own.
     */
    public void commitOnlineTransaction(
            HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> successListener, 
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener, 
            String cardId, String pin, 
            Collection<DiscountRange> discountRanges, String accessToken) throws Exception;
}
