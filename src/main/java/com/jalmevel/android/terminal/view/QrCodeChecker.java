package com.jalmevel.android.terminal.view;

/**
 * Interface for activities which need to check qr codes
 * scanned by other activities
 */

public interface QrCodeChecker {
    /**
     * Takes the raw text read from the QR code.
     */
    void checkQrCode(String qrCode);
}
