/*
 * A 3x3 projective transform stored as nine final floats. It is built either directly or from the
 * four images of the unit square's corners. The grid sampler combines two of these through an
 * adjugate and then maps points with the formula given on the fields.
 */
package com.google.zxing.a;

public final class PerspectiveTransform {

    // Maps x,y to ((m11*x + m12*y + m13) / w, (m21*x + m22*y + m23) / w)
    // with w = m31*x + m32*y + m33.
    public final float m11;
    public final float m21;
    public final float m31;
    public final float m12;
    public final float m22;
    public final float m32;
    public final float m13;
    public final float m23;
    public final float m33;

    /**
     * Takes the 3x3 matrix row by row as it acts on the column (x, y, 1): the first row gives x,
     * the second y and the third the divisor w. The fields hold it column by column.
     */
    public PerspectiveTransform(float m11, float m12, float m13,
            float m21, float m22, float m23,
            float m31, float m32, float m33) {
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
        this.m31 = m31;
        this.m32 = m32;
        this.m33 = m33;
    }

    /**
     * The transform that takes the unit square's corners (0,0), (1,0), (1,1) and (0,1) to the
     * four given points, in that order.
     */
    public static PerspectiveTransform squareToQuadrilateral(
            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        // With w = 1 + p*x + q*y the corners (1,0) and (0,1) fix the numerators, and corner (1,1)
        // leaves two linear equations in p and q. A parallelogram gives p = q = 0, an affine map.
        float dx3 = x0 - x1 + x2 - x3;
        float dy3 = y0 - y1 + y2 - y3;
        float dx1 = x1 - x2;
        float dx2 = x3 - x2;
        float dy1 = y1 - y2;
        float dy2 = y3 - y2;
        // Zero when x1,y1, x2,y2 and x3,y3 are collinear; the float division then gives infinity
        // or NaN and does not throw.
        float denominator = (dx1 * dy2) - (dx2 * dy1);
        float p = ((dx3 * dy2) - (dx2 * dy3)) / denominator;
        float q = ((dx1 * dy3) - (dx3 * dy1)) / denominator;
        // For example, the square (0,0), (2,0), (2,2), (0,2) gives dx3 = dy3 = 0, so p = q = 0,
        // m11 = m22 = 2 and every other coefficient is 0 apart from m33 = 1: a scale by 2.
        return new PerspectiveTransform((x1 * (p + 1.0f)) - x0, (x3 * (q + 1.0f)) - x0, x0,
                (y1 * (p + 1.0f)) - y0, (y3 * (q + 1.0f)) - y0, y0,
                p, q, 1.0f);
    }
}
