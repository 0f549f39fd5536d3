/*
 * Holds the record of one image kept on the device: the image id it belongs to, the folder and
 * file name it was written to, its width and when it was downloaded. The five-argument constructor
 * leaves dbId at 0. The six-argument one delegates to it and then sets dbId, so an entry read back
 * from storage can carry its row key.
 */
package com.jalmevel.android.common.model;

import java.util.Date;

public class CachedImageInfo {
    /**
     * Stays 0 unless the six-argument constructor is used, so 0 marks an entry that has no stored
     * row key yet.
     */
    private long dbId;
    private long imageId;
    private String localFolder;
    private String localFileName;
    private int width;
    private Date downloadedOn;

    public CachedImageInfo(long imageId, String localFolder, String localFileName, int width, Date downloadedOn) {
        this.imageId = imageId;
        this.localFolder = localFolder;
        this.localFileName = localFileName;
        this.width = width;
        this.downloadedOn = downloadedOn;
    }

    public CachedImageInfo(long dbId, long imageId, String localFolder, String localFileName, int width, Date
            downloadedOn) {
        this(imageId, localFolder, localFileName, width, downloadedOn);
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }

    public long getImageId() {
        return imageId;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public int getWidth() {
        return width;
    }

    public Date getDownloadedOn() {
        return downloadedOn;
    }

    @Override
    public String
    toString() {
        // Prints every field, including dbId, so it can tell a fresh entry (dbId=0) from a stored
        // one.
        final StringBuilder sb = new StringBuilder("CachedImageInfo{");
        sb.append("dbId=").append(dbId);
        sb.append(", imageId=").append(imageId);
        sb.append(", localFolder='").append(localFolder).append('\'');
        sb.append(", localFileName='").append(localFileName).append('\'');
        sb.append(", width=").append(width);
        sb.append(", downloadedOn=").append(downloadedOn);
        sb.append('}');
        return sb.toString();
    }
}
