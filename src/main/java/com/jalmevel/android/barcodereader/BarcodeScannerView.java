/*
 * A FrameLayout that shows a camera preview with a barcode overlay. It builds the camera source
 * only when the preview has a nonzero size, the camera permission is granted and Google Play
 * services are available. One public init overload must run first: it inflates the layout and
 * registers a layout listener whose every callback records the preview size and calls
 * createCameraSource. The host activity must forward its permission result, activity result and
 * resume, pause and destroy calls, so failed checks can retry and the preview follows the
 * lifecycle. A single tap starts tap-to-focus, and the focus callback restores continuous focus; a
 * pinch zooms once the gesture ends.
 */
package com.jalmevel.android.barcodereader;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalmevel.android.barcodereader.model.CameraType;
import com.jalmevel.android.barcodereader.ui.camera.CameraSource;
import com.jalmevel.android.barcodereader.ui.camera.CameraSourcePreview;
import com.jalmevel.android.barcodereader.ui.camera.GraphicOverlay;
import com.jalmevel.android.barcodereader.util.BarcodeGraphic;
import com.jalmevel.android.barcodereader.util.CameraUtils;
import com.jalmevel.android.barcodereader.util.CameraUtils2;
import com.jalmevel.android.barcodereader.util.NoCameraFoundException;

import java.io.IOException;
import java.text.MessageFormat;

public class BarcodeScannerView extends FrameLayout {

    private static final String LOG_TAG = BarcodeScannerView.class.getSimpleName();

    /**
     * Matched in onRequestPermissionsResult; if the host never forwards a result with this code,
     * requestingCameraPermission stays true and no further request is made.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 2;
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    /**
     * Passed to the Play services error dialog; onActivityResult retries creation only for this
     * code with RESULT_OK.
     */
    private static final int REQUEST_CODE_HANDLE_GMS = 9001;

    /**
     * Built once and reused, so repeated createCameraSource calls while Play services are
     * unavailable show this single dialog rather than stacking new ones.
     */
    private Dialog googleApiAvailabilityDialog;
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private IBarcodeDetectionListener barcodeDetectorListener;
    /**
     * Copied from the preview on each layout change; until the first layout both are zero, which
     * makes createCameraSource return without doing anything.
     */
    private int targetWidth;
    private int targetHeight;
    /**
     * Refreshed from the camera on every tap; the focus callback uses it to decide whether
     * continuous-picture mode can be restored.
     */
    private boolean isContinuousFocusSupported = true;
    /**
     * True only between a tap and its focus callback; callbacks arriving while it is false are
     * ignored.
     */
    private boolean manualFocus = false;
    private boolean autoFocus = true;
    private boolean useFlash = false;
    private boolean showTextOverlay = true;
    /**
     * -1 means no explicit camera id, so createCameraSource selects by type instead.
     */
    private int cameraId = -1;
    private int barcodeFormats = 0;
    /**
     * Consulted only while cameraId is -1.
     */
    private CameraType type;

