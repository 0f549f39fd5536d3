/*
 * Square bit grid that the grid sampler fills; the sampler writes the public bits array directly,
 * without going through any methods.
 */
package com.google.zxing.a;

public final class BitMatrix {

    public final int dimension;
    public final int[] bits;

    public BitMatrix(int dimension) {
        this.dimension = dimension;
        // A square of dimension x dimension bits, 32 to an int, rounded up. The bit of column x and
        // row y is dimension * x + y, so dimension 5 needs 25 bits in 1 word.
        this.bits = new int[(dimension * dimension + 31) >> 5];
    }
}
