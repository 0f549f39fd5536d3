/*
 * Adds a category id to a custom-width thumbnail, so a thumbnail can be tied to the category it
 * illustrates. It can travel in a Parcel: the base fields are written first, then the category id.
 * Identity and hashing rely only on the category id and the pixel width.
 */
package com.jalmevel.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.dto.CustomWidthThumbnail;

import java.util.Date;

public class CategoryThumbnail extends CustomWidthThumbnail {
    private long categoryId;

    public CategoryThumbnail(long categoryId, String path, int widthInPixels, Date modifiedTimestamp) {
        super(path, widthInPixels, modifiedTimestamp);
        this.categoryId = categoryId;
    }

    /**
     * Delegates to the basic constructor, then records where the thumbnail is stored locally.
     */
    public CategoryThumbnail(long categoryId, String path, int widthInPixels, Date modifiedTimestamp, String
            localSubFolder, String localFileName) {
        this(categoryId, path, widthInPixels, modifiedTimestamp);
        this.setLocalSubFolder(localSubFolder);
        this.setLocalFileName(localFileName);
    }

    protected CategoryThumbnail(Parcel in) {
        // The superclass reads its fields first, then categoryId, matching the write order in
        // writeToParcel.
        super(in);
        categoryId = in.readLong();
    }


    public long getCategoryId() {
        return categoryId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(categoryId);
    }

    public static final Parcelable.Creator<CategoryThumbnail> CREATOR = new Parcelable.Creator<CategoryThumbnail>() {
        @Override
        public CategoryThumbnail createFromParcel(Parcel in) {
            return new CategoryThumbnail(in);
        }

        @Override
        public CategoryThumbnail[] newArray(int size) {
            return new CategoryThumbnail[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two thumbnails are equal when they share category id and width; path, timestamp and
        // local file location are ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryThumbnail that = (CategoryThumbnail) o;

        if (categoryId != that.categoryId) return false;
        if (this.getWidthInPixels() != that.getWidthInPixels()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the long id's high 32 bits into its low bits with XOR, then mixes in the width;
        // for category 5 and width 180 this gives 31*5+180=335.
        return 31 * (int) (categoryId ^ (categoryId >>> 32)) + getWidthInPixels();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CategoryThumbnail{");
        sb.append("categoryId=").append(categoryId);
        sb.append('}');
        return sb.toString();
    }
}
