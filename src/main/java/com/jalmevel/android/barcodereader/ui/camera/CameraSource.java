/*
 * Owns one camera from start until stop. On open it sets display orientation, preview size, focus,
 * flash and three reusable NV21 buffers. Each preview frame arrives on the camera callback and
 * goes to a FrameProcessingRunnable, which keeps only the latest pending frame and feeds it to the
 * Vision Detector on its own thread. Every buffer goes back to the camera after detection, or when
 * it is dropped. cameraLock serialises all access to the camera field between UI calls and the
 * worker; release also frees the detector.
 */
package com.jalmevel.android.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs one device camera and hands its preview frames to the detector. Frames are detected on a
 * thread of their own, so the detector's processor is called off the UI thread. While a frame is
 * being detected only the newest of the following frames is kept; older ones are dropped.
 */
public class CameraSource {

    private static final String LOG_TAG = CameraSource.class.getSimpleName();

    /**
     * Three buffers let one frame wait and one be detected while the camera fills the third.
     */
    private static final int CALLBACK_BUFFERS_COUNT = 3;

    private final Context context;
    private final Detector<?> detector;
    private final int cameraId;
    private final int requestedPreviewWidth;
    private final int requestedPreviewHeight;
    private final boolean autoFocus;
    private final boolean useFlash;

    /**
     * Guards camera, which the UI thread, the camera callbacks and the processing thread use.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    /**
     * Set by setUpCamera on each open; stop leaves it at its last value.
     */
    private Camera.Size previewSize;
    /**
     * The worker of the currently open camera; each open creates a new one, and stop stops it.
     */
    private FrameProcessingRunnable frameProcessor;

    /**
     * The requested preview size is that of the view showing it; the camera's closest supported
     * size is used.
     */
    public CameraSource(Context context, Detector<?> detector, int cameraId,
                        int requestedPreviewWidth, int requestedPreviewHeight,
                        boolean autoFocus, boolean useFlash) {
        this.context = context;
        this.detector = detector;
        this.cameraId = cameraId;
        this.requestedPreviewWidth = requestedPreviewWidth;
        this.requestedPreviewHeight = requestedPreviewHeight;
        this.autoFocus = autoFocus;
        this.useFlash = useFlash;
    }

