/*
 * Abstract sampler that turns a region of a MonochromeBitmapSource into a BitMatrix, with a shared
 * default instance created on first use. checkAndNudgePoints is the bounds guard that subclasses
 * run on mapped points before reading pixels. It allows the one-pixel overshoot that mapping can
 * produce at the grid's edges and rejects anything larger.
 */
package com.google.zxing.a;

import com.google.zxing.MonochromeBitmapSource;
import com.google.zxing.NotFoundException;

public abstract class GridSampler {

    /**
     * DefaultGridSampler maps the corners x0..y3 onto x0p..y3p and samples dimension by dimension
     * module centres.
     */
    public abstract BitMatrix sampleGrid(MonochromeBitmapSource image, int dimension,
            float x0, float y0, float x1, float y1,
            float x2, float y2, float x3, float y3,
            float x0p, float y0p, float x1p, float y1p,
            float x2p, float y2p, float x3p, float y3p)
            throws NotFoundException;

    private static GridSampler gridSampler;

    public static GridSampler getInstance() {
        if (gridSampler == null) {
            // The single shared DefaultGridSampler is created on the first call.
            gridSampler = new DefaultGridSampler();
        }
        return gridSampler;
    }

    /**
     * Points are x,y pairs. A coordinate one pixel outside the image (-1, width or height) is
     * moved onto the nearest edge pixel, and anything farther out throws.
     */
    protected static void checkAndNudgePoints(MonochromeBitmapSource image, float[] points)
            throws NotFoundException {
        int width = image.width;
        int height = image.height;
        boolean nudged = true;
        // Each pass stops at the first pair needing no change, so only points at the two ends of
        // the list are checked. Interior points are left as they are.
        for (int offset = 0; offset < points.length && nudged; offset += 2) {
            int x = (int) points[offset];
            int y = (int) points[offset + 1];
            // The coordinates were truncated first. For example, with width 100, x = 100.9 becomes
            // 100 and is nudged, while x = 101 throws.
            if (x < -1 || x > width || y < -1 || y > height) {
                throw NotFoundException.getNotFoundInstance();
            }
            nudged = false;
            if (x == -1) {
                points[offset] = 0.0f;
                nudged = true;
            } else if (x == width) {
                // width - 1 is the last valid column, and height - 1 below is the last valid row.
                points[offset] = (float) (width - 1);
                nudged = true;
            }
            if (y == -1) {
                points[offset + 1] = 0.0f;
                nudged = true;
            } else if (y == height) {
                points[offset + 1] = (float) (height - 1);
                nudged = true;
            }
        }
        // Reset so the backward pass always checks at least the last point, working inward from
        // the far end as the first pass did from the front.
        nudged = true;
        for (int offset = points.length - 2; offset >= 0 && nudged; offset -= 2) {
            int x = (int) points[offset];
            int y = (int) points[offset + 1];
            if (x < -1 || x > width || y < -1 || y > height) {
                throw NotFoundException.getNotFoundInstance();
            }
            nudged = false;
            if (x == -1) {
                points[offset] = 0.0f;
                nudged = true;
            } else if (x == width) {
                points[offset] = (float) (width - 1);
                nudged = true;
            }
            if (y == -1) {
                points[offset + 1] = 0.0f;
                nudged = true;
            } else if (y == height) {
                points[offset + 1] = (float) (height - 1);
                nudged = true;
            }
        }
    }
}
