/*
 * Describes one tier icon image at a fixed width by adding a tier id and an IconSize to the path
 * and modify date held by BaseThumbnail, and makes it Parcelable. Parceling writes the two own
 * fields first and then hands off to the base class. The Parcel constructor reads them back in
 * that same order.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TierIconThumbnail extends BaseThumbnail implements Parcelable {

    private long tierId;
    private IconSize width;

    public TierIconThumbnail(long tierId, String resourcePath, IconSize width, Date modifyDate) {
        super(resourcePath, modifyDate);
        this.tierId = tierId;
        this.width = width;
    }

    protected TierIconThumbnail(Parcel in) {
        tierId = in.readLong();
        // The enum is stored with writeSerializable and cast back here. The base-class fields
        // follow these two values, so initFromParcel must run after these reads.
        width = (IconSize) in.readSerializable();
        super.initFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tierId);
        dest.writeSerializable(width);
        super.storeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getWidthInPixels() {
        // width must be non-null here, since the pixel count comes from the enum.
        return width.getPixels();
    }

    public long getTierId() {
        return tierId;
    }

    public IconSize getWidth() {
        return width;
    }

    public enum IconSize {
        W_48(48), W_64(64), W_72(72), W_96(96), W_128(128);

        private int widthInPixels;

        /**
         * Linear search over the five sizes; a width with no matching constant, such as 50,
         * returns null.
         */
        public static IconSize getByPixels(int widthInPixels) {
            for (IconSize size : IconSize.values()) {
                if (size.widthInPixels == widthInPixels) {
                    return size;
                }
            }
            return null;
        }

        IconSize(int width) {
            this.widthInPixels = width;
        }

        public int getPixels() {
            return widthInPixels;
        }
    }

    public static final Parcelable.Creator<TierIconThumbnail> CREATOR = new Parcelable.Creator<TierIconThumbnail>() {
        @Override
        public TierIconThumbnail createFromParcel(Parcel in) {
            return new TierIconThumbnail(in);
        }

        @Override
        public TierIconThumbnail[] newArray(int size) {
            return new TierIconThumbnail[size];
        }
    };
}
