package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.crashlytics.android.Crashlytics;
import com.jalmevel.android.common.model.SupportedImageWidth;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An entity which represents an image.
 */
public class JalmevelImage implements Parcelable {

    // Class Properties
    // -------------------------------------------------------------------------------------------
    private static final String LOG_TAG = "JalmevelImage";
    public static final Creator<JalmevelImage> CREATOR = new Creator<JalmevelImage>() {
        @Override
        public JalmevelImage createFromParcel(Parcel in) {
            return new JalmevelImage(in);
        }

        @Override
        public JalmevelImage[] newArray(int size) {
            return new JalmevelImage[size];
        }
    };

    // Properties
    // -------------------------------------------------------------------------------------------
    private long id;
    private String resourcePath;
    private boolean pathIsValid;
    /**
     * Initialized here because the Parcel constructor reads into this list instead of assigning
     * it. The public constructor replaces it with the caller's list.
     */
    private List<Thumbnail> thumbnails = new ArrayList<>();
    private Date updatedOnServerTime;

    // Constructor
    // -------------------------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public JalmevelImage(long id, String resourcePath, boolean pathIsValid,
                      List<Thumbnail> thumbnails, Date updatedOnServerTime) {
        this.id = id;
        this.resourcePath = resourcePath;
        this.pathIsValid = pathIsValid;
        this.thumbnails = thumbnails;
        this.updatedOnServerTime = updatedOnServerTime;
    }

    protected JalmevelImage(Parcel in) {
        id = in.readLong();
        resourcePath = in.readString();
        pathIsValid = in.readByte() != 0;
        in.readList(thumbnails, Thumbnail.class.getClassLoader());
        updatedOnServerTime = new Date(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(resourcePath);
        dest.writeByte((byte) (pathIsValid ? 1 : 0));
        dest.writeList(thumbnails);
        // updatedOnServerTime must be non-null here or getTime throws. After unparceling it is
        // always non-null.
        dest.writeLong(updatedOnServerTime.getTime());
    }

    // Getters
    // -------------------------------------------------------------------------------------------

    /**
     * @return id.
     */
    public long getId() {
        return id;
    }

    /**
     * @return resourcePath.
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * @return true if the path for this image is valid.
     */
    public boolean isPathIsValid() {
        return pathIsValid;
    }

    /**
     * @return updatedOnServerTime.
     */
    public Date getUpdatedOnServerTime() {
        return updatedOnServerTime;
    }

    /**
     * @return thumbnails.
     */
    public List<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    /**
     * Returns the path for the Thumbnail for the given width.
     * <p>If no Thumbnail exists for given width, then {@code null} is returned.
     */
    public String getThumbnailPathByPixels(int width) {
        // Returns the first thumbnail whose width has exactly this pixel count. No nearest match
        // is attempted. Thumbnails without a width are skipped.
        for (Thumbnail thumbnail : thumbnails)
            if (thumbnail.getWidth() != null && thumbnail.getWidth().getPixels() == width)
                return thumbnail.getResourcePath();

        return null;
    }

    /**
     * Returns the path for the Thumbnail for the given width.
     * <p>If no Thumbnail exists for given width, then {@code null} is returned.
     */
    public String getThumbnailPathByWidth(SupportedImageWidth width) {
        for (Thumbnail thumbnail : thumbnails)
            if (thumbnail.getWidth() == width)
                return thumbnail.getResourcePath();

        return null;
    }

    /**
     * Returns the path for the Thumbnail for the given width.
     * <p>If no Thumbnail exists for given width, then {@code null} is returned.
     */
    public String getThumbnailPath(SupportedImageWidth width) {
        // Matches by pixel count rather than by enum identity, unlike getThumbnailPathByWidth.
        return getThumbnailPathByPixels(width.getPixels());
    }

    /**
     * Returns all the Thumbnail with a width same or bigger than the one passed in. Returns all the Thumbnails if {@code minWidth} is {@code null}.
     */
    public List<Thumbnail> getSameOrBiggerThumbs(SupportedImageWidth minWidth) {
        List<Thumbnail> ret = new ArrayList<>();

        // With no minimum, the internal list itself is returned rather than a copy, so changes
        // made by the caller reach this image.
        if (minWidth == null) {
            Crashlytics.log(1, LOG_TAG, "getSameOrBiggerThumbs - minWidth is null.");
            return thumbnails;
        }

        // If iteration throws, the exception is logged and the thumbnails collected so far are
        // returned.
        try {
            for (Thumbnail thumbnail : thumbnails) {
                // Thumbnails without a width are logged and skipped. The bound is inclusive: with
                // pixels 320, 480 and 720 and a minimum of 480, the result holds 480 and 720.
                if (thumbnail.getWidth() == null)
                    Crashlytics.log(1, LOG_TAG, "thumbnail " + thumbnail.getResourcePath() + " has width of null.");
                else if (thumbnail.getWidth().getPixels() >= minWidth.getPixels())
                    ret.add(thumbnail);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return ret;
    }

    @Override
    public String toString() {
        return "JalmevelImage{" +
                "id=" + id +
                ", resourcePath='" + resourcePath + '\'' +
                ", pathIsValid=" + pathIsValid +
                ", updatedOnServerTime=" + updatedOnServerTime +
                ", thumbnails=" + thumbnails +
                '}';
    }
}
