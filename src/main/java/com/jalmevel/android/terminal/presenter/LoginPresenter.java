/*
 * Callbacks a login screen sends to its presenter: button clicks, settings readiness, offline mode
 * changes and lost connection.
 */
package com.jalmevel.android.terminal.presenter;

public interface LoginPresenter {

    void onRetryButtonClicked();
    
    void onSaveDeviceNameButtonClicked();

    void onSignInMerchantButtonClicked();

    void onSignInEmployeeButtonClicked();

    void onSettingsInitializationDone();

    void onOfflineModeActivated();

    void onOfflineModeDeactivated();

    void onNoConnection();

}