    /**
     * Acts only after a tap (manualFocus true): logs the outcome, switches back to
     * continuous-picture focus when supported, and clears manualFocus so later callbacks are
     * ignored.
     */
    private Camera.AutoFocusCallback tapToFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, final Camera camera) {
            if (!manualFocus)
                return;

            if (success) {
                Log.i("tap_to_focus", "success!");
            } else {
                Log.i("tap_to_focus", "fail!");
            }

            // set the focus mode back to continuous
            if (isContinuousFocusSupported) {
                // Camera parameters are read, changed and written back as a whole; changing the
                // returned copy alone has no effect on the camera.
                Camera.Parameters cameraParams = camera.getParameters();
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(cameraParams);
            }
            manualFocus = false;
        }
    };

    public BarcodeScannerView(Context context) {
        super(context);
    }

    public BarcodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcodeScannerView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BarcodeScannerView(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected String getAppName() {
        return getContext().getString(R.string.app_name);
    }

    protected void showMessage(String message) {
        Snackbar.make(this, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Simplest setup: autofocus on, flash off, camera of any facing.
     */
    public void init(IBarcodeDetectionListener barcodeDetectionListener,
                     int barcodeFormats,
                     boolean showTextOverlay,
                     boolean fitWidthOnly) {
        init(barcodeDetectionListener, barcodeFormats, showTextOverlay, true, false, fitWidthOnly, CameraType.ANY);
    }

    /**
     * Pins a specific camera id, which createCameraSource prefers over type; type keeps whatever
     * value it already had.
     */
    public void init(IBarcodeDetectionListener barcodeDetectionListener,
                     int barcodeFormats,
                     boolean showTextOverlay,
                     boolean autoFocus,
                     boolean useFlash,
                     boolean fitWidthOnly,
                     int cameraId) {
        this.cameraId = cameraId;
        init(barcodeDetectionListener, barcodeFormats, showTextOverlay, autoFocus, useFlash, fitWidthOnly);
    }

    public void init(IBarcodeDetectionListener barcodeDetectionListener,
                     int barcodeFormats,
                     boolean showTextOverlay,
                     boolean autoFocus,
                     boolean useFlash,
                     boolean fitWidthOnly,
                     CameraType type) {
        // A null type is treated as ANY.
        this.type = (type == null) ? CameraType.ANY : type;
        init(barcodeDetectionListener, barcodeFormats, showTextOverlay, autoFocus, useFlash, fitWidthOnly);
    }

    /**
     * Shared setup that every public init reaches; preview, graphicOverlay and the gesture
     * detectors stay null until it runs, so other methods touching them need init first. Each call
     * inflates and adds another copy of the layout.
     */
    private void init(IBarcodeDetectionListener barcodeDetectionListener,
                      int barcodeFormats,
                      boolean showTextOverlay,
                      boolean autoFocus,
                      boolean useFlash,
                      boolean fitWidthOnly) {

        this.showTextOverlay = showTextOverlay;

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate(R.layout.barcode_scanner_layout, null);
        this.addView(rootView);

        this.barcodeFormats = barcodeFormats;
        this.barcodeDetectorListener = barcodeDetectionListener;
        this.autoFocus = autoFocus;
        this.useFlash = useFlash;

        preview = (CameraSourcePreview) rootView.findViewById(R.id.preview);
        preview.setFitWidthOnly(fitWidthOnly);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) rootView.findViewById(R.id.graphicOverlay);

        // recreate the camera source once the preview size is known
        preview.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // Runs on every layout change; the non-forcing createCameraSource builds a source
                // only when none exists, so a later resize updates the target size but keeps the
                // current source.
                targetWidth = v.getWidth();
                targetHeight = v.getHeight();

                createCameraSource();
            }
        });

        gestureDetector = new GestureDetector(getContext(), new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors get every event; separate statements keep the tap detector running even
        // when the scale detector reports the event handled, which a short-circuit || would skip.
        boolean scaleHandled = scaleGestureDetector.onTouchEvent(ev);
        boolean gestureHandled = gestureDetector.onTouchEvent(ev);
        return scaleHandled || gestureHandled || super.onTouchEvent(ev);
    }

    /**
     * Returns true only when this view's request was granted. Other request codes are logged and
     * left alone. An empty grantResults, as from a cancelled request, counts as a denial.
     */
    public boolean onRequestPermissionsResult(int requestCode,
                                              @NonNull String[] permissions,
                                              @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE_CAMERA_PERMISSION) {
            Log.d(LOG_TAG, "Got unexpected permission result: " + requestCode);
            return false;
        }

        // Cleared before the result is examined so a later createCameraSource can ask again.
        requestingCameraPermission = false;

        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG_TAG, "Camera permission granted - initialize the camera source");
            // We have permission, so create the camerasource
            createCameraSource();
            return true;
        }

        onNoCameraPermission();
        return false;
    }

    /**
     * Retries creation after the Play services resolution returns RESULT_OK; any other result
     * leaves the view without a camera source.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_HANDLE_GMS && resultCode == Activity.RESULT_OK) {
            // Now we can create CameraSource
            createCameraSource();
        }
    }

    /**
     * Starts only an existing source; the first one is built from the layout callback.
     */
    public void onResume() {
        startCameraPreview();
    }


    public void onPause() {
        if (preview != null) {
            preview.stop();
        }
    }

    public void onDestroy() {
        if (preview != null) {
            preview.release();
        }
    }

    public void pauseCameraPreview() {
        if (preview != null) {
            preview.pausePreview();
        }
    }

    /**
     * No-op while cameraSource is null. If starting fails, the source is released and nulled so
     * the next createCameraSource builds a fresh one.
     */
    private void startCameraPreview() {
        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to start camera source.", e);
                e.printStackTrace();
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Creates a source only if none exists, then starts the preview.
     */
    public void resumeCameraPreview() throws IOException, NoCameraFoundException {
        createCameraSource();
        startCameraPreview();
    }

    /**
     * Makes the preview visible and rebuilds the source even when one already exists.
     */
    public void startNewCameraPreview() throws IOException, NoCameraFoundException {
        preview.setVisibility(VISIBLE);
        createCameraSource(true);
        startCameraPreview();
    }

    /**
     * The argument only sets the direction: a back-facing id switches to the first front camera,
     * anything else to the first back camera. The source is then force-rebuilt and the chosen id
     * returned, so passing a back id of 0 returns the first front camera's id.
     */
    public int switchCamera(int cameraId) {
        this.cameraId = CameraUtils.isBackFacing(cameraId) ?
                CameraUtils.getFirstFrontCameraId() :
                CameraUtils.getFirstBackCameraId();
        createCameraSource(true);

        return this.cameraId;
    }

    /**
     * Only stores the id; it takes effect at the next source creation.
     */
    public void changeCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public void clearGraphicOverlay() {
        graphicOverlay.clear();
    }

    /**
     * Clears the preview's graphic as well as the overlay.
     */
    public void clearGraphic() {
        preview.clearGraphic();
        graphicOverlay.clear();
    }

    /**
     * Zoom is applied once per pinch, at its end, with the detector's scale factor.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false makes the detector keep accumulating movement, so at the end of the
            // pinch getScaleFactor covers the whole gesture rather than its last step.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on tracking the gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }

    /**
     * Needs an existing source; switches the torch directly and leaves the useFlash field, used
     * for later rebuilds, unchanged.
     */
    public void setUseFlash(boolean useFlash) {
        cameraSource.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    private CameraType getCameraType() {
        // Any facing other than back is reported as FRONT.
        return cameraSource.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK ? CameraType.BACK : CameraType.FRONT;
    }

    /**
     * Blocks a second request while one is pending; only onRequestPermissionsResult resets it.
     */
    private boolean requestingCameraPermission = false;

    private void requestCameraPermission() {
        if (requestingCameraPermission) {
            return;
        }

        requestingCameraPermission = true;
        // Camera permission has not been granted yet. Request it directly.
        Log.w(LOG_TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // The cast requires the view's context to be an Activity.
        final Activity thisActivity = (Activity) getContext();
        Log.d(LOG_TAG, "Camera permission can be requested!");
        ActivityCompat.requestPermissions(thisActivity, permissions,
                REQUEST_CODE_CAMERA_PERMISSION);
    }

    /**
     * If the system would show a rationale, the user denied but may be asked again, so a message
     * is shown and the activity finishes. Otherwise, after "don't ask again" or a policy block, a
     * non-cancelable dialog explains how to enable the permission and finishes the activity on OK.
     */
    private void onNoCameraPermission() {
        Log.e(LOG_TAG, "Camera permission not granted");

        final Activity thisActivity = (Activity) getContext();
        if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                CAMERA_PERMISSION)) {
            showMessage(thisActivity.getString(R.string.denied_permission_camera));
            thisActivity.finish();
        } else {
            Log.w(LOG_TAG, "The user has chosen the Don't ask again option or the device policy prohibits the app from having this permission!");

            new AlertDialog.Builder(thisActivity)
                    .setTitle(R.string.grant_permission_camera)
                    .setCancelable(false)
                    .setMessage(MessageFormat.format(
                            getContext().getString(R.string.enable_permission_camera),
                            getAppName()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessage(thisActivity.getString(R.string.denied_permission_camera));
                            thisActivity.finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Creates the camera source with the specified target sizes.
     *
     * @throws SecurityException if the required camera permission has not been granted.
     * @see #createCameraSource
     */
    public void createCameraSource() throws SecurityException {
        // Non-forcing, so an existing source is kept.
        createCameraSource(false);
    }

    /**
     * Creates the camera source with the specified target sizes.
     *
     * @param force true if the existing camera source needs to be overridden.
     * @throws SecurityException if the required camera permission has not been granted.
     */
    private void createCameraSource(boolean force)
            throws SecurityException {
        // Creation waits for the first layout; the layout listener calls this again once the
        // preview has a size.
        if (targetWidth == 0 || targetHeight == 0) {
            return;
        }

        // we can't create the camera source until we have the camera permission.
        int camPermissionCheck = PermissionChecker.checkSelfPermission(getContext(), CAMERA_PERMISSION);
        // Stops after requesting; creation resumes from onRequestPermissionsResult when the user
        // grants.
        if (camPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }

        int gmsAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        // Stops while the dialog is up; creation resumes from onActivityResult.
        if (gmsAvailability != ConnectionResult.SUCCESS) {
            if (googleApiAvailabilityDialog == null) {
                googleApiAvailabilityDialog =
                        GoogleApiAvailability.getInstance().getErrorDialog(((Activity) getContext()), gmsAvailability, REQUEST_CODE_HANDLE_GMS);
            }
            if (!googleApiAvailabilityDialog.isShowing()) {
                googleApiAvailabilityDialog.show();
            }
            return;
        }

        // Without force an existing source is kept. The running preview is paused before its
        // source is replaced.
        if (cameraSource == null || force) {
            pauseCameraPreview();
            try {
                // An explicit id wins over type: after switchCamera returns 1, cameraId is 1 and
                // the id overload is used.
                cameraSource = (cameraId != -1) ?
                        CameraUtils2.createCameraSource(
                                getContext(),
                                targetWidth,
                                targetHeight,
                                barcodeDetectorListener,
                                graphicOverlay,
                                barcodeFormats,
                                autoFocus,
                                useFlash,
                                showTextOverlay,
                                cameraId) :
                        CameraUtils2.createCameraSource(
                                getContext(),
                                targetWidth,
                                targetHeight,
                                barcodeDetectorListener,
                                graphicOverlay,
                                barcodeFormats,
                                autoFocus,
                                useFlash,
                                showTextOverlay,
                                type);
            } catch (NoCameraFoundException e) {
                // On failure cameraSource keeps its prior value (null on a first build, the old
                // source when forcing), and startCameraPreview below runs with that.
                e.printStackTrace();
                showMessage(e.getMessage());
            }

            startCameraPreview();
        }
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Raw screen coordinates are passed; if onTap fails, the superclass result is
            // returned.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Sets manualFocus before cancelling pending focus so the tap's own callback is honoured. Any
     * Throwable, such as a NullPointerException while cameraSource is still null, is logged and
     * yields false.
     */
    private boolean onTap(float rawX, float rawY) {
        try {
            manualFocus = true;
            // Cancels any pending focus request.
            cameraSource.cancelAutoFocus();

            Camera camera = CameraUtils2.getCamera(cameraSource);

            if (camera != null) {
                // Read on each tap so the focus callback knows whether continuous focus can be
                // restored.
                isContinuousFocusSupported =
                        CameraUtils2.isContinuousFocusSupported(camera);

                CameraUtils2.focusOnTouch(camera, rawX, rawY,
                        preview.getWidth(), preview.getHeight(),
                        tapToFocusCallback);

            }

            return true;
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }

        return false;
    }

}
