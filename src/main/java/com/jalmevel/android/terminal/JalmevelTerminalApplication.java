/*
 * Keeps process-wide terminal state: the latest top activity, employee sign-in and sign-out, and
 * push token handling. Sign-out clears the logged-in flag, the stored employee and the
 * notifications, and can return to the login screen from the top activity. Automatic sign-in logs
 * in again with the saved id and password, then retries the operation that needed it. At startup
 * it creates the storage and API helpers, installs a crash handler that reports to Crashlytics,
 * and stores the Firebase token under the current version code when the stored token is missing or
 * stale.
 */
package com.jalmevel.android.terminal;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalmevel.android.common.ActivityNavigator;
import com.jalmevel.android.common.http.HttpAsyncTaskFailListener;
import com.jalmevel.android.common.http.HttpAsyncTaskSuccessListener;
import com.jalmevel.android.common.http.RetryOperation;
import com.jalmevel.android.common.http.SimpleFailListener;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.model.dto.EmployeeLoginResult;
import com.jalmevel.android.terminal.settings.BusinessStorage;
import com.jalmevel.android.terminal.settings.BusinessStorageFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.activity.BaseAppCompatActivity;
import com.jalmevel.android.terminal.view.activity.LoginActivity;

import java.lang.ref.WeakReference;

public class JalmevelTerminalApplication extends Application {

  public static final String EXTRA_TAG_MESSAGE = "EXTRA_TAG_MESSAGE";
  /**
   * Target of every clear-up-to-first navigation, the login screen.
   */
  private static final Class firstActivityClass = LoginActivity.class;

  /**
   * Set by activities and used to reach the Application instance and to navigate. While it is
   * null, push registration and unregistration and every navigation here are skipped.
   */
  private static BaseAppCompatActivity topActivity;
  private static long updateMerchantLastIntentTime;

  @SuppressWarnings({"PMD.LongVariable", "PMD.ShortVariable"})
  private static final String LOG_TAG = JalmevelTerminalApplication.class.getSimpleName();

  private BaseSettingsStorage settingsStorage;
  private TerminalApiCommunicator apiCommunicator;
  private EmployeeStorage employeeStorage;
  private BusinessStorage businessStorage;

  /**
   * The listeners of the latest automatic login, replaced on each signInAutomatically call.
   */
  private static HttpAsyncTaskSuccessListener<EmployeeLoginResult> employeeLoginSuccessListener;
  private static HttpAsyncTaskFailListener employeeLoginFailListener;

  /**
   * The Google instance ID, used as the device identifier sent with login and push subscription.
   */
  public static String getUniqueIdentifier(Context context) {
    return InstanceID.getInstance(context).getId();
  }

  public static void setUpdateMerchantLastIntentTime(long updateMerchantLastIntentTime) {
    JalmevelTerminalApplication.updateMerchantLastIntentTime = updateMerchantLastIntentTime;
  }

  public static long getUpdateMerchantLastIntentTime() {
    return updateMerchantLastIntentTime;
  }

  /**
   * Contacts the server only when an employee is logged in. It unsubscribes push through the top
   * activity's application when there is one, with errors only logged, then sends the sign-out
   * request and clears local state. When nobody is logged in, clearStack alone decides whether to
   * go back to the first activity.
   */
  public static void signOut(final Context context, final SettingsStorage settingsStorage,
                             final TerminalApiCommunicator apiCommunicator,
                             final EmployeeStorage employeeStorage,
                             final boolean clearStack) throws Exception {
    if (settingsStorage.isEmployeeLoggedIn()) {
      if (topActivity != null) {
        Log.d(LOG_TAG, "Preparing to unregister from push");
        try {
          ((JalmevelTerminalApplication) topActivity.getApplication()).unregisterFromPush();
        } catch (Exception e) {
          Log.e(LOG_TAG, "Cannot unregister from push.", e);
        }
      }
      // Sent without listeners; local state is cleared right after the request is issued, without
      // waiting for a result.
      apiCommunicator.signOut(null, null, null, employeeStorage.getAccessToken());

      onSignedOut((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
          settingsStorage, employeeStorage, clearStack);
    } else if (clearStack) {
      clearUpToFirstActivity();
    }
  }

  /**
   * For callers holding only a Context: it builds the notification manager and storages itself,
   * then clears the local sign-in state.
   */
  public static void onSignedOut(final Context context, final boolean clearStack) throws Exception {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    EmployeeStorage employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);
    SettingsStorage settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
    onSignedOut(notificationManager, settingsStorage, employeeStorage, clearStack);
  }

