/*
 * Adds an explicit pixel width to the URL and timestamp kept by BaseThumbnail. It parcels itself
 * by writing the width first and then letting the base class write its own fields.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CustomWidthThumbnail extends BaseThumbnail implements Parcelable {
    private int widthInPixels;

    public CustomWidthThumbnail(String url, int widthInPixels, Date touched) {
        super(url, touched);
        this.widthInPixels = widthInPixels;
    }

    @Override
    public int getWidthInPixels() {
        return widthInPixels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(widthInPixels);
        super.storeToParcel(dest, flags);
    }

    /**
     * Mirrors writeToParcel: the width is read first, then initFromParcel reads the base fields.
     * The implicit super() call runs BaseThumbnail's no-argument constructor, which leaves those
     * base fields for initFromParcel to fill.
     */
    protected CustomWidthThumbnail(Parcel in) {
        widthInPixels = in.readInt();
        super.initFromParcel(in);
    }

    public static final Creator<CustomWidthThumbnail> CREATOR = new Creator<CustomWidthThumbnail>() {
        @Override
        public CustomWidthThumbnail createFromParcel(Parcel in) {
            return new CustomWidthThumbnail(in);
        }

        @Override
        public CustomWidthThumbnail[] newArray(int size) {
            return new CustomWidthThumbnail[size];
        }
    };

    @Override
    public String toString() {
        return "CustomWidthThumbnail{" +
                "widthInPixels=" + widthInPixels +
                '}';
    }
}
