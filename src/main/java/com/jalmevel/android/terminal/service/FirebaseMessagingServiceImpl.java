/*
 * Handles incoming Firebase data messages by reading the "action" field as an integer and
 * dispatching on it. Negative actions are only logged, and info messages are ignored. A business
 * or campaign change records the current time and sends a local broadcast. The disabled-employee
 * and expired-program actions call onSignedOut before logging out. Another-device login and device
 * deletion sign the employee out through signOut, and device deletion first wipes business
 * storage. Every logout path ends in onLogout, which clears the activity stack back to the first
 * activity and passes a message string resource id.
 */
package com.jalmevel.android.terminal.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.http.TerminalApiCommunicatorFactory;
import com.jalmevel.android.terminal.settings.BusinessStorage;
import com.jalmevel.android.terminal.settings.BusinessStorageFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

import java.util.Date;
import java.util.Map;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {
    private static final String LOG_TAG = FirebaseMessagingServiceImpl.class.getSimpleName();

    private static final String PARAM_COLLAPSE_KEY = "collapse_key";
    private static final String PARAM_ACTION = "action";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_MESSAGE = "message";
    private static final String PARAM_BUSINESS_ID = "bid";
    private static final String PARAM_POINTS = "points";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_TIME = "time";
    private static final String PARAM_DESCRIPTION = "descr";

    /**
     * Intent action for the local broadcast sent after action 1; receivers register for this
     * string to reload merchant details.
     */
    public static final String BROADCAST_TAG_MERCHANTS_DETAILS_UPDATED = "BROADCAST_TAG_MERCHANTS_DETAILS_UPDATED";

    /**
     * The action codes below are compared with the integer parsed from the message's "action"
     * field.
     */
    private static final int ACTION_BUSINESS_OR_CAMPAIGNS_CHANGED = 1;

    private static final int ACTION_EMPLOYEE_DISABLED = 2;

    private static final int ACTION_EMPLOYEE_ENABLED = 3;

    private static final int ACTION_EMPLOYEE_LOGS_IN_WITH_ANOTHER_DEVICE = 4;

    private static final int ACTION_INFO_MESSAGE = 5;

    private static final int ACTION_PROGRAM_EXPIRED = 9;

    private static final int ACTION_DEVICE_DELETED = 11;

    private static final int ACTION_EMPLOYEES_UPDATED = 16;

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String actionIdStr = null;
        try {
            Log.d(LOG_TAG, "onMessageReceived " + data);

            // The time value is parsed only as a check and the result is discarded. A non-numeric
            // value throws, and the catch below drops the whole message.
            String timeStr = data.get(PARAM_TIME);
            // A missing key and the literal text "null" are both treated as no time.
            if (timeStr != null && !timeStr.equals("null")) {
                Long.parseLong(timeStr);
            }

            actionIdStr = data.get(PARAM_ACTION);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        int actionId = -1;
        // A missing or non-numeric action makes parseInt throw, and the message is dropped
        // silently. For example, "abc" or an absent key returns here.
        try {
            actionId = Integer.parseInt(actionIdStr);
        } catch (Exception e) {
            return ;
        }
        try {
            // A negative action such as "-2" is logged as a system message. Action 5 returns
            // without any logging.
            if (actionId < 0 || actionId == ACTION_INFO_MESSAGE) {
                String msg = data.get(PARAM_MESSAGE);
                if (actionId != ACTION_INFO_MESSAGE) {
                    Log.d(LOG_TAG, "System message: " + msg);
                }

                return;
            }

            Log.d(LOG_TAG, "Data: " + data);
            // Only action 1 sets a tag. An empty tag skips the broadcast at the end, because the
            // other cases act directly instead.
            String broadcastTag = "";
            // The bundle stays empty and is attached to the broadcast intent only as a placeholder
            // for extras.
            Bundle bundle = new Bundle();
            switch (actionId) {
                case ACTION_BUSINESS_OR_CAMPAIGNS_CHANGED:
                    // Stores the current wall-clock time in milliseconds since the epoch.
                    JalmevelTerminalApplication.setUpdateMerchantLastIntentTime(new Date().getTime());
                    broadcastTag = BROADCAST_TAG_MERCHANTS_DETAILS_UPDATED;
                    break;
                case ACTION_EMPLOYEE_LOGS_IN_WITH_ANOTHER_DEVICE:
                    employeeSignOutWithPushUnregister(R.string.err_another_device_uses_same_employee_credentials);
                    break;
                case ACTION_EMPLOYEE_DISABLED:
                    JalmevelTerminalApplication.onSignedOut(getApplicationContext(), true);
                    onLogout(R.string.err_disabled_account);
                    break;
                case ACTION_PROGRAM_EXPIRED:
                    JalmevelTerminalApplication.onSignedOut(getApplicationContext(), true);
                    onLogout(R.string.err_no_active_program);
                    break;
                case ACTION_DEVICE_DELETED:
                    // The business data is wiped before sign-out, so the later sign-out and
                    // first-activity screen run with no stored business login or employees.
                    BusinessStorageFactory businessStorageFactory = new BusinessStorageFactory();
                    BusinessStorage businessStorage = businessStorageFactory.getBusinessStorage(getApplicationContext());

                    businessStorage.clearAll();
                    employeeSignOut(R.string.err_device_deleted);
                    break;
                default:
                    // Any action code without a case lands here, including 16, and it returns
                    // before the broadcast step.
                    Log.e(LOG_TAG, "Unknown \'action\'= " + actionId + " just received !!!");
                    return;
            }

            if (!Is.empty(broadcastTag)) {
                Intent intent = new Intent(broadcastTag);
                intent.putExtras(bundle);
                // LocalBroadcastManager delivers only to receivers registered inside this app
                // process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Failures from sign-out, storage or broadcasting are printed and swallowed, so a bad
            // message never propagates out of the callback.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Builds fresh employee storage, settings storage and an API communicator on each call and
     * passes them to signOut with false as the last argument, then shows the first activity with
     * the given message.
     */
    private void employeeSignOutWithPushUnregister(@StringRes int messageResourceId) throws Exception {
        Context context = getApplicationContext();

        EmployeeStorageFactory employeeStorageFactory = new EmployeeStorageFactory();
        EmployeeStorage employeeStorage = employeeStorageFactory.getEmployeeStorage(context);

        SettingsStorageFactory settingsStorageFactory = new SettingsStorageFactory(context);

        TerminalApiCommunicatorFactory terminalApiCommunicatorFactory = new TerminalApiCommunicatorFactory();

        JalmevelTerminalApplication.signOut(context, settingsStorageFactory.getSettingsStorage(),
                terminalApiCommunicatorFactory.getTerminalApiCommunicator(context), employeeStorage, false);
        onLogout(messageResourceId);
    }

    /**
     * Takes the same steps as employeeSignOutWithPushUnregister; any exception from the factories
     * or signOut reaches the catch in onMessageReceived.
     */
    private void employeeSignOut(@StringRes int messageResourceId) throws Exception {
        Context context = getApplicationContext();

        EmployeeStorageFactory employeeStorageFactory = new EmployeeStorageFactory();
        EmployeeStorage employeeStorage = employeeStorageFactory.getEmployeeStorage(context);

        SettingsStorageFactory settingsStorageFactory = new SettingsStorageFactory(context);

        TerminalApiCommunicatorFactory terminalApiCommunicatorFactory = new TerminalApiCommunicatorFactory();

        JalmevelTerminalApplication.signOut(context, settingsStorageFactory.getSettingsStorage(),
                terminalApiCommunicatorFactory.getTerminalApiCommunicator(context), employeeStorage, false);
        onLogout(messageResourceId);
    }

    private void onLogout(int messageResourceId) {
        //Start very first Activity
        Bundle bundle = new Bundle();
        // The first activity reads the message resource id under the key "EXTRA_TAG_MESSAGE".
        bundle.putInt("EXTRA_TAG_MESSAGE", messageResourceId);

        JalmevelTerminalApplication.clearUpToFirstActivity(bundle);
    }
}
