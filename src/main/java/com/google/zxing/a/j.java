package com.google.zxing.a;

public final class j {

    // Maps x,y to ((a*x + d*y + g) / w, (b*x + e*y + h) / w) with w = c*x + f*y + i.
    public final float a;
    public final float b;
    public final float c;
    public final float d;
    public final float e;
    public final float f;
    public final float g;
    public final float h;
    public final float i;

    /**
     * Takes the 3x3 matrix row by row as it acts on the column (x, y, 1): the first row gives x,
     * the second y and the third the divisor w. The fields hold it column by column.
     */
    public j(float m11, float m12, float m13,
            float m21, float m22, float m23,
            float m31, float m32, float m33) {
        this.a = m11;
        this.d = m12;
        this.g = m13;
        this.b = m21;
        this.e = m22;
        this.h = m23;
        this.c = m31;
        this.f = m32;
        this.i = m33;
    }

    /**
     * The transform that takes the unit square's corners (0,0), (1,0), (1,1) and (0,1) to the
     * four given points, in that order.
     */
    public static j a(float x0, float y0, float x1, float y1,
            float x2, float y2, float x3, float y3) {
        // With w = 1 + p*x + q*y the corners (1,0) and (0,1) fix the numerators, and corner (1,1)
        // leaves two linear equations in p and q. A parallelogram gives p = q = 0, an affine map.
        float dx3 = x0 - x1 + x2 - x3;
        float dy3 = y0 - y1 + y2 - y3;
        float dx1 = x1 - x2;
        float dx2 = x3 - x2;
        float dy1 = y1 - y2;
        float dy2 = y3 - y2;
        float denominator = (dx1 * dy2) - (dx2 * dy1);
        float p = ((dx3 * dy2) - (dx2 * dy3)) / denominator;
        float q = ((dx1 * dy3) - (dx3 * dy1)) / denominator;
        return new j((x1 * (p + 1.0f)) - x0, (x3 * (q + 1.0f)) - x0, x0,
                (y1 * (p + 1.0f)) - y0, (y3 * (q + 1.0f)) - y0, y0,
                p, q, 1.0f);
    }
}
