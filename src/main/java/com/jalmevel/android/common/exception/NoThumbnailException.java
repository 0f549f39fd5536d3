/*
 * Checked exception reporting that no thumbnail at least minWidth wide exists, and keeping that
 * width for callers.
 */
package com.jalmevel.android.common.exception;

public class NoThumbnailException extends Exception {

    /**
     * minimal thumbnail width.
     */
    public int minWidth;

    public NoThumbnailException(int minWidth) {
        super("No thumbnail width>=" + minWidth + " found.");
        this.minWidth = minWidth;
    }

}
