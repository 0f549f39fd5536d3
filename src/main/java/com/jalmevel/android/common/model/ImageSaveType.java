package com.jalmevel.android.common.model;

/**
 * The ways you are able to save an image.
 */
public enum ImageSaveType {

    /**
     * Image identified by its unique server identifier.
     */
    UNIQUE_SERVER_ID(""),

    /**
     * Image identified per tier.
     */
    TIER("Tier");

    /**
     * Prefix to record ID parameter that distinguish it from others and depends on the type of image.
     */
    private String dbIdPrefix;

    /**
     * Prefixes must stay distinct between types, since they are what tells record ids of different
     * image types apart.
     */
    ImageSaveType(String dbIdPrefix) {
        this.dbIdPrefix = dbIdPrefix;
    }

    public String getDbIdPrefix() {
        return dbIdPrefix;
    }
}
