/*
 * Settings screen actions: a language, camera, maximum transaction value or wait time chosen,
 * password-gated editing, and saving state across recreation.
 */
package com.jalmevel.android.terminal.presenter;

import android.os.Bundle;

import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.terminal.model.CameraDetails;

public interface SettingsPresenter {

    void onLanguageChosen(SupportedLanguage language);
    void onCameraChanged(CameraDetails cameraDetails);
    void onMaxTransactionValueChanged(int position);
    void onTransactionScreenWaitTimeChanged(int position);
    void onEditButtonClicked();
    void onPasswordConfirmed();
    void onSaveInstanceState(Bundle outState);
}
