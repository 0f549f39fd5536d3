/*
 * ViewGroup that hosts a SurfaceView for a CameraSource and lays it out with the camera's aspect
 * ratio. start and the surface callback both call startIfReady, which starts the camera only once
 * both a start request and a surface exist. It then clears the request, so each request starts the
 * camera once. After starting it gives the overlay the frame size, swapped in portrait, and
 * requests layout so onLayout can use the now-known preview size.
 */
package com.jalmevel.android.barcodereader.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a camera source's preview. The camera starts once both a start was asked for and the
 * preview surface exists, whichever comes last. The preview keeps the frames' aspect ratio and is
 * centred: it fills the view's width, and unless fitWidthOnly is set it is made smaller where it
 * would be higher than the view. Every child (the surface, and an overlay placed inside) gets the
 * preview's bounds.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String LOG_TAG = CameraSourcePreview.class.getSimpleName();

    private SurfaceView surfaceView;
    /**
     * Set by start, and cleared by stop and by a successful startIfReady.
     */
    private boolean startRequested;
    /**
     * Tracks the SurfaceView's surface through the holder callbacks.
     */
    private boolean surfaceAvailable;
    /**
     * When true the preview may be taller than the view, and the excess is cut equally at top and
     * bottom.
     */
    private boolean fitWidthOnly;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void setFitWidthOnly(boolean fitWidthOnly) {
        this.fitWidthOnly = fitWidthOnly;
        requestLayout();
    }

    /**
     * Starting another source than the current one releases the current one, so only one camera
     * is open at a time. Starting the current one again resumes its paused preview.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        if (this.cameraSource != null && this.cameraSource != cameraSource) {
            // release also frees that source's detector.
            this.cameraSource.release();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        // When the surface does not exist yet, this does nothing, and surfaceCreated starts the
        // camera later.
        startIfReady();
    }

    /**
     * Closes the camera; the source stays, so a later start opens it again.
     */
    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        stop();
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * Freezes the preview with the camera kept open.
     */
    public void pausePreview() {
        if (cameraSource != null) {
            cameraSource.stopPreview();
        }
    }

    public void clearGraphic() {
        if (overlay != null) {
            overlay.clear();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // If this throws, startRequested stays true, so a later surfaceCreated tries again.
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                // Non-null here, because start has just opened the camera and set the size.
                Camera.Size size = cameraSource.getPreviewSize();
                if (isPortraitMode()) {
                    // In portrait, frames of 1280 by 720 are reported to the overlay as 720 by
                    // 1280.
                    overlay.setCameraInfo(size.height, size.width, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(size.width, size.height, cameraSource.getCameraFacing());
                }
            }
            startRequested = false;
            // Layout is requested again because onLayout can only keep the aspect ratio once the
            // preview size is known.
            requestLayout();
        }
    }

    private boolean isPortraitMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The callback cannot throw IOException, so a failed start is only logged.
                Log.e(LOG_TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes; the camera is left as it is, and a later start waits for the
            // next surfaceCreated.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;

        int childWidth = layoutWidth;
        int childHeight = layoutHeight;
        // Without a preview size, every child fills the whole view.
        Camera.Size size = (cameraSource != null) ? cameraSource.getPreviewSize() : null;
        if (size != null) {
            // Frames are landscape; in portrait the preview is shown turned.
            int previewWidth = isPortraitMode() ? size.height : size.width;
            int previewHeight = isPortraitMode() ? size.width : size.height;

            // For example, a 1080 by 1920 portrait view with 1280 by 720 frames gives 1080 / 720 *
            // 1280 = 1920. In a 1080 by 1700 view the height is capped at 1700 and the width
            // becomes 1700 / 1280 * 720, truncated to 956.
            childHeight = (int) ((float) layoutWidth / previewWidth * previewHeight);
            if (!fitWidthOnly && childHeight > layoutHeight) {
                childHeight = layoutHeight;
                childWidth = (int) ((float) layoutHeight / previewHeight * previewWidth);
            }
        }

        // In the capped example, childLeft is (1080 - 956) / 2 = 62. With fitWidthOnly, 1920 in
        // 1700 gives childTop -110.
        int childLeft = (layoutWidth - childWidth) / 2;
        int childTop = (layoutHeight - childHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Measured exactly, so the surface and any overlay share the same size and position.
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }
}
