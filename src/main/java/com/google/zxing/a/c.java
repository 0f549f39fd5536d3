package com.google.zxing.a;

import com.google.zxing.ResultPoint;

public final class c {

    public final BitMatrix a;
    public final ResultPoint[] a_4;

    /**
     * Pairs the bit matrix with its points, keeping both references as passed.
     */
    public c(BitMatrix bits, ResultPoint[] points) {
        this.a = bits;
        this.a_4 = points;
    }
}
