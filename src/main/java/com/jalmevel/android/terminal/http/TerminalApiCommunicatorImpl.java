/*
 * Turns each terminal operation into an HTTP request and delivers its result asynchronously
 * through the given listeners. Every public method follows the same two steps. First,
 * connectionHelper builds an HttpConnection from the arguments and an access or device token. Then
 * the connection goes either to the inherited executeVoidResultTask or to an anonymous
 * HttpResolveOnWorkerAsyncTask whose resolveResultOnWorker turns the response text into the value
 * for successListener. Parsing is delegated to responseResolver, except where a method returns a
 * value it already holds, such as a voucher's QR code or the new password. Helper and resolver are
 * the same instances handed to the base class, and this class keeps no per-call state nor enforces
 * any call order; sequencing such as paging is left to the caller.
 */
package com.jalmevel.android.terminal.http;

import android.annotation.SuppressLint;

import com.jalmevel.android.common.http.BaseApiCommunicatorImpl;
import com.jalmevel.android.common.http.HttpAsyncTaskFailListener;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.HttpConnection;
import com.jalmevel.android.common.http.HttpRequestProgressListener;
import com.jalmevel.android.common.http.HttpResolveOnWorkerAsyncTask;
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

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous task subclasses created below are inner classes that read responseResolver or
 * captured arguments, so each keeps a reference to this communicator; this annotation silences the
 * lint check that flags that pattern.
 */
@SuppressLint("StaticFieldLeak")
class TerminalApiCommunicatorImpl extends BaseApiCommunicatorImpl implements TerminalApiCommunicator {

    private static final String LOG_TAG = TerminalApiCommunicatorImpl.class.getSimpleName();

    /**
     * Same object passed to the superclass constructor, kept here under its terminal-specific type
     * so methods below can call endpoint builders such as getScanQrCodeConnection.
     */
    private TerminalApiConnectionHelper connectionHelper;
    /**
     * Same resolver given to super, kept typed for the terminal-specific resolve methods; it is
     * read inside each task's resolveResultOnWorker, not while the request is built.
     */
    private TerminalApiResponseResolver responseResolver;

    public TerminalApiCommunicatorImpl(
            TerminalApiConnectionHelper connectionHelper,
            TerminalApiResponseResolver responseResolver
    ) {
        // Must come first in the constructor; the base class gets the same helper and resolver, so
        // executeVoidResultTask and the methods here use one pair of collaborators.
        super(connectionHelper, responseResolver);

        this.connectionHelper = connectionHelper;
        this.responseResolver = responseResolver;
    }

