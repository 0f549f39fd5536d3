/*
 * Drives the terminal's main screen in one of two modes. Online, a scanned QR code is checked with
 * the server and leads to a voucher, registration, referral or transaction flow. Offline, a
 * scanned code only asks for an amount, which is queued as an offline transaction. The constructor
 * wires up the storages, the API communicator and the logo manager, reads either the saved state
 * or the launch extras, and then applies the matching mode to the view. Program, business, venue,
 * the last QR code, the scanned customer and any incomplete transaction are filled by one callback
 * and read by later dialog callbacks, so those callbacks depend on an earlier successful scan.
 */
package com.jalmevel.android.terminal.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;

import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.model.dto.Business;
import com.jalmevel.android.common.model.dto.CurrencyRate;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.ApplyReferralDialog;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.UseBookedVoucherDialog;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.manager.BusinessLogoImageManager;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.EmployeeLoginResult;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;
import com.jalmevel.android.terminal.model.dto.TerminalScanResult;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;
import com.jalmevel.android.terminal.settings.BusinessStorage;
import com.jalmevel.android.terminal.settings.BusinessStorageFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.storage.OfflineTransactionsStorage;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;
import com.jalmevel.android.terminal.view.MainView;
import com.jalmevel.android.terminal.view.activity.CustomerProfileActivity;
import com.jalmevel.android.terminal.view.activity.OfflineTransactionsListActivity;
import com.jalmevel.android.terminal.view.activity.SettingsActivity;
import com.jalmevel.android.terminal.view.activity.TransactionActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Besides the main presenter role, it implements the booked-voucher dialog, referral dialog and
 * image download listeners, so it passes itself as the callback to those dialogs and to the logo
 * manager.
 */
