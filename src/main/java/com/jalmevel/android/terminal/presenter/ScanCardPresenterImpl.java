/*
 * Runs a QR-only barcode scanner for a card-scanning screen. The constructor restores saved state,
 * shows a camera switch button when both front and back cameras exist, and starts the scanner on
 * the camera id from settings. Each detection beeps, and a non-empty value pauses the preview and
 * goes to the view for checking. Pause destroys the scanner, and resume syncs the camera id with
 * settings and starts a new preview. The customer and incomplete transaction are only carried
 * through saved instance state here.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.android.gms.vision.barcode.Barcode;
import com.jalmevel.android.barcodereader.BarcodeScannerView;
import com.jalmevel.android.barcodereader.IBarcodeDetectionListener;
import com.jalmevel.android.barcodereader.util.CameraUtils;
import com.jalmevel.android.common.util.Is;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.ScanCardView;

public class ScanCardPresenterImpl implements ScanCardPresenter, IBarcodeDetectionListener {

    private static final String LOG_TAG = ScanCardPresenterImpl.class.getSimpleName();

    private final static String SAVE_TAG_CUSTOMER = "SAVE_TAG_CUSTOMER";
    private final static String SAVE_TAG_INCOMPLETE_TRANSACTION = "SAVE_TAG_INCOMPLETE_TRANSACTION";
    private final static String SAVE_TAG_CAMERA_ID = "SAVE_TAG_CAMERA_ID";

    private ScanCardView view;

    private CustomerDetailsWrapper customer;
    private TransactionDetails incompleteTransaction;

    private int cameraId;

    private SettingsStorage settingsStorage;
    private BarcodeScannerView barcodeScanner;
    private ToneGenerator toneGenerator;


    public ScanCardPresenterImpl(ScanCardView view, final Context context, BarcodeScannerView barcodeScanner, Bundle savedInstanceState) throws Exception {
        this.view = view;
        this.barcodeScanner = barcodeScanner;
        SettingsStorageFactory settingsStorageFactory = new SettingsStorageFactory(context);
        settingsStorage = settingsStorageFactory.getSettingsStorage();
        // The camera id restored here is overwritten two lines below by the settings value.
        // Restoring still brings back the customer and the incomplete transaction.
        onRestoreInstanceState(savedInstanceState);
        if (CameraUtils.areFrontAndBackCamerasAvailable(context)) {
            view.showSwitchCamerasButton();
        }
        cameraId = settingsStorage.getCurrentCameraId();
        // Registers this presenter as the detection listener and limits detection to QR codes,
        // using the camera id taken from settings.
        barcodeScanner.init(this, Barcode.QR_CODE, true, true, false, true, cameraId);
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        // The Bundle is null on a fresh start, so every field keeps its default.
        if (savedInstanceState == null) {
            return;
        }
        customer = savedInstanceState.getParcelable(SAVE_TAG_CUSTOMER);
        incompleteTransaction = savedInstanceState.getParcelable(SAVE_TAG_INCOMPLETE_TRANSACTION);
        // getInt gives 0 if the key was never saved.
        cameraId = savedInstanceState.getInt(SAVE_TAG_CAMERA_ID);
    }


    @Override
    public void onBarcodeDetected(Barcode barcode) {
        String qrCodeText = barcode.displayValue;

        // The tone sounds on every detection, even when the decoded value is empty. One generator
        // serves every detection and is released at destroy.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        if (!Is.empty(qrCodeText)) {
            // The preview is paused before the code is checked, and resumeCameraPreview is the way
            // to restart scanning afterwards.
            pauseCameraPreview();
            try {
                view.checkQrCode(qrCodeText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVE_TAG_CUSTOMER, customer);
        outState.putParcelable(SAVE_TAG_INCOMPLETE_TRANSACTION, incompleteTransaction);
        outState.putInt(SAVE_TAG_CAMERA_ID, cameraId);
    }

    @Override
    public void onPause() {
        // The scanner is destroyed rather than paused, which is why onResume starts a new preview
        // instead of resuming the old one.
        barcodeScanner.onDestroy();
    }

    @Override
    public void onResume() {
        int currentCameraId = settingsStorage.getCurrentCameraId();
        // If the camera id in settings differs from the one in use, the scanner switches to it
        // before the preview restarts.
        if (cameraId != currentCameraId) {
            cameraId = currentCameraId;
            barcodeScanner.changeCamera(cameraId);
        }
        // A failure to start the preview is only printed, and the presenter keeps running without
        // a preview.
        try {
            barcodeScanner.startNewCameraPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The tone generator exists only if a barcode was detected, hence the null check before
        // release.
        barcodeScanner.onDestroy();
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        barcodeScanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        barcodeScanner.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCameraSwitchButtonClicked() {
        // switchCamera returns the newly active id. Keeping it in the field means it is saved with
        // the instance state and compared on resume.
        cameraId = barcodeScanner.switchCamera(cameraId);
        view.showMessage(R.string.info_camera_switched);
    }

    @Override
    public void resumeCameraPreview() {
        try {
            barcodeScanner.resumeCameraPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseCameraPreview() {
        barcodeScanner.pauseCameraPreview();
    }

}
