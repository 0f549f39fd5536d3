/*
 * Runs the terminal's sign-in sequence as a small state machine. It moves from loading server
 * settings, through merchant sign-in and either device naming or a device-registration check, to
 * employee sign-in, and finally opens MainActivity with the signed-in employee's data. View
 * callbacks and asynchronous API results all funnel into continueWithNextTask, which hides the
 * current step's UI, advances currentState and starts the next step. Tokens and employee data
 * cached in business, employee and settings storage let steps be skipped on later launches. Lost
 * connectivity from any request goes to onNoConnection, which offers a retry and, when enough data
 * is cached, an offline mode that signs employees in locally.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;

import com.jalmevel.android.common.exception.ErrorCode;
import com.jalmevel.android.common.exception.JalmevelException;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.common.model.Triple;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.GenericFailListener;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.dto.BusinessLoginResult;
import com.jalmevel.android.terminal.model.dto.DeviceRegistrationResult;
import com.jalmevel.android.terminal.model.dto.EmployeeLoginResult;
import com.jalmevel.android.terminal.serverchooser.ServerChooserPreference;
import com.jalmevel.android.terminal.settings.BusinessStorage;
import com.jalmevel.android.terminal.settings.BusinessStorageFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.LoginView;
import com.jalmevel.android.terminal.view.activity.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Login presenter has the responsibility of checking whether a valid
 * access (to the server), device and employee token exists. If any (or no)
 * token is cached, it requests to be retrieved from the server.
 */
public class LoginPresenterImpl implements LoginPresenter {

    private static final String LOG_TAG = "LoginPresenterImpl";
    private LoginView view;
    private Context context;
    private TerminalApiCommunicator apiCommunicator;
    private EmployeeStorage employeeStorage;
    private SettingsStorage settingsStorage;
    private BusinessStorage businessStorage;
    private String uniqueAppId;
    /**
     * Every request listener below is created on the first call of its operation and reused for
     * each later call, so their bodies must read shared fields rather than values captured from
     * that first call.
     */
    private ContinueWithNextTaskSuccessListener<BusinessLoginResult> merchantLoginSuccessfulListener;
    private NoConnectionGenericFailListener merchantLoginFailListener;
    private ContinueWithNextTaskSuccessListener<DeviceRegistrationResult> checkDeviceRegistrationSuccessfulListener;
    private NoConnectionGenericFailListener checkDeviceRegistrationFailListener;
    private ContinueWithNextTaskSuccessListener<DeviceRegistrationResult> registerDeviceSuccessfulListener;
    private NoConnectionGenericFailListener registerDeviceFailListener;
    private ContinueWithNextTaskSuccessListener<EmployeeLoginResult> employeeLoginSuccessfulListener;
    private NoConnectionGenericFailListener employeeLoginFailListener;
    private ContinueWithNextTaskSuccessListener<EmployeeLoginResult> getBusinessDataSuccessListener;
    private NoConnectionGenericFailListener getBusinessDataFailListener;
    /**
     * Set to true only by the merchant login success listener and never reset in this class. It
     * decides whether the merchant step leads to device naming or to the registration check, and
     * whether a failed or inactive check goes back to naming or to sign-in.
     */
    private boolean isMerchantJustLoggedIn;
    // in case of online mode
    private EmployeeLoginResult employeeLoginResult;
    // available only in online mode
    private long employeeId;
    /**
     * Copied from the online sign-in arguments just before each request, because the reused
     * success listener reads these fields when it passes the credentials on to the application's
     * sign-in handler.
     */
    private String employeePass;

    /**
     * Declared in flow order, and forwardState never moves backward. DEVICE_REGISTRATION and
     * DEVICE_REGISTRATION_CHECK both lead to EMPLOYEE_LOGIN, while failure and not-activated
     * handlers may set an earlier state directly.
     */
    private enum State {FETCHING_SETTINGS, MERCHANT_LOGIN, DEVICE_REGISTRATION, DEVICE_REGISTRATION_CHECK,
        EMPLOYEE_LOGIN, START_NEXT_SCREEN}
    /**
     * The constructor starts no step; onSettingsInitializationDone is what first advances out of
     * this state.
     */
    private State currentState = State.FETCHING_SETTINGS;

