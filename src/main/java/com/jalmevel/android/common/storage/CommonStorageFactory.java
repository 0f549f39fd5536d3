/*
 * Hands out storages: each call for image or thumbnail info builds a new instance over the
 * subclass's getDbHelper, while getImageStorage creates a DeviceStorage once and returns that same
 * one afterwards.
 */
package com.jalmevel.android.common.storage;

import android.content.Context;

/**
 * Factory that allows getting access to the necessary storages.
 */
public abstract class CommonStorageFactory {
    protected Context context;
    protected DeviceStorage deviceStorage;

    public CommonStorageFactory(Context context) {
        // Keeps the application context rather than the one passed in, so no shorter-lived context
        // is held.
        this.context = context.getApplicationContext();
    }

    public CachedImagesInfoStorage getCachedImagesInfoStorage() {
        return new CachedImagesInfoSqliteStorage(getDbHelper());
    }

	public CachedThumbnailsInfoStorage getCachedThumbnailsInfoStorage() {
		return new CachedThumbnailsInfoSqliteStorage(getDbHelper());
	}

	public ImageStorage getImageStorage() {
		if (deviceStorage == null) {
			deviceStorage = new DeviceStorage(context);
		}
		return deviceStorage;
	}

	protected abstract CommonDbHelper getDbHelper();
}
