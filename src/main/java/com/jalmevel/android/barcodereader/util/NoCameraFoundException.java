/*
 * Checked exception for a requested camera id or facing that matches no camera on the device.
 */
package com.jalmevel.android.barcodereader.util;

/**
 * The device has no camera that matches the requested id or facing.
 */
public class NoCameraFoundException extends Exception {

    public NoCameraFoundException(String message) {
        super(message);
    }
}
