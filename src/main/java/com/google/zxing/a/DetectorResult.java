/*
 * Carries a sampled BitMatrix together with its located points; both fields are final, but the
 * array contents can still change.
 */
package com.google.zxing.a;

import com.google.zxing.ResultPoint;

public final class DetectorResult {

    public final BitMatrix bits;
    public final ResultPoint[] points;

    /**
     * Pairs the bit matrix with its points, keeping both references as passed.
     */
    public DetectorResult(BitMatrix bits, ResultPoint[] points) {
        this.bits = bits;
        this.points = points;
    }
}
