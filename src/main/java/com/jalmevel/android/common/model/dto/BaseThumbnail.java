/*
 * Holds what every thumbnail shares: the remote resource path, its last-modified time, and the
 * local folder and file name under which it is stored. Subclasses supply their own width and call
 * storeToParcel and initFromParcel from their Parcelable code; both helpers handle the four fields
 * in the same order. compareTo orders thumbnails by width, so sorting a list of them puts the
 * narrowest first.
 */
package com.jalmevel.android.common.model.dto;

import android.os.Parcel;
import android.support.annotation.NonNull;

import java.util.Date;

public abstract class BaseThumbnail implements Comparable<BaseThumbnail>{

    protected String resourcePath;
    protected Date lastModified;
    /**
     * Neither constructor sets these; they stay null until setLocalSubFolder and setLocalFileName
     * are called.
     */
    private String localSubFolder;
    private String localFileName;

    public BaseThumbnail(String resourcePath, Date lastModified) {
        this.resourcePath = resourcePath;
        this.lastModified = lastModified;
    }

    public BaseThumbnail() {
    }

    protected void initFromParcel(Parcel in) {
        resourcePath = in.readString();
        // storeToParcel writes a null lastModified as 0, so it comes back here as a Date at the
        // epoch rather than as null.
        lastModified = new Date(in.readLong());
        localSubFolder = in.readString();
        localFileName = in.readString();
    }

    protected void storeToParcel(Parcel parcel, int flags) {
        parcel.writeString(resourcePath);
        parcel.writeLong(lastModified != null ? lastModified.getTime() : 0);
        parcel.writeString(localSubFolder);
        parcel.writeString(localFileName);
    }

    public void setLocalSubFolder(String localSubFolder) {
        this.localSubFolder = localSubFolder;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public abstract int getWidthInPixels();

    public String getLocalSubFolder() {
        return localSubFolder;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    @Override
    public int compareTo(@NonNull BaseThumbnail baseThumbnail) {
        // Subtracting widths gives a negative, zero or positive result; for example, 180 against
        // 720 yields -540, so the narrower thumbnail sorts first.
        return getWidthInPixels() - baseThumbnail.getWidthInPixels();
    }

    @Override
    public String toString() {
        return "BaseThumbnail{" +
                "resourcePath='" + resourcePath + '\'' +
                ", lastModified=" + lastModified +
                ", localSubFolder='" + localSubFolder + '\'' +
                ", localFileName='" + localFileName + '\'' +
                '}';
    }
}
