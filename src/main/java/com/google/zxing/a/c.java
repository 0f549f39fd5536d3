package com.google.zxing.a;

public final class c {

    public final d a;
    public final com.google.zxing.e[] a_4;

    /**
     * Pairs the bit matrix with its points, keeping both references as passed.
     */
    public c(d bits, com.google.zxing.e[] points) {
        this.a = bits;
        this.a_4 = points;
    }
}
