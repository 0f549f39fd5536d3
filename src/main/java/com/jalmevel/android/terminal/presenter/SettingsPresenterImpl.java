/*
 * Builds the settings screen from stored values and writes each change straight back to settings
 * storage as it is made. The constructor fills the language, camera, transaction value and wait
 * time choosers, but shows the language and camera choosers only when there is more than one
 * option. Editing starts locked. onPasswordConfirmed unlocks it when the entered text matches the
 * stored employee password, and the unlocked state is kept in the Bundle so it survives
 * recreation.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;

import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.model.CameraDetails;
import com.jalmevel.android.terminal.model.MaximumTransactionValue;
import com.jalmevel.android.terminal.model.TransactionScreenWaitTime;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.SettingsView;

import java.util.ArrayList;
import java.util.List;

public class SettingsPresenterImpl implements SettingsPresenter {

    @SuppressWarnings("unused")
    private static final String LOG_TAG =
            "SettingsPresenterImpl";
    private static final String SAVE_TAG_IS_EDITING_ENABLED =
            "SAVE_TAG_IS_EDITING_ENABLED";

    private SettingsView view;
    private Context context;

    private SettingsStorage settingsStorage;
    private EmployeeStorage employeeStorage;

    private boolean isEditingEnabled;

    public SettingsPresenterImpl(SettingsView view, Context context,
                                 Bundle savedInstanceState) throws Exception {
        this.view = view;
        this.context = context;

        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        employeeStorage = new EmployeeStorageFactory().getEmployeeStorage(context);

        // Without a saved value editing stays locked (false).
        if (savedInstanceState != null
                && savedInstanceState.containsKey(SAVE_TAG_IS_EDITING_ENABLED)) {
            isEditingEnabled = savedInstanceState.getBoolean(SAVE_TAG_IS_EDITING_ENABLED);
        }

        setEditingState();

        List<SupportedLanguage> supportedLanguages = settingsStorage.getSupportedLanguages();

        // With one language or none there is nothing to choose, so no chooser is set.
        if (supportedLanguages.size() > 1) {
            view.setLanguageChooser(supportedLanguages, settingsStorage.getCurrentLanguage());
        }

        List<CameraDetails> cameras = new ArrayList<>();

        // Cameras are added in id order from 0, so each list entry carries the camera id that
        // Camera.getCameraInfo accepts.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            cameras.add(getCameraDetails(i));
        }

        if (!Is.empty(cameras) && cameras.size() > 1) {
            // The preselected entry is built again from the stored camera id rather than looked up
            // in the list.
            view.setCameraChooser(cameras, getCameraDetails(settingsStorage.getCurrentCameraId()));
        }

        {
            List<String> transactionValues = new ArrayList<>();

            // Labels follow values() order; the selected position comes from getPositionByInt, and
            // positions reported back are turned into values through getByPosition.
            for (MaximumTransactionValue mtv : MaximumTransactionValue.values()) {
                transactionValues.add(context.getString(mtv.getTextResId()));
            }

            view.setMaximumTransactionValues(transactionValues,
                    MaximumTransactionValue.getPositionByInt(
                            settingsStorage.getCurrentMaximumTransactionValueInt()));
        }

        {
            List<String> transactionScreenTimes = new ArrayList<>();

            for (TransactionScreenWaitTime waitTime : TransactionScreenWaitTime.values()) {
                transactionScreenTimes.add(context.getString(waitTime.getTextResId()));
            }

            view.setTransactionScreenWaitTimes(transactionScreenTimes,
                    TransactionScreenWaitTime.getPositionByInt(
                            settingsStorage.getCurrentTransactionScreenWaitTimeInt()));
        }
    }

    @Override
    public void onLanguageChosen(SupportedLanguage language) {
        // Picking the current language again does nothing; any other choice is stored and the view
        // is recreated so the new language takes effect.
        if (language.equals(settingsStorage.getCurrentLanguage())) {
            return;
        }

        settingsStorage.setCurrentLanguage(language);

        view.recreate();
    }

    @Override
    public void onCameraChanged(CameraDetails cameraDetails) {
        // Stored at once; whether the user may change it depends only on the buttons that
        // setEditingState enables.
        settingsStorage.setCurrentCameraId(cameraDetails.getCameraId());
    }

    @Override
    public void onMaxTransactionValueChanged(int position) {
        MaximumTransactionValue mtv = MaximumTransactionValue.getByPosition(position);

        settingsStorage.setCurrentMaximumTransactionValueInt(mtv.getIntValue());
    }

    @Override
    public void onTransactionScreenWaitTimeChanged(int position) {
        TransactionScreenWaitTime waitTime = TransactionScreenWaitTime.getByPosition(position);

        settingsStorage.setCurrentTransactionScreenWaitTimeInt(waitTime.getIntValue());
    }

    @Override
    public void onEditButtonClicked() {
        view.showEnterEmployeePasswordDialog(true);
    }

    @Override
    public void onPasswordConfirmed() {
        Editable passwordEditable = view.getPasswordEditable();

        // An empty entry shows an error and leaves the dialog open.
        if (Is.empty(passwordEditable)) {
            view.setPasswordError(R.string.err_empty_password);

            return;
        }

        // The trimmed input must equal the stored password. Nothing in this class sets
        // isEditingEnabled back to false, so the unlock lasts while the presenter and its saved
        // state live.
        if (passwordEditable.toString().trim().equals(employeeStorage.getPassword())) {
            view.showEnterEmployeePasswordDialog(false);

            isEditingEnabled = true;

            setEditingState();
        }
        else {
            view.setPasswordError(R.string.err_wrong_password);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SAVE_TAG_IS_EDITING_ENABLED, isEditingEnabled);
    }

    private void setEditingState() {
        // The edit button is hidden once editing is enabled and is never shown again here.
        view.enableButtons(isEditingEnabled);

        if (isEditingEnabled) {
            view.hideEditButton();
        }
    }

    private CameraDetails getCameraDetails(int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        Camera.getCameraInfo(cameraId, cameraInfo);

        // Any facing other than back, such as front, is recorded as not back-facing.
        boolean isBackFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);

        return new CameraDetails(cameraId, isBackFacing);
    }
}
