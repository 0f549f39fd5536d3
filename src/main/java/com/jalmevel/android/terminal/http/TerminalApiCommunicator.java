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
 * Asynchronous client for the terminal API. Each call reports its result through the success
 * listener, whose type argument is the result type, with Void meaning no payload. Failures go
 * through the fail listener. Every method also declares Exception, so callers must handle that as
 * well.
 */
public interface TerminalApiCommunicator extends BaseApiCommunicator {
    
    /**
     * Takes merchant credentials and no token.
     */
    public void loginMerchant(
            HttpAsyncTaskSuccessListener<BusinessLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String email, String password) throws Exception;
    
    
    /**
     * Identified by the device token, not an employee session token.
     */
    public void sendEmailToAdmin(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String deviceToken, String email, String message) throws Exception;
    

    public void loginEmployee(
            HttpAsyncTaskSuccessListener<EmployeeLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            long employeeId, String password, String locale) throws Exception;
    
    
    /**
     * Returns the same EmployeeLoginResult type as loginEmployee, but is keyed by the device token
     * instead of an employee id and password.
     */
    public void getBusinessData(
            HttpAsyncTaskSuccessListener<EmployeeLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String deviceToken, String locale) throws Exception;
    
    
    public void changeEmployeePassword(
            HttpAsyncTaskSuccessListener<String> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String deviceToken, String oldPassword, String newPassword, String locale) throws Exception;
    
    
    /**
     * Device registration calls take the employee session token, not the device token.
     */
    public void checkDeviceRegistration(
            HttpAsyncTaskSuccessListener<DeviceRegistrationResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String employeeSessionToken, String serverDeviceId) throws Exception;
    
    
    public void registerDevice(
            HttpAsyncTaskSuccessListener<DeviceRegistrationResult> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String employeeSessionToken, String name, String locale) throws Exception;
    
    
    public void pushSubscribe(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String employeeSessionToken, String notificationToken, String platform) throws Exception;
    
    
    /**
     * Takes the same notification token as pushSubscribe but no platform.
     */
    public void pushUnsubscribe(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String employeeSessionToken, String notificationToken) throws Exception;
    
    
    public void startNewTransaction(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String employeeSessionToken, String locale) throws Exception;
    
    
    public void revertTransaction(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String transactionToken, String locale) throws Exception;
    
    
    /**
     * Reverts a single transaction by its offline id.
     */
    public void revertIncompleteTransactionAfterOffline(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            long offlineId, String locale) throws Exception;


    /**
     * A Set holds each id once, so duplicates in the caller's data collapse to one revert.
     */
    void revertIncompleteTransactionsAfterOffline(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            Set<Long> transactionIds, String locale) throws Exception;
    
    
    /**
     * A List keeps order and allows duplicates, unlike the Set taken by the bulk revert.
     */
    public void commitOfflineTransactions(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            List<OfflineTransaction> transactions, String locale) throws Exception;
    
    
    /**
     * The parameter named txns holds a single transaction.
     */
    public void commitOfflineTransaction(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            OfflineTransaction txns, String locale) throws Exception;
    
    
    public void registerAnonymousCustomer(
            HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String transactionToken, String locale) throws Exception;


    public void registerCustomer(
            HttpAsyncTaskSuccessListener<CustomerDetails> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String transactionToken, String firstName, Gender gender, 
            Date dateOfBirth, String email, String phone,
            String addressLine1, String addressLine2, String city, 
            String zipCode, String country, String locale) throws Exception;
    
    
    /**
     * Unlike registerCustomer, this needs a customerId and takes no locale.
     */
    public void updateCustomerDetails(
            HttpAsyncTaskSuccessListener<CustomerDetails> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String transactionToken, String customerId, String firstName, Gender gender, 
            Date dateOfBirth, String email, String phone,
            String addressLine1, String addressLine2, String city, 
            String zipCode, String country) throws Exception;
    
    
    public void applyReferralCode(
            HttpAsyncTaskSuccessListener<ApplyReferralCodeResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String transactionToken, String referralCode, String locale) throws Exception;
    
    
    public void useBookedVoucher(
            HttpAsyncTaskSuccessListener<String> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String transactionToken, String code, String locale) throws Exception;
    
    
    public void giveReward(
            HttpAsyncTaskSuccessListener<GiveRewardResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            long rewardId, Reward.ExchangeType exchangeType, 
            String transactionToken, String locale, String rewardTransactionId) throws Exception;
    
    
    public void giveCashback(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String transactionToken, String locale, String useCashbackTransactionId) throws Exception;
    

    /**
     * Requires GenericFailListener rather than any HttpAsyncTaskFailListener, so other fail
     * listener implementations cannot be passed here or to revertCashVoucher.
     */
    void registerCashVoucher(
            HttpAsyncTaskSuccessListener<Voucher> successListener,
            GenericFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String transactionToken, VoucherTemplate voucherTemplate, String comment)
                    throws Exception;
    
    
    void revertCashVoucher(
            HttpAsyncTaskSuccessListener<String> successListener, 
            GenericFailListener failListener,
            HttpRequestProgressListener progressListener,
            Voucher voucher, String transactionToken) throws Exception;
    
    
    /**
     * Returns the resulting TransactionDetails, so callers can refresh their view of the
     * transaction from it.
     */
    public void revertOperation(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            long operationId, String transactionToken) throws Exception;


    public void scanQrCode(
            HttpAsyncTaskSuccessListener<TerminalScanResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String qrCodeText, String transactionToken) throws Exception;

        
    void addMerchantItem(HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
                         HttpAsyncTaskFailListener failListener,
                         HttpRequestProgressListener progressListener,
                         String transactionToken, long priceId,
                         int quantity, String recipeSearchTerm)
            throws Exception;
    
    
    /**
     * Map keys are unique, so each price id carries one quantity. Quantities for the same price
     * must be combined before calling.
     */
    void addMerchantItems(HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
                          HttpAsyncTaskFailListener failListener,
                          HttpRequestProgressListener progressListener,
                          String transactionToken, Map<Long, Integer> priceIdToQuantityMap,
                          String locale)
            throws Exception;
    
    
    /**
     * The amount is a double, so values such as 0.1 are not stored exactly.
     */
    public void addAmount(HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
                          HttpAsyncTaskFailListener failListener,
                          HttpRequestProgressListener progressListener,
                          String transactionToken, double totalAmount,
                          String recipeSearchTerm, String locale)
            throws Exception;


    public void fetchSearchCustomerPage(
            HttpAsyncTaskSuccessListener<SearchCustomerPage> successListener,
            HttpAsyncTaskFailListener failListener, 
            HttpRequestProgressListener progressListener,
            String transactionToken, String ask, 
            String preferredLanguage, int buffer, int fetchCount, String locale) throws Exception;


    /**
     * Returns a CustomerDetailsWrapper rather than TransactionDetails.
     */
    public void commitOnlineTransaction(
            HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> successListener, 
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener, 
            String transactionToken, String purchaseReferenceCode, 
            Collection<DiscountRange> discountRanges, String locale) throws Exception;
}
