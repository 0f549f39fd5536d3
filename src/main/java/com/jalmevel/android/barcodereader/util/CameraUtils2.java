/*
 * Builds a barcode detector for the requested formats, attaches a processor that reports newly
 * seen codes to the listener and frames them on the overlay, and wraps the detector in a
 * CameraSource bound to one camera id. The CameraType overload resolves a facing to an id through
 * CameraUtils and hands it to the id overload. The id overload rejects ids outside the device's
 * range. The processor remembers the last reported value between frames, so that state lives as
 * long as the detector. focusOnTouch maps screen coordinates into the camera's -1000 to 1000 area
 * space and starts a one-shot autofocus.
 */
package com.jalmevel.android.barcodereader.util;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jalmevel.android.barcodereader.IBarcodeDetectionListener;
import com.jalmevel.android.barcodereader.model.CameraType;
import com.jalmevel.android.barcodereader.ui.camera.CameraSource;
import com.jalmevel.android.barcodereader.ui.camera.GraphicOverlay;

import java.util.Collections;
import java.util.List;

/**
 * Builds the barcode detector and the camera source that feeds it, and focuses on a tapped point.
 */
public class CameraUtils2 {

    /**
     * Half the side of the square that a tap focuses on, in camera area units (the whole preview
     * spans -1000 to 1000).
     */
    private static final int FOCUS_AREA_HALF_SIZE = 100;
    /**
     * Top of the 1 to 1000 weight range that Camera.Area accepts.
     */
    private static final int FOCUS_AREA_WEIGHT = 1000;

    /**
     * ANY takes the back camera, or the front one when there is no back camera.
     */
    public static CameraSource createCameraSource(Context context,
                                                  int targetWidth,
                                                  int targetHeight,
                                                  IBarcodeDetectionListener listener,
                                                  GraphicOverlay<BarcodeGraphic> graphicOverlay,
                                                  int barcodeFormats,
                                                  boolean autoFocus,
                                                  boolean useFlash,
                                                  boolean showTextOverlay,
                                                  CameraType type) throws NoCameraFoundException {
        int cameraId;
        // FRONT or BACK leave -1 when the device has no such camera, and the id overload then
        // throws NoCameraFoundException.
        switch (type) {
            case FRONT:
                cameraId = CameraUtils.getFirstFrontCameraId();
                break;
            case BACK:
                cameraId = CameraUtils.getFirstBackCameraId();
                break;
            default:
                cameraId = CameraUtils.getFirstBackCameraId();
                // Falls back to the front camera only when no back camera exists. With neither
                // camera, the id stays -1 and the id overload throws.
                if (cameraId == -1) {
                    cameraId = CameraUtils.getFirstFrontCameraId();
                }
        }
        return createCameraSource(context, targetWidth, targetHeight, listener, graphicOverlay,
                barcodeFormats, autoFocus, useFlash, showTextOverlay, cameraId);
    }

    /**
     * The listener gets each code once when it comes into view, on the frame processing thread;
     * it gets it again only after a frame without it. With showTextOverlay the code is also framed
     * on the overlay while in view.
     */
    public static CameraSource createCameraSource(Context context,
                                                  int targetWidth,
                                                  int targetHeight,
                                                  final IBarcodeDetectionListener listener,
                                                  final GraphicOverlay<BarcodeGraphic> graphicOverlay,
                                                  int barcodeFormats,
                                                  boolean autoFocus,
                                                  boolean useFlash,
                                                  final boolean showTextOverlay,
                                                  int cameraId) throws NoCameraFoundException {
        // Turns -1 or any other out-of-range id into the checked exception before any detector is
        // built.
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            throw new NoCameraFoundException("No camera found");
        }

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(barcodeFormats)
                .build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            private String lastValue;

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // The overlay is cleared on every frame, so a box stays visible only while its
                // code is in the current frame.
                graphicOverlay.clear();
                if (barcodes.size() == 0) {
                    // Forgetting the value here means the same code is reported again when it
                    // comes back into view.
                    lastValue = null;
                    return;
                }

                // Only the code at index 0 of the SparseArray is used; any other codes in the same
                // frame are neither drawn nor reported.
                Barcode barcode = barcodes.valueAt(0);
                if (showTextOverlay) {
                    graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));
                }
                // lastValue starts null and equals(null) is false, so the first code is always
                // reported. Frames A, A, none, A report A twice. Frames A, B, A report three
                // times, because only the last value is remembered.
                if (!barcode.displayValue.equals(lastValue)) {
                    lastValue = barcode.displayValue;
                    listener.onBarcodeDetected(barcode);
                }
            }

            @Override
            public void release() {
                // Clears the overlay so that no stale box stays on screen after the detector is
                // released.
                graphicOverlay.clear();
            }
        });

        return new CameraSource(context, barcodeDetector, cameraId, targetWidth, targetHeight, autoFocus, useFlash);
    }

    /**
     * Null while the source's camera is not open.
     */
    public static Camera getCamera(CameraSource cameraSource) {
        return cameraSource.getCamera();
    }

    public static boolean isContinuousFocusSupported(Camera camera) {
        // Reads the parameters from the camera on each call; true only when continuous picture
        // focus is listed among the supported modes.
        return camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    /**
     * Focuses once on the square around the touched point, taking the preview as spanning the
     * given size from the screen's top left corner. The callback gets the result.
     */
    public static void focusOnTouch(Camera camera, float rawX, float rawY, int previewWidth, int previewHeight,
                                    Camera.AutoFocusCallback autoFocusCallback) {
        // rawX is a float, so the division is fractional. For example, rawX 270 on a 1080 pixel
        // preview gives 270 / 1080 * 2000 - 1000 = -500.
        int centerX = (int) (rawX / previewWidth * 2000 - 1000);
        int centerY = (int) (rawY / previewHeight * 2000 - 1000);
        // Each edge is clamped on its own, so a tap near the border gives a smaller square: a
        // centre at 950 gives left 850 and right 1000 instead of 1050.
        Rect focusRect = new Rect(
                clamp(centerX - FOCUS_AREA_HALF_SIZE),
                clamp(centerY - FOCUS_AREA_HALF_SIZE),
                clamp(centerX + FOCUS_AREA_HALF_SIZE),
                clamp(centerY + FOCUS_AREA_HALF_SIZE));

        Camera.Parameters parameters = camera.getParameters();
        // A camera that reports no focus areas gets no area set, so its focus point is not set by
        // this call.
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = Collections.singletonList(new Camera.Area(focusRect, FOCUS_AREA_WEIGHT));
            parameters.setFocusAreas(focusAreas);
        }
        // The focus mode is left as it was when AUTO is not supported.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // The parameters must be written back before autoFocus, or the area and mode changes made
        // above would not apply to this scan.
        camera.setParameters(parameters);
        camera.autoFocus(autoFocusCallback);
    }

    private static int clamp(int areaCoordinate) {
        return Math.max(-1000, Math.min(1000, areaCoordinate));
    }
}
