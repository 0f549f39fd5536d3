/*
 * Holds a list of graphics that other threads add and clear, and draws them over the camera
 * preview whenever the view redraws. setCameraInfo records the preview frame size and facing.
 * onDraw turns the frame size into scale factors from frame to view size before it draws.
 * Graphic.translateX and translateY read those factors and the facing, so coordinates come out
 * right only after setCameraInfo has been called and a draw has run. One lock guards the list and
 * the camera fields, and every change posts a redraw instead of drawing directly.
 */
package com.jalmevel.android.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera preview. Graphics give their positions in preview frame
 * coordinates; the overlay scales them to its own size and mirrors them for a front camera.
 * Graphics may be added and cleared from any thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Guards the graphics list, the preview size and facing, and the scale factors that onDraw
     * writes.
     */
    private final Object lock = new Object();
    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Stays 1.0 until onDraw sees a nonzero preview size; for example, a 1080 pixel wide view over
     * 720 pixel wide frames gives 1.5.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    public abstract static class Graphic {

        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * A frame x coordinate as an overlay x coordinate.
         */
        public float translateX(float x) {
            float scaled = x * overlay.widthScaleFactor;
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Mirrors across the view: with scale 1.5 and view width 1080, frame x 100 becomes
                // 1080 - 150 = 930.
                return overlay.getWidth() - scaled;
            }
            return scaled;
        }

        /**
         * A frame y coordinate as an overlay y coordinate.
         */
        public float translateY(float y) {
            return y * overlay.heightScaleFactor;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate may be called from any thread, unlike invalidate, so add and clear can
        // run on the frame processing thread.
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * The size of the upright preview frames and the camera's facing.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // A zero size means setCameraInfo has not run yet, so the previous factors are kept
            // instead of dividing by zero into infinite factors.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = (float) getWidth() / previewWidth;
                heightScaleFactor = (float) getHeight() / previewHeight;
            }

            // Drawing stays inside the lock, so add or clear on another thread cannot change the
            // ArrayList while it is iterated.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
