/*
 * A thumbnail whose width is an arbitrary stored pixel count. It takes the path and modified
 * timestamp from its base class. It travels in a Parcel with the width first, followed by the base
 * fields.
 */
package com.jalmevel.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.dto.BaseThumbnail;

import java.util.Date;

public class NonStandardWidthThumbnail extends BaseThumbnail implements Parcelable {
    private int width;

    public NonStandardWidthThumbnail(String path, Date modifiedTimestamp, int width) {
        super(path, modifiedTimestamp);
        this.width = width;
    }

    /**
     * Reads the width before the base fields, matching writeToParcel; swapping either order would
     * corrupt the values read back.
     */
    NonStandardWidthThumbnail(Parcel in) {
        this.width = in.readInt();
        super.initFromParcel(in);
    }

    /**
     * Returns the width given at construction or read from the parcel.
     */
    @Override
    public int getWidthInPixels() {
        return width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        super.storeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<NonStandardWidthThumbnail> CREATOR = new Parcelable.Creator<NonStandardWidthThumbnail>() {
        @Override
        public NonStandardWidthThumbnail createFromParcel(Parcel in) {
            return new NonStandardWidthThumbnail(in);
        }

        @Override
        public NonStandardWidthThumbnail[] newArray(int size) {
            return new NonStandardWidthThumbnail[size];
        }
    };
}