public class MainPresenterImpl implements
        MainPresenter, 
        UseBookedVoucherDialog.OnBookedVoucherDialogDismissedListener,
        ApplyReferralDialog.OnApplyReferralDialogListener,
        ImageDownloadListener {
    /**
     * Tag handed to each GenericFailListener created below.
     */
    private static final String LOG_TAG = MainPresenterImpl.class.getSimpleName();

    // saved instance state
    private static final String SAVE_TAG_PROGRAM = "SAVE_TAG_PROGRAM";
    private static final String SAVE_TAG_BUSINESS = "SAVE_TAG_BUSINESS";
    private static final String SAVE_TAG_VENUE_NAME = "SAVE_TAG_VENUE_NAME";
    private static final String SAVE_TAG_IS_IN_OFFLINE_MODE = "SAVE_TAG_IS_IN_OFFLINE_MODE";
    /**
     * The QR code is saved so that a restored offline screen can reopen the enter-amount dialog
     * for it.
     */
    private static final String SAVE_TAG_QR_CODE = "SAVE_TAG_QR_CODE";

    // image downloads
    private static final String IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO = "IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO";

    // activity request codes
    private static final int REQUEST_CODE_STANDARD_REGISTRATION = 15;
    /**
     * onActivityResult switches on these two values; any other request code matches no case and
     * does nothing.
     */
    private static final int REQUEST_CODE_TRANSACTION = 16;

    /**
     * Set once in the constructor and used by every callback to drive the screen.
     */
    private MainView view;
    private Context context;
    private LocalBroadcastManager localBroadcastManager;

    private EmployeeStorage employeeStorage;
    private SettingsStorage settingsStorage;
    private TerminalApiCommunicator apiCommunicator;
    private BusinessStorage businessStorage;
    private OfflineTransactionsStorage offlineTransactionsStorage;
    /**
     * Built with this presenter as its download listener, and logo requests carry
     * IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO, the tag onImageDownloaded checks.
     */
    private BusinessLogoImageManager businessLogoImageManager;

    /**
     * Filled from the launch extras, the saved state, an auto-login result or a business-data
     * reload; online code such as setTabs and the scan callbacks reads program without a null
     * check, so it must be set before they run.
     */
    private Program program;
    private Business business;
    private String venueName;
    /**
     * Epoch milliseconds of the last program load; onResume compares it with the application's
     * last merchant-update time to decide whether to reload.
     */
    private long lastReloadProgramTime;

    /**
     * Read from the extras or the saved state; the offline switch, auto-login success and an
     * offline transaction result change it and then recreate the view.
     */
    private boolean isInOfflineMode;
    /**
     * Business currency first, then each rate's target symbol in rate order, e.g. a EUR business
     * with rates to USD and GBP gives [EUR, USD, GBP]; it is filled only in the constructor and
     * fed to the enter-amount dialog.
     */
    private List<String> currencies = new ArrayList<>();

    // new transaction details
    private String qrCode;   // available also for restored view

    // continue old transaction details
    private CustomerDetailsWrapper customer;
    /**
     * Both come from the last scan result; the customer can then be replaced by standard or
     * anonymous registration or by an applied referral before a transaction screen starts.
     */
    private TransactionDetails incompleteTransaction;

    //Device
    private String uniqueAppId;

    /**
     * The order of steps matters: storages and the currency list are ready before any state is
     * read, because restoring can already open the enter-amount dialog with that list. The mode
     * setup runs last because it reads the restored fields. An offline start from extras leaves
     * program, business and venueName null.
     */
    public MainPresenterImpl(MainView view, Context context, Bundle intentExtras, Bundle savedInstanceState) throws Exception {
        this.view = view;
        this.context = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(context);
        businessStorage = new BusinessStorageFactory().getBusinessStorage(context);
        TerminalStorageFactory tsf = TerminalStorageFactory.getInstance(context);
        offlineTransactionsStorage = tsf.getOfflineTransactionsStorage();
        businessLogoImageManager = new BusinessLogoImageManager(context, this, tsf, settingsStorage);
        // Counts construction as a program load, so onResume reloads only for merchant updates
        // made after this moment.
        lastReloadProgramTime = new Date().getTime();
        // Kept for the sign-in call after a successful switch back to online mode.
        uniqueAppId = JalmevelTerminalApplication.getUniqueIdentifier(context);
        // Business currency plus rate targets are gathered only in the rate branch; without rates
        // the list stays empty.
        if (!Is.empty(businessStorage.getCurrencyRates())) {
            currencies.add(businessStorage.getCurrency());
            for (CurrencyRate currencyRate : businessStorage.getCurrencyRates()) {
                currencies.add(currencyRate.getCurrencySymbolTo());
            }
        }

        // prepare fields
        if (savedInstanceState != null) {
            // Restoring also reloads the logo and may reopen the offline amount dialog for a
            // pending code.
            onRestoreInstanceState(savedInstanceState);
        } else {
            // Bundle.getBoolean returns false for a missing key, so a launch without this extra
            // starts online.
            isInOfflineMode = intentExtras.getBoolean("OFFLINE_MODE");

            if (!isInOfflineMode) {
                // Only an online start reads these values; the logo is looked up right away from
                // the business just read.
                program = intentExtras.getParcelable("PROGRAM");
                business = intentExtras.getParcelable("BUSINESS");
                venueName = intentExtras.getString("VENUE_NAME");
                setBusinessLogoImage();
            }
        }

        // The mode setup runs for fresh and restored presenters alike, because the listeners and
        // tabs are not part of the saved state.
        if (isInOfflineMode) {
            setOfflineMode();
        } else {
            setOnlineMode();
        }

        // The navigation menu depends on the stored offline-work permission, and the header pairs
        // the stored business name with venueName, which can be null offline.
        view.setNavigationMenu(businessStorage.isOfflineWorkAllowed());
        view.setNavigationMenuHeader(businessStorage.getName(), venueName);
    }

    /**
     * Offline tabs get no program sections and null program and business, so this path works
     * without a loaded program; when the stored employee name check fails, the offline-mode string
     * is shown instead.
     */
    private void setOfflineMode() {
        if (Is.empty(employeeStorage.getName())) {
            view.setEmployeeName(R.string.offline_mode);
        } else {
            view.setEmployeeName(employeeStorage.getName());
        }

        view.showSwitchToOnlineModeButton();

        // The first and last flags come from isInOfflineMode, so here they are false and true.
        view.setTabs(
                !isInOfflineMode,
                false,
                false,
                false,
                false,
                null,
                null,
                isInOfflineMode);
    }

    /**
     * Sets up the scan listeners once per presenter; only checkQrCode's online branch uses them,
     * so in offline mode they stay null. setTabs reads the program, which must be loaded here.
     */
    private void setOnlineMode() {
        view.setEmployeeName(employeeStorage.getName());
        setTabs();

        // Shared by every scan failure: it restarts the camera and hides the loading bar so the
        // next scan can begin.
        final Runnable scanQrCodeFailCallback = new Runnable() {
            @Override
            public void run() {
                view.resumeCameraPreview();
                view.showHorizontalLoadingIndicator(false);
            }
        };

        // With no connection and offline work allowed, the operator is offered a switch to offline
        // mode instead of the generic handling; dismissing that dialog resumes the camera in
        // onSwitchToOfflineModeDialogDismissed.
        scanQrCodeFailListener = new GenericFailListener(LOG_TAG, view, scanQrCodeFailCallback) {
            @Override
            public void onNoConnection() {
                if (businessStorage.isOfflineWorkAllowed()) {
                    view.showSwitchToOfflineModeDialog();
                } else {
                    super.onNoConnection();
                }
            }
        };

        // Result handling has a fixed priority: a voucher first, then a known customer with a
        // non-zero id, and only then the card status. Each dead end shows a message and resumes
        // the camera preview so scanning can go on.
        scanQrCodeSuccessListener = new HttpAsyncTaskSuccessListener<TerminalScanResult>() {
            @Override
            public void onSuccess(TerminalScanResult result) {
                view.showHorizontalLoadingIndicator(false);
                // Stored before branching so the later start and continue transaction callbacks
                // can read them.
                incompleteTransaction = result.getTransaction();
                customer = result.getCustomerDetails();
                Voucher voucher = result.getVoucher();

                if (voucher != null) {
                    if (voucher.isUsed()) {
                        view.showMessage(R.string.err_voucher_already_used);
                        view.resumeCameraPreview();
                    } else if (voucher.isInvalid()) {
                        view.showMessage(R.string.err_invalid_voucher);
                        view.resumeCameraPreview();
                    } else {
                        // An unused and valid voucher opens the booked-voucher dialog in the
                        // program's currency; its dismissal resumes the camera through
                        // onBookedVoucherDialogDismissed.
                        view.showUseBookedVoucherDialog(MainPresenterImpl.this, voucher,
                                settingsStorage.isRequirePin(), program.getCurrency());
                    }

                } else if ((customer != null && customer.getId() != 0)) {
                    proceedWithValidCustomer();

                } else {
                    switch (result.getStatus()) {
                        case VALID_FOR_REGISTRATION:
                            // A maximum of zero or less means no limit; e.g. a maximum of 50 with
                            // 50 users refuses registration, while 49 users lets it go on.
                            if (settingsStorage.getMaxUsers() > 0 &&
                                    settingsStorage.getUsersCount() >= settingsStorage.getMaxUsers()) {
                                view.showMessage(R.string.err_max_number_of_users_reached);
                                view.resumeCameraPreview();
                            } else {
                                // The buttons of this dialog lead to
                                // onStandardRegistrationButtonClicked and
                                // onAnonymousRegistrationButtonClicked.
                                view.showContinueWithRegistrationDialog(settingsStorage.isAllowUserNoRegistration());
                            }

                            break;
                        case DISABLED:
                            view.showMessage(R.string.warning_disabled_scanned_card);
                            view.resumeCameraPreview();
                            break;
                        case INVALID:
                            view.showMessage(R.string.warning_invalid_scanned_card);
                            view.resumeCameraPreview();
                            break;
                        // Any status not listed above gets the unknown-status warning.
                        default:
                            view.showMessage(R.string.warning_unknown_card_status);
                            view.resumeCameraPreview();
                    }
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without extras are ignored, so neither the program reload
        // nor the registration follow-up runs.
        if (resultCode != Activity.RESULT_OK || data.getExtras() == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_TRANSACTION:
                Bundle extras = data.getExtras();

                if (extras != null) {
                    // A missing flag reads as online.
                    isInOfflineMode = extras.getBoolean("OFFLINE_MODE", false);

                    // The id the transaction activity reports is handed to business storage's
                    // deletion queue.
                    long id = extras.getLong("INCOMPLETE_TRANSACTION_ID");
                    businessStorage.addIncompleteTransactionForDeletion(id);

                    // Kept so a recreated offline screen can offer the amount dialog for this
                    // card.
                    qrCode = extras.getString("QR_CODE");

                    if (isInOfflineMode) {
                        // After recreation, the saved isInOfflineMode and qrCode make
                        // onRestoreInstanceState open the enter-amount dialog.
                        view.recreate();
                        return;
                    }
                }

                // The program is reloaded after every transaction result that reaches this point;
                // a switch to offline mode has returned above.
                reloadProgram();
                break;
            case REQUEST_CODE_STANDARD_REGISTRATION:
                // The profile activity returns the registered customer; once wrapped, it follows
                // the same path as a customer found by scanning.
                CustomerDetails cd = data.getExtras().getParcelable("EXTRA_TAG_CUSTOMER");
                customer = new CustomerDetailsWrapper(cd, true);
                proceedWithValidCustomer();
                break;
        }
    }

    /**
     * Keys must match those read in onRestoreInstanceState; the customer and the incomplete
     * transaction are not saved, so they are null after a restore until the next scan.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVE_TAG_PROGRAM, program);
        outState.putParcelable(SAVE_TAG_BUSINESS, business);
        outState.putString(SAVE_TAG_VENUE_NAME, venueName);
        outState.putBoolean(SAVE_TAG_IS_IN_OFFLINE_MODE, isInOfflineMode);
        outState.putString(SAVE_TAG_QR_CODE, qrCode);
    }

    /**
     * Called from the constructor, so these fields are filled before the mode setup reads them.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        program = savedInstanceState.getParcelable(SAVE_TAG_PROGRAM);
        business = savedInstanceState.getParcelable(SAVE_TAG_BUSINESS);
        venueName = savedInstanceState.getString(SAVE_TAG_VENUE_NAME);
        isInOfflineMode = savedInstanceState.getBoolean(SAVE_TAG_IS_IN_OFFLINE_MODE);
        qrCode = savedInstanceState.getString(SAVE_TAG_QR_CODE);
        setBusinessLogoImage();

        // An offline screen with a pending code reopens the amount dialog, e.g. after a
        // transaction result switched to offline mode.
        if (isInOfflineMode && !Is.empty(qrCode)) {
            view.showEnterAmountDialog(qrCode, currencies);
        }
    }

    /**
     * Undoes the receiver registration made in onResume.
     */
    @Override
    public void onPause() {
        localBroadcastManager.unregisterReceiver(dataChangedBroadcastReceiver);
    }

    /**
     * Offline presenters neither reload, nor listen for merchant updates, nor check queued
     * transactions.
     */
    @Override
    public void onResume() {
        if (isInOfflineMode) {
            return;
        }

        // Reloads only when merchant data changed after the last load; e.g. a last load at t=1000
        // and an update at t=1500 triggers a reload, while an update at t=900 does not.
        if (JalmevelTerminalApplication.getUpdateMerchantLastIntentTime() > lastReloadProgramTime) {
            reloadProgram();
        }

        localBroadcastManager.registerReceiver(dataChangedBroadcastReceiver, new IntentFilter("BROADCAST_TAG_MERCHANTS_DETAILS_UPDATED"));
        // The alert shows when any offline transaction is still unsent or has failed.
        view.showOfflineTransactionsToSendAlert(offlineTransactionsStorage.areAny(OfflineTransaction.Status.NOT_SENT, OfflineTransaction.Status.FAILED));
    }

    /**
     * Only the business logo tag updates the navigation header; other tags are ignored.
     */
    @Override
    public void onImageDownloaded(Bitmap bmp, URL url, String tag) {
        if (IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO.equals(tag)) {
            view.setNavigationMenuHeaderLogo(bmp);
       }
    }

    @Override
    public Program getProgram() {
        return program;
    }

    @Override
    public Business getBusiness() {
        return business;
    }

    /**
     * A failure while signing out is only printed.
     */
    @Override
    public void onLogoutButtonClicked() {
        try {
            JalmevelTerminalApplication.signOut(context, settingsStorage, apiCommunicator, employeeStorage, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsButtonClicked() {
        view.navigateTo(SettingsActivity.class, new Bundle());
    }

    @Override
    public void onOfflineOperationsButtonClicked() {
        view.navigateTo(OfflineTransactionsListActivity.class, new Bundle());
    }

    /**
     * The camera is released before the referral dialog opens; the dialog reports back to this
     * presenter, whose dismissal handler resumes the camera and continues the customer flow.
     */
    @Override
    public void onAddReferral() {
        view.releaseCamera();
        view.showApplyReferralDialog(qrCode, this);
    }

    @Override
    public void onNoReferral() {
        checkForIncompleteTransaction();
    }

    /**
     * Online, a card with queued failed or unsent offline transactions is stopped before any
     * request and the operator is told. Offline, the code goes straight to the amount dialog. The
     * code is stored first because the registration, referral and amount steps read it later.
     */
    @Override
    public void checkQrCode(final String qrCode) {
        this.qrCode = qrCode; // save the code for later

        if (!isInOfflineMode && offlineTransactionsStorage.contains(qrCode, OfflineTransaction.Status.FAILED, OfflineTransaction.Status.NOT_SENT)) {
            view.showCustomerHasOfflineTransactionsDialog();
            return;
        }

        view.showHorizontalLoadingIndicator(true);

        // The loading bar is shown and hidden at once here, since no request is made offline.
        if (isInOfflineMode) {
            view.showEnterAmountDialog(qrCode, currencies);
            view.showHorizontalLoadingIndicator(false);
        } else {
            // The retry is replaced on every call because it captures this call's code; a retry
            // repeats the whole check, including the offline-queue test.
            scanQrCodeFailListener.setRetryOperation(new RetryOperation() {
                @Override
                public void retry() {
                    try {
                        checkQrCode(qrCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public Context getContext() {
                    return context;
                }
            });

            try {
                // The answer arrives in the scan listeners built in setOnlineMode and is sent with
                // the employee access token.
                apiCommunicator.scanQrCode(scanQrCodeSuccessListener, scanQrCodeFailListener, null, qrCode, employeeStorage.getAccessToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The scanned code becomes the new card's id; the result comes back through onActivityResult
     * under the registration request code.
     */
    @Override
    public void onStandardRegistrationButtonClicked() {
        view.hideContinueWithRegistrationDialog();

        Bundle extras = new Bundle();
        extras.putString("EXTRA_TAG_CARD_ID", qrCode);
        view.startActivityForResult(CustomerProfileActivity.class, REQUEST_CODE_STANDARD_REGISTRATION, extras);
    }

    /**
     * The listeners are built on first use and reused afterwards; a retry calls this method again,
     * which hides the dialog and reopens the modal progress before resending.
     */
    @Override
    public void onAnonymousRegistrationButtonClicked() {
        view.hideContinueWithRegistrationDialog();
        view.showModalProgressDialog(true);

        if (registerAnonymousCustomerSuccessListener == null) {
            // On success, the returned customer replaces the scanned one and the normal customer
            // path runs.
            registerAnonymousCustomerSuccessListener = (c) -> {
                view.showModalProgressDialog(false);
                customer = c;
                proceedWithValidCustomer();
            };

            // The fail callback only closes the modal progress, leaving the operator on the main
            // screen.
            registerAnonymousCustomerFailListener = new GenericFailListener(LOG_TAG, view, new Runnable() {
                @Override
                public void run() {
                    view.showModalProgressDialog(false);
                }
            });

            registerAnonymousCustomerFailListener.setRetryOperation(new RetryOperation() {
                @Override
                public void retry() {
                    onAnonymousRegistrationButtonClicked();
                }

                @Override
                public Context getContext() {
                    return context;
                }
            });
        }

        try {
            apiCommunicator.registerAnonymousCustomer(registerAnonymousCustomerSuccessListener, registerAnonymousCustomerFailListener, null, qrCode, employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an offline transaction from the employee id, the saved QR code, the amount, the
     * optional foreign currency and the current time, and queues it as not sent.
     */
    @Override
    public void onEnterAmountConfirmed() {
        Editable amount = view.getAmountEditable();

        // A lone "." is refused like an empty amount, as Double.parseDouble(".") throws.
        if (Is.empty(amount) || amount.toString().trim().equals(".")) {
            view.setEnterAmountError(R.string.err_empty_amount);
            return;
        }

        // the currency is stored only when it differs from the business currency
        String currency = view.getEnterAmountDialogCurrency();
        // With a EUR business, choosing USD stores USD, while choosing EUR or no currency stores
        // null.
        String foreignCurrency = currency != null && !currency.equals(businessStorage.getCurrency()) ? currency : null;

        // The amount is trimmed before parsing, so " 12.5 " becomes 12.5.
        OfflineTransaction transaction = new OfflineTransaction(
                employeeStorage.getId(),
                qrCode,
                Double.parseDouble(amount.toString().trim()),
                foreignCurrency,
                new Date(),
                OfflineTransaction.Status.NOT_SENT);

        // When storage refuses the transaction, only the dialog closes and no success message is
        // shown.
        if (offlineTransactionsStorage.addOfflineTransaction(transaction)) {
            view.closeEnterAmountDialog();
            view.resumeCameraPreview();
            view.showMessage(R.string.info_completion_success);
        } else {
            view.closeEnterAmountDialog();
        }
    }

    @Override
    public void onEnterAmountDialogDismissed() {
        view.resumeCameraPreview();
    }

    @Override
    public void onOpenOfflineTransactionsButton() {
        view.navigateTo(OfflineTransactionsListActivity.class, new Bundle());
    }

    /**
     * Logs in again with the stored employee id and password. On success the mode flips, the
     * program data is taken from the result, the sign-in state is stored and the view is
     * recreated. The listeners are built once and reused on later clicks.
     */
    @Override
    public void onSwitchToOnlineModeButtonClicked() {
        qrCode = null; // drop old code

        if (autoLoginFailListener == null) {
            autoLoginFailListener = new GenericFailListener(LOG_TAG, view, new Runnable() {
                @Override
                public void run() {
                    view.enableSwitchToOnlineModeButton(true);
                }
            });
        }

        if (autoLoginSuccessListener == null) {
            autoLoginSuccessListener = new HttpAsyncTaskSuccessListener<EmployeeLoginResult>() {
                @Override
                public void onSuccess(EmployeeLoginResult result) {
                    // Cleared before recreation so the saved state carries the online mode into
                    // the new screen.
                    isInOfflineMode = false;

                    program = result.getProgram();
                    business = result.getBusiness();
                    venueName = result.getPosVenueName();

                    JalmevelTerminalApplication.onSignedIn(context, employeeStorage, settingsStorage,
                            result, employeeStorage.getId(), employeeStorage.getPassword(), uniqueAppId);

                    view.recreate();
                }
            };
        }

        // The button stays disabled until the fail callback re-enables it or recreation replaces
        // the screen.
        view.enableSwitchToOnlineModeButton(false);

        try {
            apiCommunicator.loginEmployee(
                    autoLoginSuccessListener,
                    autoLoginFailListener,
                    null,
                    employeeStorage.getId(),
                    employeeStorage.getPassword(),
                    JalmevelTerminalApplication.getUniqueIdentifier(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isInOfflineMode() {
        return isInOfflineMode;
    }

    /**
     * The recreated screen reads the saved flag and starts offline.
     */
    @Override
    public void onShowSwitchToOfflineModeButtonClicked() {
        isInOfflineMode = true;
        view.recreate();
    }

    @Override
    public void onSwitchToOfflineModeDialogDismissed() {
        view.resumeCameraPreview();
        view.showHorizontalLoadingIndicator(false);
    }

    @Override
    public void onCustomerHasOfflineTransactionsDialogDismissed() {
        view.resumeCameraPreview();
    }

    @Override
    public void onChangeEmployeePasswordButtonClicked() {
        view.showChangeEmployeePasswordDialog(true);
    }

    /**
     * Checks run in order and stop at the first failure: the current, new and repeated fields must
     * be filled, the new length must be within limits when both limits are positive, the new
     * password must differ from the current one, and the repeat must match.
     */
    @Override
    public void onEmployeePasswordChangeButtonClicked() {
        Editable currentPasswordEditable = view.getEmployeeCurrentPasswordEditable();

        if (Is.empty(currentPasswordEditable)) {
            view.setEmployeeCurrentPasswordError(R.string.err_invalid_current_password);
            return;
        }

        Editable newPasswordEditable = view.getEmployeeNewPasswordEditable();

        if (Is.empty(newPasswordEditable)) {
            view.setEmployeeNewPasswordError(R.string.err_empty_password);
            return;
        }

        Editable reNewPasswordEditable = view.getEmployeeReNewPasswordEditable();

        if (Is.empty(reNewPasswordEditable)) {
            view.setEmployeeNewRePasswordError(R.string.err_empty_password);
            return;
        }


        String currentPassword = currentPasswordEditable.toString().trim();
        String newPassword = newPasswordEditable.toString().trim();
        String reNewPassword = reNewPasswordEditable.toString().trim();

        int minPwLength = settingsStorage.getMinPasswordLength();
        int maxPwLength = settingsStorage.getMaxPasswordLength();
        // E.g. limits of 6 and 20 reject a 5-character or a 21-character password, and a limit of
        // zero turns the length check off.
        if (maxPwLength > 0 && minPwLength > 0 && (minPwLength > newPassword.length() || newPassword.length() > maxPwLength)) {
            view.setEmployeeNewPasswordError(R.string.err_password_length, minPwLength, maxPwLength);
            return;
        }

        if (currentPassword.equals(newPassword)) {
            view.setEmployeeNewPasswordError(R.string.err_password_is_same);
            return;
        }

        if (!newPassword.equals(reNewPassword)) {
            view.setEmployeeNewRePasswordError(R.string.err_password_not_match);
            return;
        }

        // ready to change the password

        if (changeEmployeePasswordSuccessListener == null) {
            // The success listener is built once with the fail listener below; the fail listener
            // maps an HTTP 403 to a wrong current password and passes any other error to the
            // generic handling.
            changeEmployeePasswordSuccessListener = new HttpAsyncTaskSuccessListener<String>() {
                @Override
                public void onSuccess(String newPassword) {
                    // Stores the new password the request sent; the server's answer carries none.
                    employeeStorage.setPassword(newPassword);
                    view.showChangeEmployeePasswordDialog(false);
                    view.showMessage(R.string.info_update_success);
                }
            };

            final Runnable changeEmployeePasswordFailCallback = new Runnable() {
                @Override
                public void run() {
                    view.showChangeEmployeePasswordLoader(false);
                    view.enableChangeEmployeePasswordConfirmButton(true);
                }
            };

            changeEmployeePasswordFailListener = new GenericFailListener(LOG_TAG, view, changeEmployeePasswordFailCallback) {
                @Override
                public void onJalmevelException(JalmevelException e, URL url) {
                    if (e.getHttpCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        view.setEmployeeCurrentPasswordError(R.string.err_invalid_current_password);
                        changeEmployeePasswordFailCallback.run();
                    } else {
                        super.onJalmevelException(e, url);
                    }
                }
            };
        }

        // The fail callback restores the loader and button, while success closes the dialog
        // instead.
        view.showChangeEmployeePasswordLoader(true);
        view.enableChangeEmployeePasswordConfirmButton(false);

        try {
            apiCommunicator.changeEmployeePassword(changeEmployeePasswordSuccessListener,
                    changeEmployeePasswordFailListener,
                    null,
                    currentPassword,
                    newPassword,
                    reNewPassword,
                    employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the camera and moves on to the incomplete-transaction check, whether or not a
     * referral was applied.
     */
    @Override
    public void onApplyReferralDialogDismissed() {
        view.resumeCameraPreview();
        checkForIncompleteTransaction();
    }

    /**
     * Only stores the updated customer; the flow moves on in onApplyReferralDialogDismissed.
     */
    @Override
    public void onApplyReferralCodeSuccess(CustomerDetailsWrapper customer) {
        this.customer = customer;
    }

    /**
     * The transaction screen gets a copy of the program cut to the customer's tier, so customer
     * and its tier must be set.
     */
    @Override
    public void onStartNewTransaction() {
        view.clearSearch();
        Bundle extras = new Bundle();
        extras.putParcelable("EXTRA_TAG_PROGRAM", filterByTier(program, customer.getTier().getLevel()));
        extras.putParcelable("EXTRA_TAG_CUSTOMER", customer);
        view.startActivityForResult(TransactionActivity.class, REQUEST_CODE_TRANSACTION, extras);
    }

    /**
     * Also passes the incomplete transaction from the scan so its operations can be continued.
     */
    @Override
    public void onContinueOldTransaction() {
        view.clearSearch();
        Bundle extras = new Bundle();
        extras.putParcelable("EXTRA_TAG_INCOMPLETE_TRANSACTION", incompleteTransaction);
        extras.putParcelable("EXTRA_TAG_CUSTOMER", customer);
        extras.putParcelable("EXTRA_TAG_PROGRAM", filterByTier(program, customer.getTier().getLevel()));
        view.startActivityForResult(TransactionActivity.class, REQUEST_CODE_TRANSACTION, extras);
    }

    @Override
    public void onBookedVoucherDialogDismissed() {
        view.resumeCameraPreview();
    }

    /**
     * Each section flag is set when the program has entries of that kind; the first and last flags
     * give the mode.
     */
    private void setTabs() {
        view.setTabs(
                !isInOfflineMode,
                !Is.empty(program.getMerchantItems()),
                !Is.empty(program.getDiscounts()),
                !Is.empty(program.getRewards()),
                !Is.empty(program.getVoucherTemplates()),
                program,
                business,
                isInOfflineMode);
    }

    /**
     * Used after a reload, when the tabs already exist: it first changes which sections are shown
     * and then refreshes their content.
     */
    private void updateTabs() {
        view.changeTabs(
                !isInOfflineMode,
                !Is.empty(program.getMerchantItems()),
                !Is.empty(program.getDiscounts()),
                !Is.empty(program.getRewards()),
                !Is.empty(program.getVoucherTemplates()));

        view.updateTabs(program, business, isInOfflineMode);
    }

    /**
     * On a first visit, when the program has a referral event for the customer's tier, the
     * referral question comes first; otherwise the flow goes straight to the
     * incomplete-transaction check.
     */
    private void proceedWithValidCustomer() {
        if (program.getReferralEvent(customer.getTier()) != null && customer.isFirstVisit()) {
            view.showAskForReferralDialog(this);
        } else {
            checkForIncompleteTransaction();
        }
    }

    /**
     * An incomplete transaction with operations offers to continue it; otherwise a new transaction
     * starts at once.
     */
    private void checkForIncompleteTransaction() {
        if (incompleteTransaction != null && !Is.empty(incompleteTransaction.getOperations())) {
            view.showContinueOldTransactionDialog(this);
        } else {
            onStartNewTransaction();
        }
    }

    /**
     * The listeners are created once and reused across reloads, and a retry repeats the whole
     * reload.
     */
    private void reloadProgram() {
        view.showMainLoadingIndicator(true);

        if (getBusinessDataFailListener == null) {
            getBusinessDataFailListener = new GenericFailListener(LOG_TAG, view, () -> view.showMainLoadingIndicator(false));
            getBusinessDataFailListener.setRetryOperation(new RetryOperation() {
                @Override
                public void retry() {
                    reloadProgram();
                }

                @Override
                public Context getContext() {
                    return context;
                }
            });
        }

        if (getBusinessDataSuccessListener == null) {
            // A successful reload replaces program, business and venue, stores the business, and
            // refreshes the logo and tabs.
            getBusinessDataSuccessListener = (result) -> {
                view.showMainLoadingIndicator(false);
                program = result.getProgram();
                business = result.getBusiness();
                venueName = result.getPosVenueName();
                businessStorage.setBusiness(business);
                setBusinessLogoImage();
                updateTabs();
            };
        }

        // Stamped when the request starts, so a merchant update that arrives while it is in flight
        // still triggers another reload on the next resume.
        lastReloadProgramTime = new Date().getTime();

        try {
            apiCommunicator.getBusinessData(getBusinessDataSuccessListener, getBusinessDataFailListener, null,
                    JalmevelTerminalApplication.getUniqueIdentifier(context), employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on a deep copy so the presenter's own program keeps every tier. Merchant items,
     * rewards and voucher templates of other tier levels are removed, while discounts are left as
     * they are; e.g. with items at levels 1 and 2 and a level-2 customer, only the level-2 items
     * remain.
     */
    private Program filterByTier(Program p, int tierLevel) {
        Program newProgram = p.deepCopy();

        // Iterator.remove is used so entries can be dropped during the loop without a
        // ConcurrentModificationException.
        for (Iterator<MerchantItem> iterator = newProgram.getMerchantItems().iterator(); iterator.hasNext();) {
            if (iterator.next().getTier().getLevel() != tierLevel) {
                iterator.remove();
            }
        }

        for (Iterator<Reward> iterator = newProgram.getRewards().iterator(); iterator.hasNext();) {
            if (iterator.next().getTier().getLevel() != tierLevel) {
                iterator.remove();
            }
        }

        for (Iterator<VoucherTemplate> iterator = newProgram.getVoucherTemplates().iterator(); iterator.hasNext();) {
            if (iterator.next().getTier().getLevel() != tierLevel) {
                iterator.remove();
            }
        }

        return newProgram;
    }

    /**
     * When there is no thumbnail the exception is printed and the header logo stays unchanged.
     */
    private void setBusinessLogoImage() {
        try {
            Bitmap bmp = businessLogoImageManager.getBusinessLogoImage(business, IMAGE_DOWNLOAD_TAG_BUSINESS_LOGO);
            view.setNavigationMenuHeaderLogo(bmp);
        } catch (NoThumbnailException e) {
            e.printStackTrace();
        }
    }

    // automatic login success listener; used in onSwitchToOnlineModeButtonClicked
    private HttpAsyncTaskSuccessListener<EmployeeLoginResult> autoLoginSuccessListener;

    // failure listener for auto login
    private GenericFailListener autoLoginFailListener;

    /**
     * Created on first use in reloadProgram and kept for later reloads.
     */
    private GenericFailListener getBusinessDataFailListener;
    /**
     * Reads program, business and venue name from the result.
     */
    private HttpAsyncTaskSuccessListener<EmployeeLoginResult> getBusinessDataSuccessListener;

    // scan QR code
    private GenericFailListener scanQrCodeFailListener;
    /**
     * Both scan listeners are built in setOnlineMode and stay null in offline mode.
     */
    private HttpAsyncTaskSuccessListener<TerminalScanResult> scanQrCodeSuccessListener;

    // register anonymous customer
    private HttpAsyncTaskSuccessListener<CustomerDetailsWrapper> registerAnonymousCustomerSuccessListener;
    /**
     * Created on the first anonymous registration together with its retry.
     */
    private GenericFailListener registerAnonymousCustomerFailListener;

    // change employee password
    private HttpAsyncTaskSuccessListener<String> changeEmployeePasswordSuccessListener;
    /**
     * Created on the first password change attempt; the 403 mapping lives here.
     */
    private GenericFailListener changeEmployeePasswordFailListener;

    /**
     * reloads the program when merchant details have been updated
     */
    private BroadcastReceiver dataChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume for the merchant-details update action and removed in
            // onPause; each broadcast triggers a full reload.
            reloadProgram();
        }
    };
}
