/*
 * Records where thumbnail files are cached, in a SQLite table keyed by a text image id and a
 * width. The text id is the ImageSaveType's prefix followed by the numeric id, so the same number
 * saved under different types gets separate rows. getInfo and add build this key the same way,
 * which lets a lookup find what add stored. Queries run through the CommonDbHelper given to the
 * constructor.
 */
package com.jalmevel.android.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.model.ImageSaveType;
import com.jalmevel.android.common.storage.db.sqlite.SqlTableInfo;
import com.jalmevel.android.common.storage.db.sqlite.SqliteStorage;

import java.util.Date;
import java.util.HashMap;

public class CachedThumbnailsInfoSqliteStorage implements CachedThumbnailsInfoStorage, SqliteStorage {
	// Tag used for logging
	private static final String LOG_TAG = "CachedThumbnailsInfoSqliteStorage";

	// Table
	private static final String TABLE_NAME = "CachedThumbnailsInfo";
	private static final String TABLE_ID = "_id";
	/**
	 * In this table the column is declared varchar, since it holds the prefixed id.
	 */
	private static final String TABLE_IMAGE_ID = "cached_image_id";
	private static final String TABLE_LOCAL_FOLDER = "cached_image_local_folder";
	private static final String TABLE_LOCAL_FILE_NAME = "cached_image_local_file_name";
	private static final String TABLE_IMAGE_WIDTH = "cached_image_width";
	private static final String TABLE_UPDATED_ON_TIMESTAMP = "cached_image_updated_on";

	// Query to create the table
	private static final String CREATION_QUERY =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
					TABLE_ID + " integer primary key autoincrement, " +
					TABLE_IMAGE_ID + " varchar not null, " +
					TABLE_LOCAL_FOLDER + " varchar(254) not null, " +
					TABLE_LOCAL_FILE_NAME + " varchar(254) not null, " +
					TABLE_IMAGE_WIDTH + " integer not null, " +
					TABLE_UPDATED_ON_TIMESTAMP + " integer not null, " +
					"UNIQUE (" + TABLE_IMAGE_ID + ", " + TABLE_IMAGE_WIDTH + ") " +
					");";
	private CommonDbHelper dbHelper;

	private SqlTableInfo table;

	public static SqlTableInfo getTable() {
		return new SqlTableInfo(TABLE_NAME, CREATION_QUERY);
	}

	CachedThumbnailsInfoSqliteStorage(CommonDbHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.table = getTable();
	}

	/**
	 * Makes no schema change for any newVersion.
	 */
	@Override
	public void updateSchemeTo(SQLiteDatabase db, int newVersion) {
	}

	@Override
	public CachedImageInfo getInfo(
			ImageSaveType imageSaveType,
			final long imageId,
			final int width
	) {
		// For id 42 the key is the type's prefix directly followed by 42, with no separator.
		final String imageIdStr = imageSaveType.getDbIdPrefix() + String.valueOf(imageId);
		HashMap<String, String> values = new HashMap<String, String>() {{
			put(TABLE_IMAGE_ID, imageIdStr);
			// The width must match exactly; no other width is tried when it is missing.
			put(TABLE_IMAGE_WIDTH, String.valueOf(width));
		}};
		try {
			// The UNIQUE constraint on id and width allows at most one matching row, and only the
			// first row is read.
			Cursor cursor = dbHelper.select(table, values, TABLE_UPDATED_ON_TIMESTAMP, true);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				try {
					long dbId = cursor.getLong(cursor.getColumnIndex(TABLE_ID));
					String localFolder = cursor.getString(cursor.getColumnIndex(TABLE_LOCAL_FOLDER));
					String localFileName = cursor.getString(cursor.getColumnIndex(TABLE_LOCAL_FILE_NAME));
					long updatedOnTimestamp = cursor.getLong(cursor.getColumnIndex(TABLE_UPDATED_ON_TIMESTAMP));
					// The result carries the numeric imageId and width passed in, not the prefixed
					// text stored in the row.
					return new CachedImageInfo(dbId, imageId, localFolder, localFileName, width, new Date(updatedOnTimestamp));
				} catch (Throwable e) {
					// A failed read closes the cursor and gives null, the same result as no match.
					cursor.close();
					return null;
				}
			}
		} finally {
			// Runs before any return above, so cursors are cleared even when a result is returned
			// early.
			dbHelper.clearCursors();
		}

		return null;
	}

	// Save
	// ----

	@Override
	public long add(ImageSaveType imageSaveType, CachedImageInfo imageInfo) {
		ContentValues values = new ContentValues();
		values.put(TABLE_IMAGE_ID, imageSaveType.getDbIdPrefix() + String.valueOf(imageInfo.getImageId()));
		values.put(TABLE_LOCAL_FOLDER, imageInfo.getLocalFolder());
		values.put(TABLE_LOCAL_FILE_NAME, imageInfo.getLocalFileName());
		values.put(TABLE_IMAGE_WIDTH, imageInfo.getWidth());
		values.put(TABLE_UPDATED_ON_TIMESTAMP, imageInfo.getDownloadedOn().getTime());
		// Adding the same prefixed id and width again replaces the earlier row; another width gets
		// a row of its own.
		return dbHelper.insert(table, values, CommonDbHelper.ConflictAlgorithmFlag.CONFLICT_REPLACE);
	}

}
