/*
 * Runs the same cache-or-download thumbnail lookup as ImagesManager.getImage, but for images whose
 * thumbnails are chosen by an explicit pixel width instead of an ImageSize class. The constructor
 * takes storage and the media server URL from the factory and settings. getImage checks cache
 * records and stored files, then hands any download to ImageDownloadAsyncTask with the context,
 * listener and factory. It stands alone, with its own Wrapper.
 */
package com.jalmevel.android.common.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadAsyncTask;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.model.NonStandardWidthThumbnail;
import com.jalmevel.android.common.model.dto.NonStandardWidthImage;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.storage.CachedImagesInfoStorage;
import com.jalmevel.android.common.storage.CommonStorageFactory;
import com.jalmevel.android.common.storage.ImageStorage;
import com.jalmevel.android.common.util.Is;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NonStandardWidthImagesManager {
	private final ImageDownloadListener listener;
	private final Context context;

	private final CommonStorageFactory storageFactory;
	private final ImageStorage imageStorage;
		private final CachedImagesInfoStorage cachedImagesInfoStorage;
	private final URL baseMediaServerURL;


	public NonStandardWidthImagesManager(Context context, final ImageDownloadListener listener,
																			CommonStorageFactory storageFactory,
																			BaseSettingsStorage prefsStorage) throws MalformedURLException {
		imageStorage = storageFactory.getImageStorage();
		this.storageFactory = storageFactory;
		cachedImagesInfoStorage = storageFactory.getCachedImagesInfoStorage();
		this.baseMediaServerURL = prefsStorage.getMediaResourceUrl();

		this.context = context;
		this.listener = listener;
	}

	/**
	 * Returns a cached bitmap, or null when dtoImage is null or a download was started. Throws
	 * NoThumbnailException when no thumbnail is at least widthInPixels wide.
	 */
	protected Bitmap getImage(final int widthInPixels, final NonStandardWidthImage dtoImage, final String imageTypeBaseFolder,
													final String downloadTag, @NonNull final Wrapper<NonStandardWidthThumbnail> wrapper)
					throws NoThumbnailException {
		if (dtoImage == null) {
			// nothing to do
			return null;
		}

		Bitmap bitmapResult = null;
		NonStandardWidthThumbnail bestThumb = wrapper.getContent();
		String localFileName = String.valueOf(dtoImage.getId());

		List<NonStandardWidthThumbnail> allPossibleThumbnails = dtoImage.getSameOrBiggerThumbs(widthInPixels);

		if (Is.empty(allPossibleThumbnails)) {
			throw new NoThumbnailException(widthInPixels);
		}
		// Sorting fixes which thumbnail sits at index 0, the fallback download when no cache
		// record decides.
		Collections.sort(allPossibleThumbnails);

		// we need to check if thumbnail is cached and if it's actual
		List<CachedImageInfo> thumbInfos = cachedImagesInfoStorage.getByImageIdSortedAscByWidth(dtoImage.getId(),
						widthInPixels);

		// Each candidate is matched to the cache record of equal width. A record downloaded before
		// the image's server update, or one whose file is missing, marks that candidate for
		// download. Only the inner loop breaks, so a later candidate can overwrite both the bitmap
		// found for an earlier one and the marked thumbnail.
		if (!Is.empty(thumbInfos)) {
			for (NonStandardWidthThumbnail thumb : allPossibleThumbnails) {
				for (CachedImageInfo thumbInfo : thumbInfos) {
					if (thumb.getWidthInPixels() == thumbInfo.getWidth()) {
						if (thumbInfo.getDownloadedOn().getTime() < dtoImage.getUpdatedOnServerTime().getTime()) {
							// enforcement to download actual thumbnail
							bestThumb = thumb;
							break;
						}
						// The folder is the base folder with the pixel width appended, built the
						// same way as subFolder below, so reads and downloads use the same folder
						// for a given width.
						bitmapResult = imageStorage.getBitmap(imageTypeBaseFolder + thumbInfo.getWidth(), localFileName);
						if (bitmapResult == null) {
							bestThumb = thumb;
						}
						break;
					}
				}
			}
		}

		if (bitmapResult == null) {
			// if there is no actual thumb and there is no local copy of the best possible thumb
			// just take the first one from the allPossibleThumbnails list and return no image
			if (bestThumb == null) {
				bestThumb = allPossibleThumbnails.get(0);
			}
			if (bestThumb != null) {
				try {
					String subFolder = imageTypeBaseFolder + bestThumb.getWidthInPixels();
					// The record's timestamp is taken now, before the download is started.
					CachedImageInfo imageInfo = new CachedImageInfo(dtoImage.getId(), subFolder, localFileName,
									bestThumb.getWidthInPixels(), new Date());
					download(bestThumb.getResourcePath(), subFolder, localFileName, downloadTag, imageInfo);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmapResult;
	}

	private void download(final String resourcePath, final String subFolder, final String localFileName,
													final String tag, final CachedImageInfo info) throws MalformedURLException {
		ImageDownloadAsyncTask.start(context, listener, baseMediaServerURL, resourcePath,
						imageStorage, subFolder, localFileName, tag, info, storageFactory);
	}

	/**
	 * An inner non-static class, so an instance needs an enclosing manager, as in manager.new
	 * Wrapper<>(null); its value is fixed at construction.
	 */
	public class Wrapper<T> {
		private T object;

		public Wrapper(T t) {
			object = t;
		}

		public T getContent() {
			return object;
		}
	}
}
