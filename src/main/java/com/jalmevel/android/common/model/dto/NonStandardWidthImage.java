/*
 * Describes a server image with its resource path, a validity flag, the server update time and a
 * list of thumbnails of arbitrary pixel widths, and picks thumbnails from that list by width.
 * Lookups scan the list in stored order: one returns the path of the first exact width match, and
 * another collects every thumbnail at least as wide as requested. The Parcelable methods write and
 * read the fields in one fixed order, so CREATOR can rebuild a parcelled copy.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmevel.android.common.model.NonStandardWidthThumbnail;
import com.jalmevel.android.common.model.SupportedImageWidth;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NonStandardWidthImage implements Parcelable {

    private static final String LOG_TAG = NonStandardWidthImage.class.getSimpleName();
    private long id;
    private String resourcePath;
    private boolean pathIsValid;
    private Date updatedOnServerTime;
    /**
     * Starts as an empty list so the Parcel constructor can read into it; the other constructor
     * replaces it with the caller's list, stored as given.
     */
    private List<NonStandardWidthThumbnail> thumbnails = new ArrayList<NonStandardWidthThumbnail>();

    public NonStandardWidthImage(long id, String resourcePath, boolean pathIsValid,
                                 List<NonStandardWidthThumbnail> thumbnails, Date updatedOnServerTime) {
        this.id = id;
        this.resourcePath = resourcePath;
        this.pathIsValid = pathIsValid;
        this.thumbnails = thumbnails;
        this.updatedOnServerTime = updatedOnServerTime;
    }

    protected NonStandardWidthImage(Parcel in) {
        this.id = in.readLong();
        this.resourcePath = in.readString();
        // The flag is stored as one byte; any non-zero byte reads back as true.
        this.pathIsValid = in.readByte() != 0;
        in.readList(this.thumbnails, NonStandardWidthThumbnail.class.getClassLoader());
        this.updatedOnServerTime = new Date(in.readLong());
    }

    public long getId() {
        return id;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public boolean isPathIsValid() {
        return pathIsValid;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.resourcePath);
        dest.writeByte((byte) (this.pathIsValid ? 1 : 0));
        dest.writeList(this.thumbnails);
        dest.writeLong(this.updatedOnServerTime.getTime());
    }

    public Date getUpdatedOnServerTime() {
        return updatedOnServerTime;
    }

    public List<NonStandardWidthThumbnail> getNonStandardWidthThumbnails() {
        return thumbnails;
    }

    /**
     * Returns the resource path of the first thumbnail whose width equals the request exactly, or
     * null when none matches; with thumbnails of 320 and 640 pixels, a request for 480 gives null.
     */
    public String getNonStandardWidthThumbnailPathByPixels(int imageWidthInPixels) {
        for (NonStandardWidthThumbnail currThumb : thumbnails) {
            if (currThumb.getWidthInPixels() == imageWidthInPixels) {
                return currThumb.getResourcePath();
            }
        }
        return null;
    }

    /**
     * Resolves the enum width to pixels and reuses the exact-match lookup.
     */
    public String getNonStandardWidthThumbnailPath(SupportedImageWidth width) {
        return getNonStandardWidthThumbnailPathByPixels(width.getPixels());
    }

    /**
     * Keeps list order and includes equal widths: for thumbnails of 320, 640 and 1080 pixels and a
     * request of 640, the result holds 640 and 1080. Returns a new list, which is empty when
     * nothing qualifies.
     */
    public List<NonStandardWidthThumbnail> getSameOrBiggerThumbs(int imageWidthInPixels) {
        List<NonStandardWidthThumbnail> toReturn = new ArrayList<NonStandardWidthThumbnail>();
        for (NonStandardWidthThumbnail thumb : thumbnails) {
            if (thumb.getWidthInPixels() >= imageWidthInPixels) {
                toReturn.add(thumb);
            }
        }
        return toReturn;
    }

    @Override
    public String toString() {
        return "NonStandardWidthImage{" +
                "id=" + id +
                ", resourcePath='" + resourcePath + '\'' +
                ", pathIsValid=" + pathIsValid +
                ", updatedOnServerTime=" + updatedOnServerTime +
                ", thumbnails=" + thumbnails +
                '}';
    }

    public static final Parcelable.Creator<NonStandardWidthImage> CREATOR = new Parcelable.Creator<NonStandardWidthImage>() {
        @Override
        public NonStandardWidthImage createFromParcel(Parcel source) {
            return new NonStandardWidthImage(source);
        }

        @Override
        public NonStandardWidthImage[] newArray(int size) {
            return new NonStandardWidthImage[size];
        }
    };
}
