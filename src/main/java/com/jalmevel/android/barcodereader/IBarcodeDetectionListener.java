/*
 * Callback the scanner view passes to camera source creation for detected barcodes.
 */
package com.jalmevel.android.barcodereader;

import com.google.android.gms.vision.barcode.Barcode;

public interface IBarcodeDetectionListener {
    void onBarcodeDetected(Barcode barcode);
}
