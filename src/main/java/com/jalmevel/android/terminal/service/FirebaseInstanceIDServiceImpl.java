/*
 * Receives Firebase Instance ID token refreshes and saves the new push token in settings storage.
 * The settings storage is created on first use and kept in a field for later calls. The previous
 * token is read before it is overwritten. The application is asked to refresh the push token only
 * when that previous token was non-empty, differs from the new one, and an activity is on top. It
 * is reached through that top activity and given the old token and the device identifier.
 */
package com.jalmevel.android.terminal.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

public class FirebaseInstanceIDServiceImpl extends FirebaseInstanceIdService {
    private static final String LOG_TAG = FirebaseInstanceIDServiceImpl.class.getSimpleName();

    private BaseSettingsStorage settingsStorage;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(LOG_TAG, "Refreshed token: " + refreshedToken);

        // The field is null on the first refresh for this service instance, so the factory runs
        // once and later refreshes reuse the stored object.
        if (settingsStorage == null) {
            try {
                SettingsStorageFactory settingsStorageFactory = new SettingsStorageFactory(getApplicationContext());
                settingsStorage = settingsStorageFactory.getSettingsStorage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The old value must be read before the write on the next line, or the comparison below
        // would always see the new token.
        String oldPushToken = settingsStorage.getGcmRegistrationId();
        settingsStorage.setGcmRegistrationId(refreshedToken);

        // Only a previously stored token that has changed is reported, and only while an activity is shown.
        if (!Is.empty(oldPushToken) && !refreshedToken.equals(oldPushToken) && JalmevelTerminalApplication.getTopActivity() != null) {

            try {
                String identifier = JalmevelTerminalApplication.getUniqueIdentifier(getApplicationContext());
                // The application object is taken from the current top activity; the condition
                // above has already checked that one exists.
                JalmevelTerminalApplication app = (JalmevelTerminalApplication) JalmevelTerminalApplication.getTopActivity().getApplication();
                app.refreshPushToken(oldPushToken, identifier);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
