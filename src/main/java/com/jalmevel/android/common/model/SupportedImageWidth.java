/*
 * Defines the fixed set of image widths, in pixels, at which images can be requested, as static
 * instances held in an ordered array running from 180 to 1920. Callers resolve a width through
 * getByPixels. Instances can cross component boundaries as Parcelables, writing index and then
 * pixels and reading them back in that order.
 */
package com.jalmevel.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SupportedImageWidth implements Parcelable {

    public static SupportedImageWidth W_180 = new SupportedImageWidth(0, 180);
    public static SupportedImageWidth W_270 = new SupportedImageWidth(1, 270);
    public static SupportedImageWidth W_360 = new SupportedImageWidth(2, 360);
    public static SupportedImageWidth W_540 = new SupportedImageWidth(3, 540);
    public static SupportedImageWidth W_720 = new SupportedImageWidth(4, 720);
    public static SupportedImageWidth W_1080 = new SupportedImageWidth(5, 1080);
    public static SupportedImageWidth W_1440 = new SupportedImageWidth(6, 1440);
    public static SupportedImageWidth W_1920 = new SupportedImageWidth(7, 1920);

    /**
     * Ordered by index, so values[i] has index i; both lookups scan this array rather than the
     * public fields.
     */
    private static SupportedImageWidth[] values = new SupportedImageWidth[]{W_180, W_270, W_360, W_540, W_720, W_1080, W_1440, W_1920};

    private int index;
    private int pixels;

    private static SupportedImageWidth get(int index) {
        if (index < values.length && index >= 0) {
            for (SupportedImageWidth width : SupportedImageWidth.values) {
                if (width.index == index)
                    return width;
            }
        }
        return null;
    }

    /**
     * Matches only exact values: 720 returns W_720, while 700 returns null rather than the nearest
     * width.
     */
    public static SupportedImageWidth getByPixels(int pixels) {
        for (SupportedImageWidth width : SupportedImageWidth.values) {
            if (width.pixels == pixels)
                return width;
        }
        return null;
    }

    SupportedImageWidth(int index, int pixels) {
        this.index = index;
        this.pixels = pixels;
    }

    /**
     * Unparcelling builds a new object with the same index and pixels, a separate reference from
     * the matching static constant, so widths compare by getPixels() and not by ==.
     */
    SupportedImageWidth(Parcel parcel) {
        index = parcel.readInt();
        pixels = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(index);
        parcel.writeInt(pixels);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SupportedImageWidth> CREATOR = new Creator<SupportedImageWidth>() {
        @Override
        public SupportedImageWidth createFromParcel(Parcel parcel) {
            return new SupportedImageWidth(parcel);
        }

        @Override
        public SupportedImageWidth[] newArray(int size) {
            return new SupportedImageWidth[size];
        }
    };

    public int getPixels() {
        return pixels;
    }

    @Override
    public String toString() {
        // Prints only the pixel count, so W_1080 prints as "1080".
        return String.valueOf(getPixels());
    }
}
