package com.jalmevel.android.common.model;

/**
 * Device type determined by the width of the user device display.
 */
public enum DeviceType {
    PHONE(0, 0.0),
    TABLET(600, 6.5)
    ;

    private int minWidthDp;
    private double minWidthInch;

    /**
     * @param minWidthDp - width in terms of density independent pixels on the device.
     * @return {@link DeviceType} of the device.
     */
    public static DeviceType getByWidth(int minWidthDp) {
        // Below 600 dp is a phone, and 600 dp or more is a tablet.
        return minWidthDp < TABLET.minWidthDp ? PHONE : TABLET;
    }

    /**
     * @param minWidthInch - width in inches of the device.
     * @return {@link DeviceType} of the device.
     */
    public static DeviceType getByWidth(double minWidthInch) {
        // Widths of 6.5 inches or more are tablets. The negated test also sends NaN to PHONE,
        // since every comparison with NaN is false.
        return !(minWidthInch >= TABLET.minWidthInch) ? PHONE : TABLET;
    }

    DeviceType(int minWidthDp, double minWidthInch) {
        this.minWidthDp = minWidthDp;
        this.minWidthInch = minWidthInch;
    }

    public int getMinWidthDp() {
        return minWidthDp;
    }

    public double getMinWidthInch() {
        return minWidthInch;
    }
}
