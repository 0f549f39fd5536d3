package com.google.zxing;

/**
 * A grey image to sample: b is its width and a_4 its height in pixels, and a pixel whose
 * luminance a(x, y) is below c counts as black.
 */
public abstract class f {

    public int b;
    public int a_4;
    public int c;

    public abstract int a(int x, int y);
}