  /**
   * Marks the employee logged out, drops the stored employee and removes all shown notifications
   * before the optional navigation.
   */
  private static void onSignedOut(NotificationManager notificationManager, SettingsStorage settingsStorage, EmployeeStorage employeeStorage, boolean clearStack) {

    settingsStorage.setEmployeeLoggedIn(false);
    employeeStorage.clearEmployee();
    notificationManager.cancelAll();

    if (clearStack) {
      clearUpToFirstActivity();
    }
  }

  /**
   * The id and password are copied into locals before clearEmployee runs. Those local copies are
   * what the login request and onSignedIn use.
   */
  public static void signInAutomatically(RetryOperation operation) throws Exception {
    WeakReference<RetryOperation> operationRef = new WeakReference<>(operation);
    TerminalApiCommunicator apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(operation.getContext());
    SettingsStorage settingsStorage = new SettingsStorageFactory(operation.getContext()).getSettingsStorage();
    final EmployeeStorage employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(operation.getContext());
    final long employeeId = employeeStorage.getId();
    final String password = employeeStorage.getPassword();

    settingsStorage.setEmployeeLoggedIn(false);
    employeeStorage.clearEmployee();

    // Without a saved password no automatic login is possible, so the user is asked to log in
    // again and sent back to the first activity.
    if (Is.empty(password)) {
      Toast.makeText(operation.getContext(), R.string.please_login_again, Toast.LENGTH_LONG).show();
      clearUpToFirstActivity();
      return;
    }

    // On success it stores the credentials and login result, registers for push, then retries the
    // original operation if the weak reference still holds it.
    employeeLoginSuccessListener =
        new HttpAsyncTaskSuccessListener<EmployeeLoginResult>() {
          public void onSuccess(final EmployeeLoginResult result) {
            String uniqueIdentifier = getUniqueIdentifier(operation.getContext());
            onSignedIn(operation.getContext(), employeeStorage, settingsStorage, result, employeeId, password, uniqueIdentifier);
            RetryOperation operation = operationRef.get();
            if (operation != null) {
              operation.retry();
            }
          }
        };

    // On failure it calls signOut with clearStack false, shows the log-in-again toast and then
    // navigates back to the first activity itself. Errors inside are only printed.
    employeeLoginFailListener = new SimpleFailListener(new Runnable() {
      @Override
      public void run() {
        Log.e(LOG_TAG, "Auto login failure!");
        try {
          signOut(operation.getContext(), settingsStorage, apiCommunicator, employeeStorage, false);
          Toast.makeText(operation.getContext(), R.string.please_login_again, Toast.LENGTH_LONG).show();

          clearUpToFirstActivity();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    apiCommunicator.loginEmployee(employeeLoginSuccessListener, employeeLoginFailListener, null,
        employeeId, password, getUniqueIdentifier(operation.getContext()));
  }

  /**
   * Persists a successful login: the id, login result and password into employee storage, then the
   * logged-in flag, program and business into settings. Push registration then runs through the
   * top activity's application, and its failures are only logged.
   */
  public static void onSignedIn(Context context, EmployeeStorage employeeStorage, SettingsStorage settingsStorage, EmployeeLoginResult result, long employeeId, String password, String uniqueIdentifier) {

    employeeStorage.setId(employeeId);
    employeeStorage.setEmployee(result);
    employeeStorage.setPassword(password);
    settingsStorage.setEmployeeLoggedIn(true);
    settingsStorage.setProgram(result.getProgram());
    settingsStorage.setBusiness(result.getBusiness());

    Log.d(LOG_TAG, "Employee access token stored.");

    if (topActivity != null) {
      Log.d(LOG_TAG, "Preparing to register for push, push token is: " + settingsStorage.getGcmRegistrationId());

      try {
        ((JalmevelTerminalApplication) topActivity.getApplication()).registerForPush(uniqueIdentifier);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Cannot register for push.", e);
      }
    }
  }

  public static Class getFirstClass() {
    return firstActivityClass;
  }

  public static BaseAppCompatActivity getTopActivity() {
    return topActivity;
  }

  /**
   * The activity set last becomes the one used for navigation and push calls.
   */
  public static void setTopActivity(BaseAppCompatActivity activity) {
    topActivity = activity;
  }

  public static void clearReference(BaseAppCompatActivity activity) {
  }

  public static void clearUpToFirstActivity() {
    clearUpToFirstActivity(new Bundle());
  }

  /**
   * Starts the first activity from the current top activity with the given extras and the
   * clear-top flag, finishing the current one. Nothing happens when no top activity is set.
   */
  public static void clearUpToFirstActivity(Bundle extras) {
    if (topActivity != null) {
      ActivityNavigator activityNavigator = new ActivityNavigator(topActivity, firstActivityClass);
      activityNavigator.setFinish(true).putExtras(extras).setFlag(ActivityNavigator.Flag.CLEAR_TOP).navigate();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Firebase is initialised before its instance ID token is read on the next line.
    FirebaseApp.initializeApp(getApplicationContext());
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    Log.d(LOG_TAG, "Firebase token: " + refreshedToken);

    // Creation errors are only logged, leaving the fields from the failing one onward null.
    try {
      settingsStorage = new SettingsStorageFactory(this).getSettingsStorage();
      apiCommunicator = new TerminalApiCommunicatorFactory().getTerminalApiCommunicator(this);
      employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(this);
      businessStorage = new BusinessStorageFactory().getBusinessStorage(this);
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error in onCreate.", e);
    }

    // The previous default handler is kept, so a crash is passed on to it after logging and
    // reporting. Without one the process exits with status 2.
    final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

    Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(final Thread thread, final Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(throwable.getMessage()));
        throwable.printStackTrace();
        Crashlytics.logException(throwable);

        if (oldHandler != null) {
          oldHandler.uncaughtException(thread, throwable);
        } else {
          System.exit(2);
        }
      }
    };

    Thread.setDefaultUncaughtExceptionHandler(handler);


    // Saves the Firebase token when no current-version id is stored or the saved version code
    // differs, and only if Firebase returned a token. Example: id saved with version code 5 while
    // the app is now 6, so getRegistrationId blanks it and the token is saved with 6.
    if ((Is.empty(getRegistrationId()) || settingsStorage.getGcmRegisteredApplicationVersion() != getAppVersion(getApplicationContext()))
        && refreshedToken != null) {
      storeRegistrationId(refreshedToken, getAppVersion(getApplicationContext()));
    }
  }


  /**
   * Returns the stored push id only if it was saved under the current version code. Otherwise it
   * clears the stored id and returns an empty string.
   */
  private String getRegistrationId() {
    if (settingsStorage.getGcmRegisteredApplicationVersion() != getAppVersion(getApplicationContext())) {
      settingsStorage.setGcmRegistrationId("");
      Log.w(LOG_TAG, "App version changed.");
      return "";
    }
    return settingsStorage.getGcmRegistrationId();
  }

  /**
   * Unsubscribes the stored token only when a current-version token and an employee access token
   * are both present.
   */
  protected void unregisterFromPush() throws Exception {
    String deviceToken = getRegistrationId();
    if (!Is.empty(deviceToken) && !Is.empty(employeeStorage.getAccessToken())) {
        apiCommunicator.pushUnsubscribe(null, null, null, deviceToken, employeeStorage.getAccessToken());
    }
  }

  /**
   * Reads the version code from the package manager, and turns a failed lookup of its own package
   * into an unchecked exception.
   */
  private static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException error) {
      throw new RuntimeException("Could not get package name: " + error);
    }
  }

  /**
   * The old token handed in is unsubscribed; the stored one, the new token, is then saved under the
   * current version and subscribed.
   */
  public void refreshPushToken(String deviceToken, String uniqueIdentifier) throws Exception {
    // Skipped when no token is given or no employee access token is stored.
    if (!Is.empty(deviceToken) && !Is.empty(employeeStorage.getAccessToken())) {
      String tokenInStorage = settingsStorage.getGcmRegistrationId();
      if (tokenInStorage != null) {
        apiCommunicator.pushUnsubscribe(null, null, null, deviceToken, employeeStorage.getAccessToken());
        storeRegistrationId(tokenInStorage, getAppVersion(getApplicationContext()));
        sendRegistrationIdToBackend(tokenInStorage, uniqueIdentifier);
      }
    }
  }


  /**
   * Re-saves the token already in settings under the current version code and subscribes it with
   * the device identifier. A null stored token skips both steps.
   */
  protected void registerForPush(String uniqueIdentifier) throws Exception {
    String tokenInStorage = settingsStorage.getGcmRegistrationId();
    if (tokenInStorage != null) {
      storeRegistrationId(tokenInStorage, getAppVersion(getApplicationContext()));
      sendRegistrationIdToBackend(tokenInStorage, uniqueIdentifier);
    }
  }

  /**
   * The version and id are saved together so that getRegistrationId can spot a token left over
   * from an older version.
   */
  private void storeRegistrationId(String regId, int appVersion) {
    settingsStorage.setGcmRegisteredApplicationVersion(appVersion);
    settingsStorage.setGcmRegistrationId(regId);
  }

  /**
   * Sent without listeners, so the subscription result is not observed here.
   */
  private void sendRegistrationIdToBackend(String token, String uniqueIdentifier) throws Exception {
    Log.d(LOG_TAG, "deviceToken: " + token);
    apiCommunicator.pushSubscribe(null, null, null, token, uniqueIdentifier, employeeStorage.getAccessToken());
  }
}
