/*
 * Settings screen with choosers for language, camera, wait time and maximum transaction value,
 * plus an employee password dialog. It does not extend ShowMessageView.
 */
package com.jalmevel.android.terminal.view;

import android.text.Editable;

import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.terminal.model.CameraDetails;

import java.util.List;

public interface SettingsView {
    Editable getPasswordEditable();

    void enableButtons(boolean enabled);

    void showEnterEmployeePasswordDialog(boolean show);

    void setPasswordError(int errorId);

    void recreate();

    void setLanguageChooser(List<SupportedLanguage> supportedLanguages,
                            SupportedLanguage currentLanguage);

    void setCameraChooser(List<CameraDetails> supportedCameras,
                          CameraDetails currentCamera);

    /**
     * Wait times and transaction values arrive as display strings, with an int index into that
     * list; for example, index 0 selects the first string.
     */
    void setTransactionScreenWaitTimes(List<String> supportedWaitTimes, int currentWaitTimeIndex);

    void setMaximumTransactionValues(List<String> supportedTransactionValues,
                                     int currentTransactionValueIndex);

    void hideEditButton();
}
