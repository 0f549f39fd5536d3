/*
 * Operations a card-scanning screen hands to its presenter: lifecycle events, permission and
 * activity results, a camera switch click, and pausing or resuming the camera preview.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Intent;
import android.os.Bundle;

public interface ScanCardPresenter {

    void onSaveInstanceState(Bundle outState);

    void onPause();

    void onResume();

    void onDestroy();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onCameraSwitchButtonClicked();

    void resumeCameraPreview();

    void pauseCameraPreview();

}
