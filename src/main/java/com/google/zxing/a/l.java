package com.google.zxing.a;

/**
 * Orders two elements for b's sort: above 0 when the first goes after the second.
 */
public interface l {

    int a(Object first, Object second);
}
