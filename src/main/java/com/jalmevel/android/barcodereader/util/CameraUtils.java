/*
 * Finds cameras by facing. It scans ids from 0 to the camera count minus one, reads each camera's
 * CameraInfo, and returns the first id with the requested facing, or -1 when none matches. A
 * separate check asks the package manager for the back and front camera features without touching
 * any camera.
 */
package com.jalmevel.android.barcodereader.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Camera ids and facings of the device. Ids run from 0 to Camera.getNumberOfCameras() - 1.
 */
public class CameraUtils {

    /**
     * True only when the camera at this id faces away from the user.
     */
    public static boolean isBackFacing(int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Returns -1 when no camera faces the user.
     */
    public static int getFirstFrontCameraId() {
        return getFirstCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Returns -1 when no camera faces away from the user.
     */
    public static int getFirstBackCameraId() {
        return getFirstCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Decides whether switching between the front and the back camera makes sense.
     */
    public static boolean areFrontAndBackCamerasAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // FEATURE_CAMERA stands for a back-facing camera, so both features must be declared for
        // the result to be true.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    private static int getFirstCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // One CameraInfo is reused and overwritten on each pass. The lowest id wins: with 0 back,
        // 1 front and 2 front, a front lookup gives 1.
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == facing) {
                return cameraId;
            }
        }
        return -1;
    }
}
