package com.google.zxing;

/**
 * A point found in the image, such as a corner a detector located.
 */
public class e {
}
