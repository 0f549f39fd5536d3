package com.jalmevel.android.common.model;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Each size maps every device type and density pair to one supported image width. getWidth reads
 * from these tables, which keep their entries in ascending density order.
 */
public enum ImageSize {

    /**
     * Half of the screen width.
     */
    HALF_SCREEN_WIDTH(new LinkedHashSet<Triple<DeviceType, Density, SupportedImageWidth>>() {
        {
            // Widths follow the density scaling factor. Phones use 180 × factor (HDPI: 180 × 1.5 =
            // 270) and tablets use 360 × factor.
            add(new Triple<>(DeviceType.PHONE,  Density.MDPI, SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.PHONE,  Density.HDPI, SupportedImageWidth.W_270));
            add(new Triple<>(DeviceType.PHONE,  Density.XHDPI, SupportedImageWidth.W_360));
            add(new Triple<>(DeviceType.PHONE,  Density.XXHDPI, SupportedImageWidth.W_540));
            add(new Triple<>(DeviceType.PHONE,  Density.XXXHDPI, SupportedImageWidth.W_720));
            add(new Triple<>(DeviceType.TABLET, Density.MDPI, SupportedImageWidth.W_360));
            add(new Triple<>(DeviceType.TABLET, Density.HDPI, SupportedImageWidth.W_540));
            add(new Triple<>(DeviceType.TABLET, Density.XHDPI, SupportedImageWidth.W_720));
            add(new Triple<>(DeviceType.TABLET, Density.XXHDPI, SupportedImageWidth.W_1080));
            add(new Triple<>(DeviceType.TABLET, Density.XXXHDPI, SupportedImageWidth.W_1440));
    }}),

    /**
     * Full screen width.
     */
    FULL_SCREEN_WIDTH(new LinkedHashSet<Triple<DeviceType, Density, SupportedImageWidth>>() {
        {
         // Phone widths are 360 × factor, twice the half-width phone entries. Up to XXHDPI, each
         // tablet width equals the half-width tablet entry one density higher, for example MDPI
         // 540 = HDPI half.
         add(new Triple<>(DeviceType.PHONE,  Density.MDPI, SupportedImageWidth.W_360));
         add(new Triple<>(DeviceType.PHONE,  Density.HDPI, SupportedImageWidth.W_540));
         add(new Triple<>(DeviceType.PHONE,  Density.XHDPI, SupportedImageWidth.W_720));
         add(new Triple<>(DeviceType.PHONE,  Density.XXHDPI, SupportedImageWidth.W_1080));
         add(new Triple<>(DeviceType.PHONE,  Density.XXXHDPI, SupportedImageWidth.W_1440));
         add(new Triple<>(DeviceType.TABLET, Density.MDPI, SupportedImageWidth.W_540));
         add(new Triple<>(DeviceType.TABLET, Density.HDPI, SupportedImageWidth.W_720));
         add(new Triple<>(DeviceType.TABLET, Density.XHDPI, SupportedImageWidth.W_1080));
         add(new Triple<>(DeviceType.TABLET, Density.XXHDPI, SupportedImageWidth.W_1440));
         add(new Triple<>(DeviceType.TABLET, Density.XXXHDPI, SupportedImageWidth.W_1920));
         }
     }),

    /**
     * Icon width.
     */
    ICON_SCREEN_WIDTH(new LinkedHashSet<Triple<DeviceType, Density, SupportedImageWidth>>() {
        {
            // Icons use 180 px for every pair, so getWidth returns W_180 whichever entry it stops
            // at.
            add(new Triple<>(DeviceType.PHONE,  Density.MDPI, SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.PHONE,  Density.HDPI, SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.PHONE,  Density.XHDPI, SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.PHONE,  Density.XXHDPI, SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.PHONE,  Density.XXXHDPI, SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.TABLET, Density.MDPI,   SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.TABLET, Density.HDPI,   SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.TABLET, Density.XHDPI,  SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.TABLET, Density.XXHDPI, SupportedImageWidth.W_180));
            add(new Triple<>(DeviceType.TABLET, Density.XXXHDPI, SupportedImageWidth.W_180));
        }
    })

   ;

    private Set<Triple<DeviceType, Density, SupportedImageWidth>> deviceTypeDensityWidthTriples;

    /**
     * Tricky enum which select image width depending on a pair of {@code deviceType} and {@code deviceDensity}.
     *
     * @param deviceTypeDensityWidthTriples Set of {DeviceType, Density, Width} triples.
     */
    ImageSize(Set<Triple<DeviceType, Density, SupportedImageWidth>> deviceTypeDensityWidthTriples) {
        this.deviceTypeDensityWidthTriples = deviceTypeDensityWidthTriples;
    }

    /**
     *
     * Selects width of an image depending on DeviceType and Screen density.
     *
     * @param deviceType device type.
     * @param deviceDensity device density.
     * @return selected image width.
     */
    public SupportedImageWidth getWidth(DeviceType deviceType, Density deviceDensity) {
        // Only entries for the given device type are considered. Either an exact density or a
        // higher one ends the search. Lower-density entries are only remembered as a fallback.
        SupportedImageWidth imageWidth = null;
        SupportedImageWidth imageWidthFallback = null;
        Density densityFallback = null;
        for (Triple<DeviceType, Density, SupportedImageWidth> devTypeDensityWidthTriple : deviceTypeDensityWidthTriples) {
            if (devTypeDensityWidthTriple.getA() != deviceType) continue;
            if (devTypeDensityWidthTriple.getB() == deviceDensity) {
                imageWidth = devTypeDensityWidthTriple.getC();
                break;
            }
            // A listed density at or above the device's counts as a match. The entries ascend, so
            // this is the lowest such density: a device lacking its own entry gets an image at
            // least as wide as it needs.
            if (devTypeDensityWidthTriple.getB().getDensityDpi() >= deviceDensity.getDensityDpi()){
                imageWidth = devTypeDensityWidthTriple.getC();
                break;
            }
            // When several lower densities are seen, the last one seen becomes the fallback.
            imageWidthFallback = devTypeDensityWidthTriple.getC();
            densityFallback = devTypeDensityWidthTriple.getB();
        }
        // Reached only when no entry for the device type is at or above the requested density. The
        // log names the lower density whose width is returned instead.
        if (imageWidth == null) {
            Crashlytics.log(1, "ImageSize", "Cannot find image width for device " + deviceType.name() + " and" +
                            " density " + deviceDensity.getName() + ", using density " + densityFallback.getName() + " instead.");
            return imageWidthFallback;
        }

        return imageWidth;
    }

}
