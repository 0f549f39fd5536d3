/*
 * Maps the device's screen density to one of six Android density buckets. Each bucket holds a
 * scaling factor, a lowercase name and its DisplayMetrics dpi constant. getCurrent reads the dpi
 * from the context's display metrics and passes it to getByDensityDpi to pick a bucket.
 */
package com.jalmevel.android.common.model;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density buckets with their relative scaling factors and dpi values.
 */
public enum Density {
    LDPI(0.75f, "ldpi", DisplayMetrics.DENSITY_LOW),
    MDPI(1.0f, "mdpi", DisplayMetrics.DENSITY_MEDIUM),
    HDPI(1.5f, "hdpi", DisplayMetrics.DENSITY_HIGH),
    XHDPI(2.0f, "xhdpi", DisplayMetrics.DENSITY_XHIGH),
    XXHDPI(3.0f, "xxhdpi", DisplayMetrics.DENSITY_XXHIGH),
    XXXHDPI(4.0f, "xxxhdpi", DisplayMetrics.DENSITY_XXXHIGH)
    ;

    private float scalingFactor;
    private String name;
    private int densityDpi;

    /**
     * Get density based on current display metrics.
     *
     * @param context application context.
     * @return selected density.
     */
    public static Density getCurrent(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return getByDensityDpi(densityDpi);
    }

    private static Density getByDensityDpi(int densityDpi) {
        // Picks the highest bucket whose dpi does not exceed the given value. For example, 400 dpi
        // is below XXHDPI (480) but at least XHDPI (320), so it yields XHDPI; anything under 160
        // falls to LDPI.
        return densityDpi >= XXXHDPI.getDensityDpi() ? XXXHDPI
                : densityDpi >= XXHDPI.getDensityDpi() ? XXHDPI
                : densityDpi >= XHDPI.getDensityDpi() ? XHDPI
                : densityDpi >= HDPI.getDensityDpi() ? HDPI
                : densityDpi >= MDPI.getDensityDpi() ? MDPI : LDPI;
    }

    Density(float scalingFactor, String name, int densityDpi) {
        this.scalingFactor = scalingFactor;
        this.name = name;
        this.densityDpi = densityDpi;
    }

    public float getScalingFactor() {
        return scalingFactor;
    }

    public String getName() {
        return name;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Returns the lowercase bucket name, such as "xhdpi", instead of the constant name.
     */
    @Override
    public String toString() {
        return name;
    }
}
