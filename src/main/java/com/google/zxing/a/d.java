package com.google.zxing.a;

public final class d {

    public final int a;
    public final int[] a_4;

    public d(int dimension) {
        this.a = dimension;
        // A square of dimension x dimension bits, 32 to an int, rounded up. The bit of column x and
        // row y is a * x + y, so dimension 5 needs 25 bits in 1 word.
        this.a_4 = new int[(dimension * dimension + 31) >> 5];
    }
}
