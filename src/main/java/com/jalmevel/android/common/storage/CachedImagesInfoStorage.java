/*
 * Declares cached-image records: lookups by image id, optionally limited to a minimum width, plus
 * adding and deleting entries by object or row id.
 */
package com.jalmevel.android.common.storage;

import com.jalmevel.android.common.model.CachedImageInfo;

import java.util.List;

public interface CachedImagesInfoStorage {
	public List<CachedImageInfo> getByImageId(long imageId);
	public List<CachedImageInfo> getByImageIdSortedAscByWidth(long imageId, int width);
	public long add(CachedImageInfo imageInfo);
	public boolean delete(CachedImageInfo imageInfo);
	public boolean delete(long dbId);
}