    /**
     * Sends pushToken with deviceId under accessToken. The call yields no value, so the inherited
     * void path is used and successListener receives Void.
     */
    @Override
    public void pushSubscribe(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String pushToken, String deviceId, String accessToken
    ) throws Exception {
        // If building the connection throws, the exception leaves this method before any task
        // exists, so neither listener is called; the same holds for every method below.
        HttpConnection connection = connectionHelper.getPushSubscribeConnection(
                progressListener, pushToken, deviceId, accessToken
        );

        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * Counterpart to pushSubscribe, but the request carries no deviceId, only pushToken and
     * accessToken.
     */
    @Override
    public void pushUnsubscribe(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String pushToken, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getPushUnsubscribeConnection(
                progressListener, pushToken, accessToken
        );

        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * Takes username and password rather than an access token; the task below parses the reply
     * into a BusinessLoginResult.
     */
    @Override
    public void loginMerchant(
            HttpAsyncTaskSuccessListener<BusinessLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String username, String password
    ) throws Exception {
        HttpConnection loginMerchantConnection = connectionHelper.getLoginMerchantConnection(
                progressListener,
                username,
                password
        );

        // The anonymous task receives the response text and returns what
        // resolveBusinessLoginResult builds from it; an exception thrown there goes to the task
        // that invokes resolveResultOnWorker, not to the caller of loginMerchant.
        new HttpResolveOnWorkerAsyncTask<BusinessLoginResult>(successListener, failListener,
                loginMerchantConnection) {

            @Override
            protected BusinessLoginResult resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveBusinessLoginResult(responseData);
            }
        }.execute();
    }

    /**
     * Sends deviceName and deviceId under accessToken. Parsing is shared with
     * checkDeviceRegistration through handleDeviceRegistrationResult, so both deliver a
     * DeviceRegistrationResult built the same way.
     */
    @Override
    public void registerDevice(
            HttpAsyncTaskSuccessListener<DeviceRegistrationResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener,
            String deviceName, String deviceId, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getRegisterDeviceConnection(
            progressListener, deviceName, deviceId, accessToken
        );

        handleDeviceRegistrationResult(successListener, failListener, connection);
    }

    /**
     * Authenticates with deviceToken instead of an access token and sends no device name; the
     * result type and parsing match registerDevice.
     */
    @Override
    public void checkDeviceRegistration(
            HttpAsyncTaskSuccessListener<DeviceRegistrationResult> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String deviceId, String deviceToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getCheckDeviceRegistrationConnection(
                progressListener, deviceId, deviceToken
        );

        handleDeviceRegistrationResult(successListener, failListener, connection);
    }

    /**
     * Sends one OfflineTransaction under deviceToken and reports only success or failure.
     */
    @Override
    public void commitOfflineTransaction(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            OfflineTransaction transaction, String deviceToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getCommitOfflineTransactionConnection(progressListener, transaction, deviceToken);

        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * Batch form of commitOfflineTransaction: the whole list goes in one connection, so one task
     * and one outcome cover every transaction in it.
     */
    @Override
    public void commitOfflineTransactions(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener, List<OfflineTransaction> transactions,
            String deviceToken
    ) throws Exception {

        HttpConnection connection = connectionHelper.getCommitOfflineTransactionsConnection(progressListener, transactions, deviceToken);

        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * Identifies the transaction by numeric id under deviceToken; no result body is parsed.
     */
    @Override
    public void revertIncompleteTransactionAfterOffline(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            long transactionId, String deviceToken
    ) throws Exception {

        HttpConnection connection = connectionHelper
                .getRevertIncompleteTransactionAfterOfflineConnection(progressListener, transactionId, deviceToken);

        executeVoidResultTask(successListener, failListener, connection);
    }


    /**
     * Batch form of the method above; because the ids come as a Set, an id can appear at most once
     * in the request.
     */
    @Override
    public void revertIncompleteTransactionsAfterOffline(
            HttpAsyncTaskSuccessListener<Void> successListener, HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener, Set<Long> transactionIds, String deviceToken
    ) throws Exception {
        HttpConnection connection = connectionHelper
                .getRevertIncompleteTransactionsAfterOfflineConnection(progressListener, transactionIds, deviceToken);

        executeVoidResultTask(successListener, failListener, connection);
    }


    /**
     * Sends cardId, pin and the discount ranges under accessToken.
     */
    @Override
    public void commitOnlineTransaction(
            HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, String pin, Collection<DiscountRange> discountRanges,
            String accessToken
    ) throws Exception {

        HttpConnection connection = connectionHelper.getCommitOnlineTransactionConnection(progressListener, cardId, pin, discountRanges, accessToken);

        new HttpResolveOnWorkerAsyncTask<CustomerDetailsWrapper>(successListener, failListener,
                connection) {

            @Override
            protected CustomerDetailsWrapper resolveResultOnWorker(String responseData) throws Exception {
                // The wrapper, including its flag, is parsed straight from the response, whereas
                // registerAnonymousCustomer builds its wrapper itself.
                return responseResolver.resolveCustomerWrapper(responseData);
            }
        }.execute();
    }

    /**
     * Identifies the employee by numeric id plus password and deviceId; shares parsing with
     * getBusinessData via handleLoginInfoResult, so both deliver an EmployeeLoginResult.
     */
    @Override
    public void loginEmployee(
            HttpAsyncTaskSuccessListener<EmployeeLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            long employeeId, String password, String deviceId
    ) throws Exception {
        HttpConnection connection = connectionHelper.getLoginEmployeeConnection(progressListener, employeeId, password, deviceId);

        handleLoginInfoResult(successListener, failListener, connection);
    }

    /**
     * Uses deviceId with accessToken instead of employee credentials, yet yields the same
     * EmployeeLoginResult type as loginEmployee.
     */
    @Override
    public void getBusinessData(
            HttpAsyncTaskSuccessListener<EmployeeLoginResult> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String deviceId, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getBusinessDataConnection(progressListener, deviceId, accessToken);

        handleLoginInfoResult(successListener, failListener, connection);
    }

    /**
     * Sends the scanned qrCode text under accessToken; resolveScanQrCodeResult turns the reply
     * into a TerminalScanResult.
     */
    @Override
    public void scanQrCode(
            HttpAsyncTaskSuccessListener<TerminalScanResult> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String qrCode, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getScanQrCodeConnection(progressListener, qrCode, accessToken);

        new HttpResolveOnWorkerAsyncTask<TerminalScanResult>(successListener, failListener,
                connection) {

            @Override
            protected TerminalScanResult resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveScanQrCodeResult(responseData);
            }
        }.execute();

    }

    /**
     * Passes the name, email and phone filters to the helper as given; the reply is parsed into
     * one SearchCustomerPage.
     */
    @Override
    public void fetchSearchCustomerPage(
            HttpAsyncTaskSuccessListener<SearchCustomerPage> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String name, String email, String phone, int page,
            int maxResults, String accessToken
    ) throws Exception {
        // Paging state, namely page and maxResults, is passed through unchanged on every call. The
        // caller must carry it from one page request to the next.
        HttpConnection connection = connectionHelper.getSearchCustomerPageConnection(
                progressListener, name, email, phone, page, maxResults, accessToken
        );

        new HttpResolveOnWorkerAsyncTask<SearchCustomerPage>(successListener, failListener,
                        connection) {

            @Override
            protected SearchCustomerPage resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveSearchCustomerPage(responseData);
            }
        }.execute();
    }


    /**
     * amount is a double and currency a String, both forwarded unchanged; the reply is parsed into
     * the updated TransactionDetails.
     */
    @Override
    public void addAmount(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, double amount, String currency, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getAddAmountConnection(progressListener, cardId, amount, currency, accessToken);

        new HttpResolveOnWorkerAsyncTask<TransactionDetails>(successListener, failListener,
                connection) {

            @Override
            protected TransactionDetails resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveTransactionDetails(responseData);
            }
        }.execute();
    }

