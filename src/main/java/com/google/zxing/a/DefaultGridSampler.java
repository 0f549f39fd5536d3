/*
 * Samples a dimension by dimension grid of module centres from the image. It builds one projective
 * map that takes the quadrilateral x0..y3 in grid coordinates onto x0p..y3p in image pixels. Each
 * row of centres is mapped through it, and edge points are pulled back in with
 * checkAndNudgePoints. A bit is set wherever the luminance falls below blackPoint. Any point that
 * cannot be read ends the whole sample with NotFoundException; no partial matrix is returned.
 */
package com.google.zxing.a;

import com.google.zxing.MonochromeBitmapSource;
import com.google.zxing.NotFoundException;

public final class DefaultGridSampler extends GridSampler {

    @Override
    public final BitMatrix sampleGrid(
            MonochromeBitmapSource input, int dimension,
            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
            float x0p, float y0p, float x1p, float y1p, float x2p, float y2p, float x3p, float y3p)
            throws NotFoundException {
        PerspectiveTransform xt =
                PerspectiveTransform.squareToQuadrilateral(x0, y0, x1, y1, x2, y2, x3, y3);
        // These are the 2x2 cofactors of xt, which form its adjugate. That is the inverse up to a
        // scale factor, and the scale cancels in the per-point division below.
        float t11 = (xt.m22 * xt.m33) - (xt.m32 * xt.m23);
        float t12 = (xt.m32 * xt.m13) - (xt.m12 * xt.m33);
        float t13 = (xt.m12 * xt.m23) - (xt.m22 * xt.m13);
        float t21 = (xt.m31 * xt.m23) - (xt.m21 * xt.m33);
        float t22 = (xt.m11 * xt.m33) - (xt.m31 * xt.m13);
        float t23 = (xt.m21 * xt.m13) - (xt.m11 * xt.m23);
        float t31 = (xt.m21 * xt.m32) - (xt.m31 * xt.m22);
        float t32 = (xt.m31 * xt.m12) - (xt.m11 * xt.m32);
        float t33 = (xt.m11 * xt.m22) - (xt.m21 * xt.m12);
        // pt takes the first quadrilateral back onto the unit square.
        PerspectiveTransform pt =
                new PerspectiveTransform(t11, t12, t13, t21, t22, t23, t31, t32, t33);
        PerspectiveTransform xt2 =
                PerspectiveTransform.squareToQuadrilateral(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
        // Multiplies the second transform by the adjugate, giving one matrix, so each sample point
        // needs only a single mapping.
        float a11 = (xt2.m11 * pt.m11) + (xt2.m12 * pt.m21) + (xt2.m13 * pt.m31);
        float a12 = (xt2.m11 * pt.m12) + (xt2.m12 * pt.m22) + (xt2.m13 * pt.m32);
        float a13 = (xt2.m11 * pt.m13) + (xt2.m12 * pt.m23) + (xt2.m13 * pt.m33);
        float a21 = (xt2.m21 * pt.m11) + (xt2.m22 * pt.m21) + (xt2.m23 * pt.m31);
        float a22 = (xt2.m21 * pt.m12) + (xt2.m22 * pt.m22) + (xt2.m23 * pt.m32);
        float a23 = (xt2.m21 * pt.m13) + (xt2.m22 * pt.m23) + (xt2.m23 * pt.m33);
        float a31 = (xt2.m31 * pt.m11) + (xt2.m32 * pt.m21) + (xt2.m33 * pt.m31);
        float a32 = (xt2.m31 * pt.m12) + (xt2.m32 * pt.m22) + (xt2.m33 * pt.m32);
        float a33 = (xt2.m31 * pt.m13) + (xt2.m32 * pt.m23) + (xt2.m33 * pt.m33);
        // xt3 maps grid coordinates straight to image pixels, since it applies pt and then xt2.
        PerspectiveTransform xt3 =
                new PerspectiveTransform(a11, a12, a13, a21, a22, a23, a31, a32, a33);
        BitMatrix output = new BitMatrix(dimension);
        // Holds one row of sample points with x and y interleaved; dimension 3 gives 6 floats.
        float[] points = new float[dimension << 1];
        for (int y = 0; y < dimension; y++) {
            int max = points.length;
            // The 0.5 offset puts each sample at the centre of its module.
            float centreY = ((float) y) + 0.5f;
            // x steps by 2 over the interleaved slots, so the column is x >> 1. For dimension 3,
            // columns 0, 1 and 2 get x centres 0.5, 1.5 and 2.5.
            for (int x = 0; x < max; x += 2) {
                points[x] = ((float) (x >> 1)) + 0.5f;
                points[x + 1] = centreY;
            }
            float m11 = xt3.m11;
            float m21 = xt3.m21;
            float m31 = xt3.m31;
            float m12 = xt3.m12;
            float m22 = xt3.m22;
            float m32 = xt3.m32;
            float m13 = xt3.m13;
            float m23 = xt3.m23;
            float m33 = xt3.m33;
            for (int i = 0; i < max; i += 2) {
                float px = points[i];
                float py = points[i + 1];
                // Projective mapping: both coordinates are divided by the same homogeneous term.
                float denominator = (m31 * px) + (m32 * py) + m33;
                points[i] = ((m11 * px) + (m12 * py) + m13) / denominator;
                points[i + 1] = ((m21 * px) + (m22 * py) + m23) / denominator;
            }
            // Points one pixel outside the image are clamped onto its edge, and points farther out
            // throw before any pixel of this row is read.
            checkAndNudgePoints(input, points);
            int pointIndex = 0;
            while (pointIndex < max) {
                try {
                    // The cast truncates toward zero, so 12.7 reads pixel 12 and a nudged -0.5
                    // reads pixel 0.
                    int sampleX = (int) points[pointIndex];
                    int sampleY = (int) points[pointIndex + 1];
                    boolean black = input.getLuminance(sampleX, sampleY) < input.blackPoint;
                    if (black) {
                        // Bit index is output.dimension * column + y. For example, dimension 5,
                        // column 2 and y 1 give bit 11.
                        int bit = output.dimension * (pointIndex >> 1) + y;
                        int[] bits = output.bits;
                        int word = bit >> 5;
                        bits[word] = bits[word] | (1 << (bit & 31));
                    }
                    pointIndex += 2;
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw NotFoundException.getNotFoundInstance();
                }
            }
        }
        return output;
    }
}
