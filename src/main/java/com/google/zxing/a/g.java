package com.google.zxing.a;

import com.google.zxing.MonochromeBitmapSource;
import com.google.zxing.NotFoundException;

public final class g extends f {

    @Override
    public final d a(
            MonochromeBitmapSource input, int dimension,
            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
            float x0p, float y0p, float x1p, float y1p, float x2p, float y2p, float x3p, float y3p)
            throws NotFoundException {
        d output;
        j xt = j.a(x0, y0, x1, y1, x2, y2, x3, y3);
        // These are the 2x2 cofactors of xt, which form its adjugate. That is the inverse up to a
        // scale factor, and the scale cancels in the per-point division below.
        float t11 = (xt.e * xt.i) - (xt.f * xt.h);
        float t12 = (xt.f * xt.g) - (xt.d * xt.i);
        float t13 = (xt.d * xt.h) - (xt.e * xt.g);
        float t21 = (xt.c * xt.h) - (xt.b * xt.i);
        float t22 = (xt.a * xt.i) - (xt.c * xt.g);
        float t23 = (xt.b * xt.g) - (xt.a * xt.h);
        float t31 = (xt.b * xt.f) - (xt.c * xt.e);
        float t32 = (xt.c * xt.d) - (xt.a * xt.f);
        float t33 = (xt.a * xt.e) - (xt.b * xt.d);
        j pt = new j(t11, t12, t13, t21, t22, t23, t31, t32, t33);
        j xt2 = j.a(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
        // Multiplies the second transform by the adjugate, giving one matrix, so each sample point
        // needs only a single mapping.
        float a11 = (xt2.a * pt.a) + (xt2.d * pt.b) + (xt2.g * pt.c);
        float a12 = (xt2.a * pt.d) + (xt2.d * pt.e) + (xt2.g * pt.f);
        float a13 = (xt2.a * pt.g) + (xt2.d * pt.h) + (xt2.g * pt.i);
        float a21 = (xt2.b * pt.a) + (xt2.e * pt.b) + (xt2.h * pt.c);
        float a22 = (xt2.b * pt.d) + (xt2.e * pt.e) + (xt2.h * pt.f);
        float a23 = (xt2.b * pt.g) + (xt2.e * pt.h) + (xt2.h * pt.i);
        float a31 = (xt2.c * pt.a) + (xt2.f * pt.b) + (xt2.i * pt.c);
        float a32 = (xt2.c * pt.d) + (xt2.f * pt.e) + (xt2.i * pt.f);
        float a33 = (xt2.c * pt.g) + (xt2.f * pt.h) + (xt2.i * pt.i);
        j xt3 = new j(a11, a12, a13, a21, a22, a23, a31, a32, a33);
        output = new d(dimension);
        // Holds one row of sample points with x and y interleaved; dimension 3 gives 6 floats.
        float[] points = new float[(dimension << 1)];
        for (int y = 0; y < dimension; y++) {
            boolean black;
            int max = points.length;
            // The 0.5 offset puts each sample at the centre of its module.
            float iValue2 = ((float) y) + 0.5f;
            for (int x = 0; x < max; x += 2) {
                points[x] = ((float) (x >> 1)) + 0.5f;
                points[x + 1] = iValue2;
            }
            int max2 = points.length;
            float m00 = xt3.a;
            float m01 = xt3.b;
            float m02 = xt3.c;
            float m10 = xt3.d;
            float m11 = xt3.e;
            float m12 = xt3.f;
            float m20 = xt3.g;
            float m21 = xt3.h;
            float m22 = xt3.i;
            for (int i = 0; i < max2; i += 2) {
                float px = points[i];
                float py = points[i + 1];
                // Projective mapping: both coordinates are divided by the same homogeneous term.
                float denominator = (m02 * px) + (m12 * py) + m22;
                points[i] = ((m00 * px) + (m10 * py) + m20) / denominator;
                points[i + 1] = ((m01 * px) + (m11 * py) + m21) / denominator;
            }
            a(input, points);
            int pointIndex = 0;
            while (true) {
                if (pointIndex >= max) {
                    break;
                }
                try {
                    int m03 = (int) points[pointIndex];
                    int m13 = (int) points[pointIndex + 1];
                    if (input.getLuminance(m03, m13) < input.blackPoint) {
                        black = true;
                    } else {
                        black = false;
                    }
                    if (black) {
                        // Bit index is output.a * column + y. For example, output.a 5, column 2
                        // and y 1 give bit 11.
                        int m23 = output.a * (pointIndex >> 1) + y;
                        int[] bits = output.a_4;
                        int word = m23 >> 5;
                        bits[word] = bits[word] | (1 << (m23 & 31));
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