    /**
     * Opens the camera on first use and (re)starts its preview on the given surface. Calling it
     * again while the camera is open only restarts a paused preview.
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera == null) {
                // Camera.open throws a RuntimeException when the camera cannot be opened, and
                // camera then stays null.
                camera = Camera.open(cameraId);
                // Must come before the processor is created, because it sets the previewSize whose
                // dimensions the processor keeps.
                int rotation = setUpCamera(camera);

                final FrameProcessingRunnable processor = new FrameProcessingRunnable(camera,
                        previewSize.width, previewSize.height, rotation);
                // Each callback hands over a buffer added with addCallbackBuffer; when no buffer
                // is free, the camera skips frames.
                camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        processor.setNextFrame(data, camera);
                    }
                });
                frameProcessor = processor;
                // The worker waits on its lock until the first frame arrives, so it can start
                // before the preview does.
                new Thread(processor, LOG_TAG).start();

                // Set only on open, so a later start with another holder keeps drawing to the
                // first surface.
                camera.setPreviewDisplay(surfaceHolder);
            }
            // Runs on every call, so start after stopPreview resumes the frames.
            camera.startPreview();
        }
    }

    /**
     * Stops the frames but keeps the camera open; start resumes them.
     */
    public void stopPreview() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
            }
        }
    }

    /**
     * Closes the camera; start opens it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            // The worker is stopped while cameraLock is held. Its finally block then waits for
            // this lock, finds camera null and returns no buffer to the released camera.
            frameProcessor.stop();
            frameProcessor = null;
            camera.stopPreview();
            // Clearing the callback keeps further frames from reaching the stopped worker.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Closes the camera and releases the detector.
     */
    public void release() {
        stop();
        // The detector is released after stop, so no frame is being handed to it.
        detector.release();
    }

    /**
     * Null until the camera is open.
     */
    public Camera getCamera() {
        synchronized (cameraLock) {
            return camera;
        }
    }

    /**
     * The size of the frames as the camera delivers them, null until the camera is open.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    /**
     * One of Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
     */
    public int getCameraFacing() {
        // Reads static camera info, so it works even before the camera is opened.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo.facing;
    }

    /**
     * Multiplies the current zoom by the scale, as far as the camera's zoom steps allow. For
     * example at 1.5x zoom a scale of 2 asks for 3x.
     */
    public void doZoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            // Ratios are in hundredths, one per zoom step: 100 is no zoom.
            List<Integer> zoomRatios = parameters.getZoomRatios();
            // For example, with ratios [100, 150, 200, 300] at index 1 and scale 2, wantedRatio is
            // 300 and index 3 is chosen.
            float wantedRatio = zoomRatios.get(parameters.getZoom()) * scale;
            int zoom = 0;
            // The nearest ratio wins; on a tie the lower index is kept because the comparison is
            // strict.
            for (int i = 1; i < zoomRatios.size(); i++) {
                if (Math.abs(zoomRatios.get(i) - wantedRatio) < Math.abs(zoomRatios.get(zoom) - wantedRatio)) {
                    zoom = i;
                }
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }

    /**
     * A Camera.Parameters.FLASH_MODE_ value; ignored when the camera does not support it.
     */
    public void setFlashMode(String flashMode) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // getSupportedFlashModes returns null on a camera without flash, hence the null check.
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
        }
    }

    public void cancelAutoFocus() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.cancelAutoFocus();
            }
        }
    }

    /**
     * Turns the preview to match the display, picks the preview size, focus and flash, and
     * gives the camera its frame buffers. Returns the quarter turns that make a frame upright.
     */
    private int setUpCamera(Camera camera) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        // Display rotation 0 leaves degrees at 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // The front camera's preview is mirrored, so it turns the other way on screen.
        int angle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - angle) % 360);
        } else {
            // For a back camera with orientation 90, display rotation 0 gives 90 and rotation 270
            // gives (90 - 270 + 360) % 360 = 180.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(angle);
        }

        Camera.Parameters parameters = camera.getParameters();

        // Frames come in the sensor's orientation; a turned view asks for the swapped size.
        boolean turned = angle == 90 || angle == 270;
        int wantedWidth = turned ? requestedPreviewHeight : requestedPreviewWidth;
        int wantedHeight = turned ? requestedPreviewWidth : requestedPreviewHeight;
        Camera.Size bestSize = null;
        // Picks the supported size with the smallest sum of width and height differences; on a tie
        // the first listed size is kept.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (bestSize == null || Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight)
                    < Math.abs(bestSize.width - wantedWidth) + Math.abs(bestSize.height - wantedHeight)) {
                bestSize = size;
            }
        }
        previewSize = bestSize;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // NV21 must match the format the worker gives the Frame builder.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Continuous focus is used only if asked for and supported; otherwise the camera keeps its
        // default mode.
        if (autoFocus && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (useFlash && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);

        // NV21 uses 12 bits per pixel, so 640 by 480 needs 640 * 480 * 12 / 8 = 460800 bytes.
        int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        for (int i = 0; i < CALLBACK_BUFFERS_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }

        // Quarter turns from 0 to 3 for sensor orientations in steps of 90; for example, 270 gives
        // 3.
        return angle / 90;
    }

    /**
     * Detects the frames of one opened camera, newest first, until stopped.
     */
    private class FrameProcessingRunnable implements Runnable {

        /**
         * Guards active and pendingFrameData between the camera callback, stop and run.
         */
        private final Object lock = new Object();
        /**
         * Compared with the current camera before a buffer is returned.
         */
        private final Camera frameCamera;
        private final int width;
        private final int height;
        private final int rotation;
        private boolean active = true;
        private byte[] pendingFrameData;

        FrameProcessingRunnable(Camera frameCamera, int width, int height, int rotation) {
            this.frameCamera = frameCamera;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        /**
         * Called on the camera's callback thread. A frame still waiting is dropped and its
         * buffer given back to the camera.
         */
        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // Returning the dropped buffer keeps the camera supplied; without it, three
                // dropped frames would use up all the buffers.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData);
                }
                pendingFrameData = data;
                lock.notifyAll();
            }
        }

        void stop() {
            synchronized (lock) {
                active = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (lock) {
                    // The loop repeats the wait after a wakeup with nothing to do, and ends it
                    // once stop clears active.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // A frame still pending at stop is not detected.
                    if (!active) {
                        return;
                    }
                    data = pendingFrameData;
                    // Clearing the slot lets setNextFrame see that nothing waits, so it does not
                    // hand this same buffer back to the camera.
                    pendingFrameData = null;
                }

                try {
                    // Detection runs synchronously on this thread, so the next frame waits in the
                    // slot until it returns.
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .setRotation(rotation)
                            .build());
                } catch (Throwable t) {
                    // Catching Throwable keeps the worker running after one failed frame.
                    Log.e(LOG_TAG, "Frame detection failed", t);
                } finally {
                    // The buffer goes back only to the camera it came from, if still open.
                    synchronized (cameraLock) {
                        // This also keeps a buffer sized for an earlier camera from reaching a
                        // newly opened one.
                        if (camera == frameCamera) {
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            }
        }
    }
}
