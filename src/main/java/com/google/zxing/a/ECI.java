package com.google.zxing.a;

/**
 * An ECI (extended channel interpretation) value; CharacterSetECI is the character set kind.
 */
public abstract class ECI {
}