    /**
     * Starts a transaction for cardId under accessToken.
     */
    @Override
    public void startNewTransaction(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getStartNewTransactionConnection(progressListener, cardId, accessToken);

        new HttpResolveOnWorkerAsyncTask<TransactionDetails>(successListener, failListener,
                        connection) {

            @Override
            protected TransactionDetails resolveResultOnWorker(String responseData) throws Exception {
                // Uses resolveNewTransactionDetails, while addAmount, addMerchantItems and
                // revertOperation use resolveTransactionDetails; swapping them changes how this
                // reply is read.
                return responseResolver.resolveNewTransactionDetails(responseData);
            }
        }.execute();
    }

    /**
     * Single-item convenience form that delegates to addMerchantItems, so both share one request
     * and parsing path.
     */
    @Override
    public void addMerchantItem(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, final long merchantItemId, final int itemQuantity, String accessToken
    ) throws Exception {
        // Double-brace initialization builds an anonymous HashMap subclass; the parameters are
        // final so its initializer can capture them. For merchantItemId 42 and itemQuantity 3 the
        // map is {42=3}, giving the same request as addMerchantItems with that one-entry map.
        Map<Long, Integer> itemQuantities = new HashMap<Long, Integer>(){{
            put(merchantItemId, itemQuantity);
        }};

        addMerchantItems(successListener, failListener, progressListener, cardId, itemQuantities,
                accessToken);
    }

