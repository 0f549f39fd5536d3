/*
 * Adds a fixed SupportedImageWidth to the base thumbnail's resource path and update time, and
 * reports its pixel width through that enum. In a Parcel the width comes first and the base fields
 * follow; storeToParcel writes those base fields and initFromParcel reads them in the same order.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.SupportedImageWidth;

import java.util.Date;

public class Thumbnail extends BaseThumbnail implements Parcelable {
    private SupportedImageWidth width;

    public Thumbnail(String resourcePath, SupportedImageWidth width, Date updatedOnServerTime) {
        super(resourcePath, updatedOnServerTime);
        this.width = width;
    }

    protected Thumbnail(Parcel in) {
        // Must come before initFromParcel, mirroring writeToParcel, or the base fields would be
        // read from the wrong position.
        this.width = in.readParcelable(SupportedImageWidth.class.getClassLoader());
        super.initFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.width, flags);
        super.storeToParcel(dest, flags);
    }

    @Override
    public int getWidthInPixels() {
        return width.getPixels();
    }

    public SupportedImageWidth getWidth() {
        return width;
    }

    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel source) {
            return new Thumbnail(source);
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };

}