    /**
     * Builds the communicator and storages from the context before touching the view, since the
     * language setup and server chooser below both read settingsStorage.
     */
    public LoginPresenterImpl(LoginView view, Context context, Bundle args) throws Exception {
        this.view = view;
        this.context = context;

        apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(context);
        employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);
        businessStorage = new BusinessStorageFactory().getBusinessStorage(context);
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        uniqueAppId = JalmevelTerminalApplication.getUniqueIdentifier(context);

        // An optional message resource id passed in by the caller is shown once at startup, before
        // any step runs.
        if (args != null && args.containsKey("EXTRA_TAG_MESSAGE")) {
            int messageResId = args.getInt("EXTRA_TAG_MESSAGE");
            view.showMessage(messageResId);
        }
        // When no language has been stored yet, this picks one and recreates the view.
        setApplicationLanguage(context);
        view.setupServerChooser(apiCommunicator, settingsStorage, true, ServerChooserPreference.AUTO_LOAD);

        if (settingsStorage.isPoweredByEnabled()) {
            view.showPoweredBy();
        }
    }

    @Override
    public void onSettingsInitializationDone() {
        Log.d(LOG_TAG, "onSettingsInitializationDone");
        // Leaves FETCHING_SETTINGS; forwardState may skip past merchant sign-in in the same call
        // when an access token is cached.
        continueWithNextTask();
    }

    @Override
    public void onSignInEmployeeButtonClicked() {
        view.closeTheKeyboard();
        Editable employeeId = view.getEmployeeId();
        Editable password = view.getEmployeePassword();
        // An empty id or password fails before any request. The button is still enabled at this
        // point, so the user can simply correct the input.
        if (Is.empty(employeeId) || Is.empty(password)) {
            view.showEmployeeCredentialsError(R.string.err_invalid_employee_credentials);
            return;
        }

        long lEmployeeId;
        try {
            // Trimming first means " 42 " parses to 42; "4a" or a number beyond the long range
            // throws and shows the same error as empty input.
            lEmployeeId = Long.parseLong(employeeId.toString().trim());
        } catch (NumberFormatException e) {
            view.showEmployeeCredentialsError(R.string.err_invalid_employee_credentials);
            return;
        }

        // The button is disabled and the spinner shown before the request; the offline path and
        // every credentials-error path re-enable it.
        view.enableEmployeeSignInButton(false);
        view.showEmployeeLoginLoadingIndicator(true);

        // Offline mode checks the id and password against employees cached at device registration,
        // with no request; online mode calls the server.
        if (view.isOfflineModeOn()) {
            loginEmployeeOffline(lEmployeeId, password.toString().trim());
        } else {
            loginEmployeeOnline(lEmployeeId, password.toString().trim());
        }
    }


    @Override
    public void onSignInMerchantButtonClicked() {
        view.closeTheKeyboard();
        Editable merchantUsername = view.getMerchantUsername();
        Editable merchantPass = view.getMerchantPassword();

        // Only emptiness is checked here; whether the credentials are valid is left to the server.
        if (Is.empty(merchantUsername) || Is.empty(merchantPass)) {
            view.showMerchantCredentialsError(R.string.err_invalid_merchant_credentials);
            return;
        }

        view.enableMerchantSignInButton(false);
        view.showMerchantLoginLoadingIndicator(true);

        // Both values are trimmed, so surrounding spaces typed into the form are not sent.
        loginMerchant(merchantUsername.toString().trim(), merchantPass.toString().trim());
    }

    @Override
    public void onSaveDeviceNameButtonClicked() {
        Editable deviceName = view.getDeviceName();
        // A blank name keeps the dialog open with an input error.
        if (Is.empty(deviceName)) {
            view.showDeviceNameInputError(R.string.err_empty_not_allowed);
            return;
        }
        // prevent IME keyboard action is clicked again and again operation is started again again
        view.enableSaveDeviceNameButton(false);
        view.showSaveDeviceNameLoadingIndicator(true);
        // On success the dialog is closed through stopCurrentTask and the flow moves on to
        // EMPLOYEE_LOGIN.
        registerDevice(deviceName.toString().trim());
    }

    @Override
    public void onNoConnection() {
        if (currentState == State.FETCHING_SETTINGS) {
            view.showServerChooser(false);
        }
        // Only hides the current step's UI; currentState is kept, so a retry restarts the same
        // step.
        stopCurrentTask();

        boolean offlineWorkAllowed = businessStorage.isOfflineWorkAllowed();
        boolean hasDeviceToken = !Is.empty(businessStorage.getDeviceToken());
        boolean hasEmployeesCached = !businessStorage.getRegisteredEmployees().isEmpty();
        Log.d(LOG_TAG, "onNoConnection currentState: " + currentState + ", offlineWorkAllowed: " + offlineWorkAllowed + ", hasDeviceTokenCached: " + hasDeviceToken + ", hasEmployeesCached: " + hasEmployeesCached);

        // The offline switch appears only when all three hold. For example, a registered device
        // with offline work allowed but no cached employees still gets only the retry layout,
        // since offline sign-in looks employees up in that cache.
        if (offlineWorkAllowed && hasDeviceToken && hasEmployeesCached) {
            view.showOfflineModeSwitch();
        }

        view.showMainLoadingIndicator(false);
        view.showRetryLayout(R.string.err_no_connectivity_to_server);
    }

    /**
     * If retry button is clicked, the operation is going to start from beginning,
     * depending on semantics
     */
    @Override
    public void onRetryButtonClicked() {
        // Steps with a form replay the button handler, which re-reads and re-validates what is
        // still typed in the view. Settings loading, the registration check and the next-screen
        // state restart through startCurrentTask instead.
        view.hideRetryLayout();
        if (currentState == State.EMPLOYEE_LOGIN) {
            onSignInEmployeeButtonClicked();
        }
        else if (currentState == State.MERCHANT_LOGIN) {
            onSignInMerchantButtonClicked();
        }
        else if (currentState == State.DEVICE_REGISTRATION) {
            onSaveDeviceNameButtonClicked();
        }
        else {
            startCurrentTask();
        }
    }

    @Override
    public void onOfflineModeActivated() {
        // Jumps straight to employee sign-in from any step; with offline mode reported on by the
        // view, the EMPLOYEE_LOGIN branch shows the form instead of fetching business data.
        view.hideRetryLayout();
        stopCurrentTask();
        currentState = State.EMPLOYEE_LOGIN;
        startCurrentTask();
    }

    @Override
    public void onOfflineModeDeactivated() {
        // Turning offline mode off restarts the whole sequence from settings loading, so cached
        // tokens are checked again.
        stopCurrentTask();
        currentState = State.FETCHING_SETTINGS;
        startCurrentTask();
    }

    /**
     * Currently this method is also a successful result handler of every async call
     * Called when a particular subtask is completed.
     */
    private void continueWithNextTask() {
        Log.d(LOG_TAG, "continueWithNextTask");
        // Order matters: stopCurrentTask must see the old state to hide the right UI, and
        // startCurrentTask must see the new one.
        stopCurrentTask();
        forwardState();
        startCurrentTask();
    }

    private void stopCurrentTask() {
        Log.d(LOG_TAG, "stopCurrentTask currentState: " + currentState);
        // Only changes view visibility and messages; it neither sends requests nor changes
        // currentState.
        switch (currentState) {
            case FETCHING_SETTINGS:
                view.showServerChooser(false);
                view.showMainLoadingIndicator(false);
                break;
            case MERCHANT_LOGIN:
                // A merchant step skipped because of a cached access token shows no success
                // message, since the flag is set only by a real sign-in.
                if (isMerchantJustLoggedIn) {
                    view.showMessage(R.string.info_successful_merchant_login);
                }
                view.showMerchantLoginLayout(false);
                view.showMerchantLoginLoadingIndicator(false);
                break;
            case DEVICE_REGISTRATION:
                view.showDeviceNameModalDialog(false);
                view.closeTheKeyboard(); // because modal dialog will hide but keyboard (if showing) won't
                break;
            case DEVICE_REGISTRATION_CHECK:
                view.showMainLoadingIndicator(false);
                break;
            case EMPLOYEE_LOGIN:
                view.showEmployeeLoginLayout(false);
                break;
            case START_NEXT_SCREEN:
                break;
        }
    }

    private void forwardState() {
        Log.d(LOG_TAG, "forwardState currentState: " + currentState);
        switch (currentState) {
            case FETCHING_SETTINGS:
                currentState = State.MERCHANT_LOGIN;
                // With a cached access token, the merchant step is closed and forwarded again
                // within this call. Example: with an access token and a device token cached and no
                // fresh sign-in, the state ends at DEVICE_REGISTRATION_CHECK. With no device token
                // and offline work allowed, it stays at MERCHANT_LOGIN and the sign-in form is
                // shown.
                if (businessStorage.getAccessToken() != null) {
                    // access token is already cached, so skip the merchant login too
                    stopCurrentTask();
                    forwardState();
                }
                break;
            case MERCHANT_LOGIN:
                // A fresh sign-in always goes to device naming, even if a device token is already
                // cached.
                if (isMerchantJustLoggedIn) {
                    currentState = State.DEVICE_REGISTRATION;
                }
                else {
                    // device is not registered but offline work is allowed: stay in merchant login
                    if (businessStorage.getDeviceToken() == null && businessStorage.isOfflineWorkAllowed()) {
                    }
                    else {
                        // With a device token, or with none while offline work is not allowed, the
                        // cached registration is checked next.
                        currentState = State.DEVICE_REGISTRATION_CHECK;
                    }
                }
                break;
            case DEVICE_REGISTRATION:
                currentState = State.EMPLOYEE_LOGIN;
                break;
            case DEVICE_REGISTRATION_CHECK:
                currentState = State.EMPLOYEE_LOGIN;
                break;
            case EMPLOYEE_LOGIN:
                currentState = State.START_NEXT_SCREEN;
                break;
            case START_NEXT_SCREEN:
                break;
        }
    }

    private void startCurrentTask() {
        Log.d(LOG_TAG, "startCurrentTask currentState: " + currentState);
        // For example, a retry while in START_NEXT_SCREEN before any result was stored then shows
        // the employee form or fetches business data instead of building extras from nothing.
        if (employeeLoginResult == null && currentState == State.START_NEXT_SCREEN) {
            // forwarding to main activity will need data
            currentState = State.EMPLOYEE_LOGIN;
        }

        switch (currentState) {
            case FETCHING_SETTINGS:
                view.showMainLoadingIndicator(true);
                // Restarts the server chooser's loading with the main spinner visible.
                view.retryServerChooserOperations();
                break;
            case MERCHANT_LOGIN:
                // decide if we should show sign in layout or continue with the next task
                Log.d(LOG_TAG, "startCurrentTask MERCHANT_LOGIN has access token: "
                        + (businessStorage.getAccessToken() != null) + ", isMerchantJustLoggedIn: "
                        + isMerchantJustLoggedIn + ", has device token: " + (businessStorage.getDeviceToken() != null));

                // The form is shown when there is no access token, or when there was no fresh
                // sign-in, no device token, and offline work is allowed. In every other case the
                // step completes at once through continueWithNextTask, which re-enters this method
                // for the next state.
                if (businessStorage.getAccessToken() == null
                        || !isMerchantJustLoggedIn && businessStorage.getDeviceToken() == null && businessStorage.isOfflineWorkAllowed()) {
                    view.showMerchantLoginLayout(true);
                }
                else {
                    continueWithNextTask();
                }
                break;
            case DEVICE_REGISTRATION:
                // The dialog stays until the request started by onSaveDeviceNameButtonClicked
                // succeeds.
                view.showDeviceNameModalDialog(true);
                break;
            case DEVICE_REGISTRATION_CHECK:
                view.showMainLoadingIndicator(true);
                checkDeviceRegistration();
                break;
            case EMPLOYEE_LOGIN:
                Log.d(LOG_TAG, "startCurrentTask EMPLOYEE_LOGIN settingsStorage.isEmployeeLoggedIn(): "
                    + settingsStorage.isEmployeeLoggedIn() + ", has token: " + (employeeStorage.getAccessToken() != null));
                // An employee already signed in online is not asked again. Business data is
                // fetched with the stored employee token, and its success listener supplies the
                // result the next screen needs.
                if (!view.isOfflineModeOn() && settingsStorage.isEmployeeLoggedIn()) {
                    view.showMainLoadingIndicator(true);
                    getBusinessData();
                }
                else {
                    view.showEmployeeLoginLayout(true);
                }
                break;
            case START_NEXT_SCREEN:
                // All three extras come from employeeLoginResult, set either by online employee
                // sign-in or by getBusinessData.
                Bundle extras = new Bundle();
                extras.putParcelable("PROGRAM", employeeLoginResult.getProgram());
                extras.putParcelable("BUSINESS", employeeLoginResult.getBusiness());
                extras.putString("VENUE_NAME", employeeLoginResult.getPosVenueName());

                view.navigateTo(MainActivity.class, extras);
                break;
        }
    }

    private void loginMerchant(final String username, final String pass) {
        if (merchantLoginFailListener == null) {
            // Re-enables the form after a failed attempt; it is kept in a local so the error
            // override below can also run it.
            final Runnable merchantLoginFailCallback = new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "merchantLoginFailListener");
                    view.enableMerchantSignInButton(true);
                    view.showMerchantLoginLoadingIndicator(false);
                }
            };
            merchantLoginFailListener = new NoConnectionGenericFailListener(LOG_TAG, view, merchantLoginFailCallback) {
                @Override
                public void onJalmevelException(JalmevelException e, URL endpointThatFailed) {
                    // The merchant form is shown again for every server error, before its code is
                    // checked.
                    LoginPresenterImpl.this.view.showMerchantLoginLayout(true);
                    // Wrong credentials get a field error here; every other error code goes to the
                    // base handler.
                    if (e.getJalmevelCode() == ErrorCode.InvalidUsernameOrPassword) {
                        LoginPresenterImpl.this.view.showMerchantCredentialsError(R.string.err_invalid_merchant_credentials);
                        merchantLoginFailCallback.run();
                    }
                    else {
                        super.onJalmevelException(e, endpointThatFailed);
                    }
                }
            };
        }
        if (merchantLoginSuccessfulListener == null) {
            merchantLoginSuccessfulListener = new ContinueWithNextTaskSuccessListener<BusinessLoginResult>() {
                @Override
                void onSuccessfulResult(BusinessLoginResult result) {
                    Log.d(LOG_TAG, "merchantLoginSuccessfulListener businessLoginResult: " + result);
                    // Set before continueWithNextTask runs, so stopCurrentTask shows the success
                    // message and forwardState moves to device naming.
                    isMerchantJustLoggedIn = true;
                    businessStorage.setBusinessLoginResult(result);
                }
            };
        }
        try {
            // Exceptions thrown while starting the request are only printed here.
            apiCommunicator.loginMerchant(merchantLoginSuccessfulListener, merchantLoginFailListener, null, username, pass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerDevice(String deviceName) {
        if (registerDeviceFailListener == null) {
            Runnable registerDeviceFailCallback = new Runnable() {
                @Override
                public void run() {
                    view.showSaveDeviceNameLoadingIndicator(false);
                    view.enableSaveDeviceNameButton(true);
                }
            };
            // Only the no-connection override is added here; other failures are left to the base
            // listener along with the callback.
            registerDeviceFailListener = new NoConnectionGenericFailListener(LOG_TAG, view,
                    registerDeviceFailCallback);
        }
        if (registerDeviceSuccessfulListener == null) {
            registerDeviceSuccessfulListener = new ContinueWithNextTaskSuccessListener<DeviceRegistrationResult>() {
                @Override
                void onSuccessfulResult(DeviceRegistrationResult result) {
                    Log.d(LOG_TAG, "registerDeviceSuccessfulListener offline mode allowed: " + result.isOfflineModeAllowed());
                    view.closeTheKeyboard();
                    // The device token, offline flag and employee list stored here are exactly
                    // what onNoConnection checks before offering offline mode, and the list is
                    // what offline employee sign-in searches.
                    businessStorage.setDeviceToken(result.getDeviceToken());
                    businessStorage.setAllowOfflineMode(result.isOfflineModeAllowed());
                    businessStorage.setRegisteredEmployees(result.getEmployeeIdNameSecretTriples());
                }
            };
        }
        try {
            // The request carries the merchant's access token together with the chosen name and
            // the app's unique id.
            apiCommunicator.registerDevice(registerDeviceSuccessfulListener,
                    registerDeviceFailListener, null, deviceName, uniqueAppId,
                    businessStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkDeviceRegistration() {
        if (checkDeviceRegistrationFailListener == null) {
            checkDeviceRegistrationFailListener = new NoConnectionGenericFailListener(LOG_TAG, view, new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "checkDeviceRegistrationFailListener");
                    // If the check fails, the user is sent back to the step that could produce a
                    // device token: device naming after a fresh merchant login, otherwise the
                    // merchant sign-in form, which a cached access token would skip straight back
                    // to this check.
                    currentState = (isMerchantJustLoggedIn) ? State.DEVICE_REGISTRATION : State.MERCHANT_LOGIN;
                    // This callback also runs on lost connectivity, right after onNoConnection has
                    // shown the retry layout, so a later retry works from the state set here.
                    if (isMerchantJustLoggedIn) {
                        startCurrentTask();
                    }
                    else {
                        view.showMerchantLoginLayout(true);
                    }
                }
            });
        }
        if (checkDeviceRegistrationSuccessfulListener == null) {
            checkDeviceRegistrationSuccessfulListener = new ContinueWithNextTaskSuccessListener<DeviceRegistrationResult>() {
                @Override
                void onSuccessfulResult(DeviceRegistrationResult result) {
                    Log.d(LOG_TAG, "checkDeviceRegistrationSuccessfulListener activated: " + result.isActivated());
                    // An activated device refreshes the cached token, offline flag and employees;
                    // otherwise business storage is cleared.
                    if (result.isActivated()) {
                        businessStorage.setDeviceToken(result.getDeviceToken());
                        businessStorage.setAllowOfflineMode(result.isOfflineModeAllowed());
                        businessStorage.setRegisteredEmployees(result.getEmployeeIdNameSecretTriples());
                    }
                    else {
                        businessStorage.clearAll();
                        // device is not activated: start over from merchant login or from fetching settings
                        currentState = (isMerchantJustLoggedIn) ? State.MERCHANT_LOGIN : State.FETCHING_SETTINGS;
                    }
                }
            };
        }
        try {
            // The cached device token is sent together with the app's unique id.
            apiCommunicator.checkDeviceRegistration(checkDeviceRegistrationSuccessfulListener,
                    checkDeviceRegistrationFailListener, null, uniqueAppId, businessStorage.getDeviceToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginEmployeeOnline(final long employeeId, final String pass) {
        if (employeeLoginFailListener == null) {
            final Runnable employeeLoginFailCallback = new Runnable() {
                @Override
                public void run() {
                    view.enableEmployeeSignInButton(true);
                    view.showEmployeeLoginLoadingIndicator(false);
                }
            };
            employeeLoginFailListener = new NoConnectionGenericFailListener(LOG_TAG, view,
                    employeeLoginFailCallback) {
                @Override
                public void onJalmevelException(JalmevelException e, URL endpointThatFailed) {
                    LoginPresenterImpl.this.view.showEmployeeLoginLayout(true);
                    // Invalid credentials and a disabled account each get their own field error
                    // and re-enable the form; other codes go to the base handler.
                    if (e.getJalmevelCode() == ErrorCode.InvalidUsernameOrPassword) {
                        LoginPresenterImpl.this.view.showEmployeeCredentialsError(R.string.err_invalid_employee_credentials);
                        employeeLoginFailCallback.run();
                    }
                    else if (e.getJalmevelCode() == ErrorCode.DisabledAccount) {
                        LoginPresenterImpl.this.view.showEmployeeCredentialsError(R.string.err_disabled_account);
                        employeeLoginFailCallback.run();
                    }
                    else {
                        super.onJalmevelException(e, endpointThatFailed);
                    }
                }
            };
        }
        if (employeeLoginSuccessfulListener == null) {
            employeeLoginSuccessfulListener = new ContinueWithNextTaskSuccessListener<EmployeeLoginResult>() {
                @Override
                void onSuccessfulResult(EmployeeLoginResult result) {
                    // Reads this presenter's fields rather than the method parameters, since the
                    // listener outlives the call that created it.
                    JalmevelTerminalApplication.onSignedIn(context, employeeStorage, settingsStorage, result,
                            LoginPresenterImpl.this.employeeId, LoginPresenterImpl.this.employeePass, uniqueAppId);
                    // Stored so startCurrentTask can build MainActivity's extras once the state
                    // moves to START_NEXT_SCREEN.
                    employeeLoginResult = result;
                }
            };
        }
        // Must be assigned before the request starts, since the success listener reads them when
        // the response arrives.
        this.employeeId = employeeId;
        this.employeePass = pass;
        try {
            apiCommunicator.loginEmployee(employeeLoginSuccessfulListener, employeeLoginFailListener,
                    null, employeeId, pass, uniqueAppId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginEmployeeOffline(long employeeId, String employeePass) {
        // Looks up the cached triple by id and password; null means no match, and the form is
        // re-enabled for another try.
        Triple<Long, String, String> idNameSecret = businessStorage.getEmployeeIdNameSecret(employeeId, employeePass);
        if (idNameSecret == null) {
            view.showEmployeeCredentialsError(R.string.err_invalid_employee_credentials);
            view.enableEmployeeSignInButton(true);
            view.showEmployeeLoginLoadingIndicator(false);
            return;
        }
        // The previous employee's stored data is cleared before the matched id, name and secret
        // are written.
        employeeStorage.clearEmployee();
        employeeStorage.setId(idNameSecret.getA());
        employeeStorage.setName(idNameSecret.getB());
        employeeStorage.setPassword(idNameSecret.getC());

        Bundle extras = new Bundle();
        // Only the offline flag is passed, with no program, business or venue extras, and
        // currentState is left unchanged.
        extras.putBoolean("OFFLINE_MODE", true);
        view.navigateTo(MainActivity.class, extras);
    }

    private void getBusinessData() {
        if (getBusinessDataFailListener == null) {
            Runnable getBusinessDataFailCallback = new Runnable() {
                @Override
                public void run() {
                    view.showMainLoadingIndicator(false);
                    // Shows the employee form; re-running the EMPLOYEE_LOGIN decision would request
                    // business data again for the signed-in employee.
                    currentState = State.EMPLOYEE_LOGIN;
                    view.showEmployeeLoginLayout(true);
                }
            };
            getBusinessDataFailListener = new NoConnectionGenericFailListener(LOG_TAG, view,
                    getBusinessDataFailCallback) {
                @Override
                public void onJalmevelException(JalmevelException e, URL endpointThatFailed) {
                    // access denied: sign the employee out and show the login layout
                    if (e.getHttpCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        try {
                            JalmevelTerminalApplication.signOut(LoginPresenterImpl.this.context, settingsStorage,
                                    apiCommunicator, employeeStorage, false);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // On a forbidden response this override handles the UI itself and does not
                        // call the base handler.
                        LoginPresenterImpl.this.view.showMainLoadingIndicator(false);
                        LoginPresenterImpl.this.view.showEmployeeLoginLayout(true);
                    }
                    else {
                        super.onJalmevelException(e, endpointThatFailed);
                    }
                }
            };
            // Attached once, when the fail listener is created; each retry calls getBusinessData
            // again, which reuses the existing listeners.
            RetryOperation retryOperation = new RetryOperation() {
                @Override
                public void retry() {
                    getBusinessData();
                }

                @Override
                public Context getContext() {
                    return context;
                }
            };
            getBusinessDataFailListener.setRetryOperation(retryOperation);
        }
        if (getBusinessDataSuccessListener == null) {
            getBusinessDataSuccessListener = new ContinueWithNextTaskSuccessListener<EmployeeLoginResult>() {
                @Override
                void onSuccessfulResult(EmployeeLoginResult result) {
                    // continueWithNextTask then moves EMPLOYEE_LOGIN to START_NEXT_SCREEN and
                    // opens MainActivity with this result.
                    view.showMainLoadingIndicator(false);
                    employeeLoginResult = result;
                }
            };
        }

        try {
            // Authenticates with the employee token stored at the earlier online sign-in.
            apiCommunicator.getBusinessData(getBusinessDataSuccessListener, getBusinessDataFailListener, null,
                    uniqueAppId, employeeStorage.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setApplicationLanguage(Context context) {
        boolean shouldRecreate = false;
        // Runs only when no language is stored. For example, a device locale with language "de"
        // uses the matching supported language if settings know one, otherwise settings' default,
        // and the view is recreated to apply it. With a language already stored, nothing happens.
        if (settingsStorage.getCurrentLanguage() == null) {
            String currentLanguage = Locale.getDefault().getLanguage();
            SupportedLanguage defaultLanguage = settingsStorage.getLanguage(currentLanguage);
            if (defaultLanguage == null) {
                defaultLanguage = settingsStorage.getDefaultLanguage();
            }
            settingsStorage.setCurrentLanguage(defaultLanguage);
            shouldRecreate = true;
        }
        if (shouldRecreate) {
            view.recreate();
        }
    }

    /**
     * Routes lost connectivity to the presenter before the step-specific callback, so the
     * presenter's retry layout and offline check come first and the callback then resets its own
     * form.
     */
    private class NoConnectionGenericFailListener extends GenericFailListener {
        public NoConnectionGenericFailListener(String log_tag, ShowMessageView view) {
            super(log_tag, view);
        }

        public NoConnectionGenericFailListener(String log_tag, ShowMessageView view, Runnable callback) {
            super(log_tag, view, callback);
        }

        /**
         * Final, so the anonymous subclasses above cannot bypass the presenter's handling; the
         * null check covers listeners built without a callback.
         */
        @Override
        public final void onNoConnection() {
            LoginPresenterImpl.this.onNoConnection();
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Base for every success listener here: the subclass stores its result, then the flow
     * advances.
     */
    private abstract class ContinueWithNextTaskSuccessListener<Result> implements HttpAsyncTaskSuccessListener<Result> {
        abstract void onSuccessfulResult(Result result);

        @Override
        public final void onSuccess(Result result) {
            onSuccessfulResult(result);
            continueWithNextTask();
        }
    }
}
