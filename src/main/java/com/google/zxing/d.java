package com.google.zxing;

/**
 * Thrown when what was looked for is not in the image, such as a sample point outside it.
 */
public final class d extends Exception {

    private d() {
    }

    public static d a() {
        return new d();
    }
}
