package com.google.zxing.a;

/**
 * An ECI (extended channel interpretation) value; i is the character set kind.
 */
public abstract class ECI {
}
