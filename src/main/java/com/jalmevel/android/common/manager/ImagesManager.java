/*
 * Base for managers that turn an image DTO into a local bitmap, using a thumbnail at least as wide
 * as the width mapped to a screen size class. When no current cached copy exists, it downloads
 * one. The constructor pulls image storage, cache-info storage and the media server URL from the
 * factory and settings, and maps each ImageSize to a SupportedImageWidth through Gui. getImage
 * consults the cache-info records and the file storage, and otherwise calls download. download
 * passes everything to ImageDownloadAsyncTask together with the shared listener and factory.
 */
package com.jalmevel.android.common.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadAsyncTask;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.model.ImageSize;
import com.jalmevel.android.common.model.SupportedImageWidth;
import com.jalmevel.android.common.model.dto.JalmevelImage;
import com.jalmevel.android.common.model.dto.Thumbnail;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.storage.CachedImagesInfoStorage;
import com.jalmevel.android.common.storage.CachedThumbnailsInfoStorage;
import com.jalmevel.android.common.storage.CommonStorageFactory;
import com.jalmevel.android.common.storage.ImageStorage;
import com.jalmevel.android.common.util.Gui;
import com.jalmevel.android.common.util.Is;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

abstract public class ImagesManager {
	private final CommonStorageFactory storageFactory;

	private final Context context;
	private final ImageDownloadListener listener;

	protected final ImageStorage imageStorage;
	protected final CachedThumbnailsInfoStorage cachedThumbnailsInfoStorage;
	private final CachedImagesInfoStorage cachedImagesInfoStorage;
	private final Map<ImageSize, SupportedImageWidth> appSizeImageWidthPairs;

	protected final URL baseMediaServerURL;

	public ImagesManager(Context context, final ImageDownloadListener listener,
											 CommonStorageFactory storageFactory, BaseSettingsStorage prefsStorage)  throws Exception {
		imageStorage = storageFactory.getImageStorage();
		this.storageFactory = storageFactory;
		cachedImagesInfoStorage = storageFactory.getCachedImagesInfoStorage();
		cachedThumbnailsInfoStorage = storageFactory.getCachedThumbnailsInfoStorage();

		this.baseMediaServerURL = prefsStorage.getMediaResourceUrl();

		this.context = context;
		this.listener = listener;

		appSizeImageWidthPairs = Gui.getImageSizes(context);
	}

	/**
	 * Plain map lookup; a size with no entry gives null.
	 */
	public SupportedImageWidth getBestWidth(ImageSize size) {
		return appSizeImageWidthPairs.get(size);
	}

	/**
	 * Keeps only non-null images that have at least one thumbnail at or above the best width for
	 * the size. An empty input yields a new empty list, so callers get a list rather than null.
	 */
	protected List<JalmevelImage> filterValidImages(final ImageSize appImageSize, final List<JalmevelImage> images) {
		final SupportedImageWidth size = getBestWidth(appImageSize);
		List<JalmevelImage> result = new ArrayList<JalmevelImage>();

		if (!Is.empty(images)) {
			for (JalmevelImage image : images) {
				if (image != null && image.getSameOrBiggerThumbs(size).size() > 0) {
					result.add(image);
				}
			}
		}

		return result;
	}

	/**
	 * Returns a cached bitmap, or null. Null also means a download has been started, unless
	 * dtoImage itself is null. Throws NoThumbnailException when no thumbnail is at least as wide
	 * as the best width.
	 */
	protected Bitmap getImage(final JalmevelImage dtoImage, final ImageSize appImageSize, final String imageTypeBaseFolder,
																final String downloadTag,
																@NonNull final Wrapper<Thumbnail> wrapper) throws NoThumbnailException {
		if (dtoImage == null) {
			// nothing to do
			return null;
		}

		SupportedImageWidth size = getBestWidth(appImageSize);
		Bitmap bitmapResult = null;
		Thumbnail bestThumb = wrapper.getContent();
		String localFileName = String.valueOf(dtoImage.getId());

		List<Thumbnail> allPossibleThumbnails = dtoImage.getSameOrBiggerThumbs(size);

		if (Is.empty(allPossibleThumbnails)) {
			throw new NoThumbnailException(size.getPixels());
		}
		// Sorting into natural order fixes which thumbnail sits at index 0, the fallback download
		// when no cache record decides.
		Collections.sort(allPossibleThumbnails);

		// we need to check if thumbnail is cached and if it's actual
		List<CachedImageInfo> thumbInfos = cachedImagesInfoStorage.getByImageIdSortedAscByWidth(dtoImage.getId(),
						size.getPixels());

		// Each candidate is matched to the cache record of equal width. If that record was
		// downloaded before the server update time (for example 100 against 200), the candidate is
		// marked for download. Otherwise the file under base folder plus width is read, and a
		// missing file also marks it. Only the inner loop is left, so later candidates are checked
		// too and can replace both the bitmap and the marked thumbnail.
		if (!Is.empty(thumbInfos)) {
			for (Thumbnail thumb : allPossibleThumbnails) {
				for (CachedImageInfo thumbInfo : thumbInfos) {
					if (thumb.getWidth().getPixels() == thumbInfo.getWidth()) {
						if (thumbInfo.getDownloadedOn().getTime() < dtoImage.getUpdatedOnServerTime().getTime()) {
							// enforcement to download actual thumbnail
							bestThumb = thumb;
							break;
						}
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
				// No cache record matched any candidate, so the first sorted thumbnail is
				// downloaded.
				bestThumb = allPossibleThumbnails.get(0);
			}
			if (bestThumb != null) {
				try {
					String subFolder = imageTypeBaseFolder + bestThumb.getWidth();
					// The record is stamped with the current time before the download starts; that
					// timestamp is the kind of value the staleness check above compares against
					// the server update time.
					CachedImageInfo imageInfo = new CachedImageInfo(dtoImage.getId(), subFolder, localFileName,
									bestThumb.getWidth().getPixels(), new Date());
					download(bestThumb.getResourcePath(), subFolder, localFileName, downloadTag, imageInfo);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmapResult;
	}

	protected void download(final String resourcePath, final String subFolder, final String localFileName,
													final String tag, final CachedImageInfo info) throws MalformedURLException {
		ImageDownloadAsyncTask.start(context, listener, baseMediaServerURL, resourcePath,
						imageStorage, subFolder, localFileName, tag, info, storageFactory);
	}

	/**
	 * Holds a value fixed at construction; with no setter, getImage can only read the initial
	 * thumbnail from it.
	 */
	protected class Wrapper<T> {
		private T object;

		public Wrapper(T t) {
			object = t;
		}

		public T getContent() {
			return object;
		}
	}

}
