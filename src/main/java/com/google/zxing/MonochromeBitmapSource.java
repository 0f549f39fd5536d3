/*
 * Base type through which samplers read pixels: subclasses supply getLuminance, and width and
 * height bound every sample.
 */
package com.google.zxing;

/**
 * A grey image to sample: width and height in pixels, and a pixel whose luminance
 * getLuminance(x, y) is below blackPoint counts as black.
 */
public abstract class MonochromeBitmapSource {

    public int width;
    public int height;
    public int blackPoint;

    public abstract int getLuminance(int x, int y);
}
