/*
 * A three-way camera choice with no behaviour of its own.
 */
package com.jalmevel.android.barcodereader.model;

/**
 * Which way the scanning camera should face. ANY takes the back camera when there is one.
 */
public enum CameraType {
    ANY,
    BACK,
    FRONT
}
