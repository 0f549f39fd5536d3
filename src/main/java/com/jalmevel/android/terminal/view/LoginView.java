/*
 * Login screen surface for the code that drives it: the merchant and employee sign-in forms, a
 * device name dialog, a server chooser, an offline mode switch and a retry layout. Typed input is
 * read back as Editable objects. Each show or enable method takes a boolean, so one method serves
 * both to turn a part on and to turn it off.
 */
package com.jalmevel.android.terminal.view;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;

import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.http.TerminalApiCommunicator;
import com.jalmevel.android.terminal.serverchooser.ServerChooserPreference;

public interface LoginView extends ShowMessageView {
    Editable getMerchantUsername();

    Editable getMerchantPassword();

    /**
     * The only method here with a throws clause; because it declares Exception, every caller must
     * catch it or declare it in turn.
     */
    void setupServerChooser(TerminalApiCommunicator terminalApiCommunicator,
                            BaseSettingsStorage settingsStorage,
                            boolean serverSettingsVisible,
                            ServerChooserPreference serverChooserPreference) throws Exception;

    void showServerChooser(boolean show);

    void showDeviceNameModalDialog(boolean show);

    void showSaveDeviceNameLoadingIndicator(boolean show);

    void showDeviceNameInputError(@StringRes int messageId);

    boolean isOfflineModeOn();

    void showOfflineModeSwitch();

    Editable getDeviceName();

    void enableSaveDeviceNameButton(boolean enabled);

    void showMainLoadingIndicator(boolean show);

    void retryServerChooserOperations();

    void showMerchantLoginLayout(boolean show);

    void enableMerchantSignInButton(boolean enabled);

    void showMerchantLoginLoadingIndicator(boolean show);

    void showMerchantCredentialsError(@StringRes int messageId);

    void closeTheKeyboard();

    void showEmployeeLoginLayout(boolean show);

    void recreate();

    void enableEmployeeSignInButton(boolean enabled);

    void showEmployeeLoginLoadingIndicator(boolean show);

    void showEmployeeCredentialsError(@StringRes int messageId);

    Editable getEmployeeId();

    Editable getEmployeePassword();

    void navigateTo(Class destinationClass, Bundle data);

    void showPoweredBy();

    /**
     * The retry layout does not use a boolean like the other show methods: it is shown with an
     * error string resource and closed by the separate hideRetryLayout.
     */
    void showRetryLayout(@StringRes int errorResourceId);

    void hideRetryLayout();
}
