/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode of Google Play services vision
 * (com.google.android.gms:play-services-vision): one decoded code, and the gms format flag of QR codes.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * There are no rawValue or format fields, unlike the library's Barcode.
 */
public class Barcode {

    public static final int QR_CODE = 256;

    /**
     * The code's content as text.
     */
    public String displayValue;

    /**
     * Points of the code found in the (upright) frame.
     */
    public Point[] cornerPoints;

    public Rect getBoundingBox() {
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point point : cornerPoints) {
            box.union(point.x, point.y);
        }
        return box;
    }
}
