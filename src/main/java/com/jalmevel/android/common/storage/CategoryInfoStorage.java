/*
 * Declares category storage: lists of category infos and thumbnails are saved with a boolean
 * result, and categories are read back by parent id.
 */
package com.jalmevel.android.common.storage;

import com.jalmevel.android.common.model.CategoryInfo;
import com.jalmevel.android.common.model.CategoryThumbnail;

import java.util.Collection;
import java.util.List;

/**
 * Storage to store, select and delete categories' data.
 */
public interface CategoryInfoStorage {
	void deleteAll();

	boolean saveCategoryInfos(List<CategoryInfo> categoryInfos);

	Collection<CategoryInfo> getCategoryInfos(String parentCategoryId);

	boolean saveThumbnailsInfo(List<CategoryThumbnail> thumbnails);

	boolean saveThumbnailInfo(CategoryThumbnail thumbnail);

	List<CategoryThumbnail> getThumbnails(int width);

	/**
	 * Looks up one thumbnail by its database row id and width.
	 */
	CategoryThumbnail getThumbnail(long dbId, int width);

}
