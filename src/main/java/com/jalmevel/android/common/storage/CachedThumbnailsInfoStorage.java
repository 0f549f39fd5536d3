/*
 * Declares thumbnail cache records: getInfo finds one record by save type, image id and exact
 * width, add stores one.
 */
package com.jalmevel.android.common.storage;

import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.model.ImageSaveType;

public interface CachedThumbnailsInfoStorage {
	CachedImageInfo getInfo(ImageSaveType imageSaveType, long imageId, int width);
	long add(ImageSaveType imageSaveType, CachedImageInfo imageInfo);
}
