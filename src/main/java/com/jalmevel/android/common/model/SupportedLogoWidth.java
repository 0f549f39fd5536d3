/*
 * Lists the widths a logo may be fetched at and steps up or down between neighbouring sizes by
 * index; pixel counts differ from the names, for example W_360 is 240 pixels.
 */
package com.jalmevel.android.common.model;

public enum SupportedLogoWidth {
    W_180(0, 120),
    W_270(1, 180),
    W_360(2, 240),
    W_540(3, 360),
    W_720(4, 480);

    private int index;
    private int pixels;

    private static SupportedLogoWidth get(int index) {
        if (index < values().length && index >= 0) {
            for (SupportedLogoWidth width : values()) {
                if (width.index == index)
                    return width;
            }
        }
        return null;
    }

    SupportedLogoWidth(int index, int pixels) {
        this.index = index;
        this.pixels = pixels;
    }

    public int getPixels() {
        return pixels;
    }

    /**
     * W_720 has the top index 4, so get(5) fails the bounds check and this returns null;
     * getSmaller on W_180 likewise returns null.
     */
    public SupportedLogoWidth getBigger() {
        return get(index + 1);
    }

    public SupportedLogoWidth getSmaller() {
        return get(index - 1);
    }
}
