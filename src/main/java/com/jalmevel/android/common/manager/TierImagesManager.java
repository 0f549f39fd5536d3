/*
 * Returns a tier icon bitmap from local storage when its cached copy is at least as recent as the
 * thumbnail's last modification; otherwise it starts a download. The local folder and file name
 * come from the icon's width and tier id. They are written onto the thumbnail before the cache
 * lookup or the download uses them. Context and listener are supplied per call, while storage and
 * the media server URL are fixed at construction.
 */
package com.jalmevel.android.common.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadAsyncTask;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.model.ImageSaveType;
import com.jalmevel.android.common.model.dto.TierIconThumbnail;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.storage.CachedThumbnailsInfoStorage;
import com.jalmevel.android.common.storage.CommonStorageFactory;
import com.jalmevel.android.common.storage.ImageStorage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class TierImagesManager  {
	private static final String TIER_IMAGE_BASE_STORAGE_FOLDER = "business/tier/";
	private static final String LOG_TAG = TierImagesManager.class.getSimpleName();

	private final CommonStorageFactory storageFactory;

	private final ImageStorage imageStorage;
		private final CachedThumbnailsInfoStorage cachedThumbnailsInfoStorage;

	private final URL baseMediaServerURL;

	public TierImagesManager(CommonStorageFactory storageFactory, BaseSettingsStorage prefsStorage)
																										throws MalformedURLException {
		this.storageFactory = storageFactory;
		cachedThumbnailsInfoStorage = storageFactory.getCachedThumbnailsInfoStorage();
		imageStorage = storageFactory.getImageStorage();
		this.baseMediaServerURL = prefsStorage.getMediaResourceUrl();
	}

	/**
	 * Returns null when thumbnail is null or a download was started. A MalformedURLException from
	 * the download is logged, not thrown.
	 */
	public Bitmap getTierImage(final Context context, final TierIconThumbnail thumbnail, final String downloadTag, final ImageDownloadListener listener)
					throws NoThumbnailException {
		if (thumbnail == null) {
			return null;
		}

		Bitmap bitmap;

		// Must run first, because getLocalSubFolder and getLocalFileName below read what it sets.
		prepareThumbnailDetails(thumbnail, TIER_IMAGE_BASE_STORAGE_FOLDER);

		CachedImageInfo cachedImageInfo = cachedThumbnailsInfoStorage.getInfo(ImageSaveType.TIER, thumbnail.getTierId(), thumbnail.getWidthInPixels());
		// Equal timestamps count as current, so a copy downloaded at the same instant as the last
		// modification is reused.
		if (cachedImageInfo != null && cachedImageInfo.getDownloadedOn().getTime() >= thumbnail.getLastModified().getTime()) {
			// the latest version of the thumbnail is available, trying to retrieve asset.
			bitmap = imageStorage.getBitmap(thumbnail.getLocalSubFolder(), thumbnail.getLocalFileName());
		} else {
			bitmap = null;
		}

		// A current record whose file is missing also lands here and is downloaded again.
		if (bitmap == null) {
			// no asset or latest version, downloading
			CachedImageInfo imageInfo = new CachedImageInfo(thumbnail.getTierId(), thumbnail.getLocalSubFolder(),
							thumbnail.getLocalFileName(), thumbnail.getWidthInPixels(), new Date());

			try {
				ImageDownloadAsyncTask.start(context, listener, baseMediaServerURL, thumbnail.getResourcePath(), imageStorage,
					thumbnail.getLocalSubFolder(), thumbnail.getLocalFileName(), downloadTag, imageInfo, ImageSaveType.TIER, storageFactory);
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "Tier image download failed for: " + thumbnail);
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Mutates the given thumbnail: width 64 and tier id 7 give folder business/tier/64 and file
	 * name 7.
	 */
	private void prepareThumbnailDetails(TierIconThumbnail thumbnail, final String tierIconBaseStorageFolder) {
		String subFolder = tierIconBaseStorageFolder + thumbnail.getWidthInPixels();
		String fileName = String.valueOf(thumbnail.getTierId());
		thumbnail.setLocalSubFolder(subFolder);
		thumbnail.setLocalFileName(fileName);
	}
}
