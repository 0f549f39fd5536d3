/*
 * Resolves a bitmap for a business venue, preferring its program's image and falling back to the
 * venue's own images. Lookup is shared with ImagesManager.getImage. Each public method builds an
 * empty Wrapper and picks a storage folder prefix from ImageType, then hands off to getImage,
 * which either returns a cached bitmap or starts a download and returns null. Venue images can
 * also be filtered by whether they have a thumbnail wide enough for a given ImageSize.
 */
package com.jalmevel.android.common.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.jalmevel.android.common.exception.NoThumbnailException;
import com.jalmevel.android.common.http.ImageDownloadListener;
import com.jalmevel.android.common.model.ImageSize;
import com.jalmevel.android.common.model.dto.BusinessVenue;
import com.jalmevel.android.common.model.dto.JalmevelImage;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.common.model.dto.Thumbnail;
import com.jalmevel.android.common.model.dto.Venue;
import com.jalmevel.android.common.settings.BaseSettingsStorage;
import com.jalmevel.android.common.storage.CommonStorageFactory;
import com.jalmevel.android.common.util.Is;

import java.util.List;

public class BusinessVenuesImagesManager extends ImagesManager {
	private static final String LOG_TAG = BusinessVenuesImagesManager.class.getSimpleName();

	/**
	 * Storage folder prefix for each image kind; getImage appends the thumbnail width, so a
	 * program image cached at width 480 is read from programs/images/480.
	 */
	private enum ImageType {
		PROGRAM_IMAGE("programs/images/"),
		PLACE_IMAGE("venues/images/");

		private String baseStorageFolder;

		ImageType(String baseDirName) {
			this.baseStorageFolder = baseDirName;
		}
	}

	public BusinessVenuesImagesManager(Context context, ImageDownloadListener listener, CommonStorageFactory storageFactory,
															BaseSettingsStorage prefsStorage) throws Exception {
		super(context, listener, storageFactory, prefsStorage);
	}

	/**
	 * Returns null when neither source yields a cached bitmap. A NoThumbnailException from the
	 * program is swallowed, but one from a venue image reaches the caller. getImage returns null
	 * while it starts a download, and this wrapper is never filled because Wrapper has no setter.
	 * So a program image that is still being fetched also leads on to the venue images, under the
	 * separate venueDownloadTag.
	 */
	public Bitmap getProgramOrPlaceImage(final BusinessVenue businessVenue, final ImageSize size,
				final String downloadTag, final String venueDownloadTag) throws NoThumbnailException {
		Wrapper<Thumbnail> wrapper = new Wrapper<Thumbnail>(null);
		Bitmap bitmap = null;

		// first try to get the program image
		try {
			bitmap = getProgramImage(size, businessVenue.getProgram(), downloadTag, wrapper);
		} catch (NoThumbnailException e) {
			bitmap = null;
		}

		// if not programImage, than check venue images and take the first available
		if (bitmap == null && wrapper.getContent() == null) {
			bitmap = getFirstVenueImage(size, businessVenue.getVenue(), venueDownloadTag, wrapper);
		}

		return bitmap;
	}

	/**
	 * Filters images with valid thumbnails with the specified image size (width in pixels).
	 */
	public List<JalmevelImage> filterValidVenueImages(final ImageSize size, final Venue venue) {
		return filterValidImages(size, venue.getImages());
	}

	public Bitmap getVenueImage(ImageSize size, JalmevelImage image, String downloadTag) throws NoThumbnailException {
		return getImage(image, size, ImageType.PLACE_IMAGE.baseStorageFolder, downloadTag, new Wrapper<Thumbnail>(null));
	}

	public Bitmap getProgramImage(final ImageSize size, final Program program, final String downloadTag) throws NoThumbnailException {
		return getProgramImage(size, program, downloadTag, new Wrapper<Thumbnail>(null));
	}

	/**
	 * Walks the venue images in order and stops once one returns a cached bitmap. Each miss may
	 * start its own download, and a NoThumbnailException from any image ends the walk and
	 * propagates.
	 */
	private Bitmap getFirstVenueImage(final ImageSize size, final Venue place, final String downloadTag,
																		@NonNull final Wrapper<Thumbnail> wrapper) throws NoThumbnailException {
		Bitmap imageResult = null;

		if (!Is.empty(place.getImages())) {
			for (JalmevelImage image : place.getImages()) {
				if (imageResult == null && wrapper.getContent() == null) {
					imageResult = getImage(image, size, ImageType.PLACE_IMAGE.baseStorageFolder, downloadTag, wrapper);
				} else {
					break;
				}
			}
		}

		return imageResult;
	}

	/**
	 * A null program, or one without an image, yields null with no download and no exception.
	 */
	private Bitmap getProgramImage(final ImageSize size, final Program program, final String downloadTag,
																		@NonNull final Wrapper<Thumbnail> wrapper) throws NoThumbnailException {
		Bitmap imageResult = null;

		if (program != null && program.getImage() != null) {
			imageResult = getImage(program.getImage(), size, ImageType.PROGRAM_IMAGE.baseStorageFolder,
					downloadTag, wrapper);
		}
		return imageResult;
	}
}