    /**
     * Keys are item ids and values quantities. Keys are unique, so each item id appears at most
     * once per request; the caller must combine quantities for the same id before calling.
     */
    @Override
    public void addMerchantItems(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, Map<Long, Integer> itemQuantities, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getAddMerchantItemsConnection(progressListener, cardId, itemQuantities, accessToken);

        new HttpResolveOnWorkerAsyncTask<TransactionDetails>(successListener, failListener,
                connection) {

            @Override
            protected TransactionDetails resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveTransactionDetails(responseData);
            }
        }.execute();
    }

    /**
     * Reverts by cardId rather than by operation id, and reports only success or failure.
     */
    @Override
    public void revertTransaction(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getRevertTransactionConnection(progressListener, cardId, accessToken);

        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * Reverts a single operation by its numeric id; the reply is parsed like addAmount's into
     * TransactionDetails.
     */
    @Override
    public void revertOperation(
            HttpAsyncTaskSuccessListener<TransactionDetails> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            long operationId, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getRevertOperationConnection(progressListener, operationId, accessToken);

        new HttpResolveOnWorkerAsyncTask<TransactionDetails>(successListener, failListener,
                connection) {

            @Override
            protected TransactionDetails resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveTransactionDetails(responseData);
            }
        }.execute();
    }

    /**
     * Requires the customer's pin alongside cardId; no result body is parsed.
     */
    @Override
    public void giveCashback(
            HttpAsyncTaskSuccessListener<Void> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, String pin, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getGiveCashbackConnection(progressListener, cardId, pin, accessToken);

        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * Here cardId is the first data argument, while registerCustomer takes it after phone. Each
     * method forwards its arguments in its own order, so callers must match each signature.
     */
    @Override
    public void updateCustomerDetails(
            HttpAsyncTaskSuccessListener<CustomerDetails> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, String email, String name, Gender gender, Date birthdate,
            String country, String city, String state, String address,
            String zip, String phone, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getUpdateCustomerConnection(
                progressListener, cardId, email, name, gender, birthdate, country, city,
                state, address, zip, phone, accessToken
        );

        // Reply parsed by resolveCustomerDetails, the same resolver registerCustomer uses.
        new HttpResolveOnWorkerAsyncTask<CustomerDetails>(successListener, failListener,
                connection) {

            @Override
            protected CustomerDetails resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveCustomerDetails(responseData);
            }
        }.execute();
    }

    /**
     * Sends the full profile plus cardId under accessToken and delivers the parsed
     * CustomerDetails.
     */
    @Override
    public void registerCustomer(
            HttpAsyncTaskSuccessListener<CustomerDetails> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String email, String name, Gender gender, Date birthdate, String country,
            String city, String state, String address, String zip,
            String phone, String cardId, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getRegisterCustomerConnection(
                progressListener, email, name, gender, birthdate, country, city, state,
                address, zip, phone, cardId, accessToken
        );

        new HttpResolveOnWorkerAsyncTask<CustomerDetails>(successListener, failListener,
                connection) {

            @Override
            protected CustomerDetails resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveCustomerDetails(responseData);
            }
        }.execute();
    }

    /**
     * Registers by cardId alone; the reply holds CustomerDetails, which the task wraps itself.
     */
    @Override
    public void registerAnonymousCustomer(
            HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper
            .getRegisterAnonymousCustomerConnection(progressListener, cardId, accessToken);

        new HttpResolveOnWorkerAsyncTask<CustomerDetailsWrapper>(successListener, failListener,
                connection) {

            @Override
            protected CustomerDetailsWrapper resolveResultOnWorker(String responseData) throws Exception {
                CustomerDetails customerDetails = responseResolver.resolveCustomerDetails(responseData);
                // The second wrapper argument is fixed to true here for every success, unlike
                // commitOnlineTransaction, whose wrapper comes from the response.
                return new CustomerDetailsWrapper(customerDetails, true);
            }
        }.execute();
    }

    /**
     * rewardId and exchangeType are forwarded with cardId and pin; resolveGiveRewardResult builds
     * the delivered GiveRewardResult.
     */
    @Override
    public void giveReward(
            HttpAsyncTaskSuccessListener<GiveRewardResult> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            long rewardId, Reward.ExchangeType exchangeType, String cardId,
            String pin, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getGiveRewardConnection(
                progressListener, rewardId, exchangeType, cardId, pin, accessToken
        );


        new HttpResolveOnWorkerAsyncTask<GiveRewardResult>(successListener, failListener,
                connection) {

            @Override
            protected GiveRewardResult resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveGiveRewardResult(responseData);
            }
        }.execute();
    }


    /**
     * Sends voucherQr and pin under accessToken; the delivered String comes from the response, as
     * the comment in the task notes.
     */
    @Override
    public void useBookedVoucher(
            HttpAsyncTaskSuccessListener<String> successListener, HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener, String voucherQr, String pin,
            String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getUseBookedVoucherConnection(
                progressListener, voucherQr, pin, accessToken
        );


        new HttpResolveOnWorkerAsyncTask<String>(successListener, failListener,
                connection) {

            @Override
            protected String resolveResultOnWorker(String responseData) throws Exception {
                // The success value is whatever String resolveQrCodeResult extracts from the body.
                // It is not derived from the voucherQr argument.
                return responseResolver.resolveQrCodeResult(responseData);
            }
        }.execute();

    }

    /**
     * failListener is typed GenericFailListener here and passed to the task where most methods
     * pass an HttpAsyncTaskFailListener.
     */
    @Override
    public void registerCashVoucher(
            HttpAsyncTaskSuccessListener<Voucher> successListener, GenericFailListener failListener,
            HttpRequestProgressListener progressListener, String cardId,
            VoucherTemplate voucherTemplate, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getRegisterCashVoucherConnection(
                progressListener, cardId, voucherTemplate, accessToken
        );

        new HttpResolveOnWorkerAsyncTask<Voucher>(successListener, failListener,
                connection) {

            @Override
            protected Voucher resolveResultOnWorker(String responseData) throws Exception {
                // The body must be a JSON object: a top-level array or other non-object text makes
                // the JSONObject constructor throw JSONException before resolveVoucher runs.
                return responseResolver.resolveVoucher(new JSONObject(responseData));
            }
        }.execute();

    }

    /**
     * voucher is final so the anonymous task can capture it for its result.
     */
    @Override
    public void revertCashVoucher(
            HttpAsyncTaskSuccessListener<String> successListener, GenericFailListener failListener,
            HttpRequestProgressListener progressListener, final Voucher voucher,
            String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getRevertCashVoucherConnection(
                progressListener, voucher, accessToken
        );

        new HttpResolveOnWorkerAsyncTask<String>(successListener, failListener,
                connection) {

            @Override
            protected String resolveResultOnWorker(String responseData) throws Exception {
                // The response body is ignored; success delivers the QR code of the voucher
                // argument, read when the task resolves rather than when this method is called.
                return voucher.getQrCode();
            }
        }.execute();
    }

    /**
     * Sends cardId and referralCode under accessToken; the reply becomes an
     * ApplyReferralCodeResult.
     */
    @Override
    public void applyReferralCode(
            HttpAsyncTaskSuccessListener<ApplyReferralCodeResult> successListener,
            HttpAsyncTaskFailListener failListener, HttpRequestProgressListener progressListener,
            String cardId, String referralCode, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper
                .getApplyReferralCodeConnection(progressListener, cardId, referralCode, accessToken);

        new HttpResolveOnWorkerAsyncTask<ApplyReferralCodeResult>(successListener, failListener,
                connection) {

            @Override
            protected ApplyReferralCodeResult resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveApplyReferralCodeResult(responseData);
            }
        }.execute();
    }

    /**
     * Authenticates with deviceToken rather than an access token; subject and body are forwarded
     * as given and no result is parsed.
     */
    @Override
    public void sendEmailToAdmin(
            HttpAsyncTaskSuccessListener<Void> successListener, HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener, String subject, String body, String deviceToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getSendEmailToAdminConnection(
                progressListener, subject, body, deviceToken
        );

        executeVoidResultTask(successListener, failListener, connection);
    }

    /**
     * newPassword is final so the task below can return it.
     */
    @Override
    public void changeEmployeePassword(
            HttpAsyncTaskSuccessListener<String> successListener, HttpAsyncTaskFailListener failListener,
            HttpRequestProgressListener progressListener, String currentPassword,
            final String newPassword, String reNewPassword, String accessToken
    ) throws Exception {
        HttpConnection connection = connectionHelper.getChangeEmployeePasswordConnection(
                progressListener, currentPassword, newPassword, reNewPassword, accessToken
        );

        new HttpResolveOnWorkerAsyncTask<String>(successListener, failListener,
                connection) {

            @Override
            protected String resolveResultOnWorker(String responseData) throws Exception {
                // The body is ignored and success delivers the newPassword argument. reNewPassword
                // is only forwarded to the request; this class never compares it with newPassword.
                return newPassword;
            }
        }.execute();
    }

    /**
     * Shared by registerDevice and checkDeviceRegistration so both parse their replies into a
     * DeviceRegistrationResult the same way.
     */
    private void handleDeviceRegistrationResult(
            HttpAsyncTaskSuccessListener<DeviceRegistrationResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpConnection connection
    ) {
        new HttpResolveOnWorkerAsyncTask<DeviceRegistrationResult>(successListener, failListener,
                connection) {

            @Override
            protected DeviceRegistrationResult resolveResultOnWorker(String responseData) throws Exception {
                return responseResolver.resolveDeviceRegistrationResult(responseData);
            }
        }.execute();
    }

    /**
     * Shared by loginEmployee and getBusinessData. Its resolveResultOnWorker declares only
     * JSONException and ParseException, so if resolveEmployeeLoginResult ever throws another
     * checked exception this throws clause must widen.
     */
    private void handleLoginInfoResult(
            HttpAsyncTaskSuccessListener<EmployeeLoginResult> successListener,
            HttpAsyncTaskFailListener failListener,
            HttpConnection connection
    ) {
        new HttpResolveOnWorkerAsyncTask<EmployeeLoginResult>(successListener, failListener,
                connection) {

            @Override
            protected EmployeeLoginResult resolveResultOnWorker(String responseData) throws JSONException, ParseException {
                return responseResolver.resolveEmployeeLoginResult(responseData);
            }
        }.execute();
    }

}
