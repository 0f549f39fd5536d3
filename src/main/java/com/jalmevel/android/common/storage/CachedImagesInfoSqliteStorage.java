/*
 * Keeps a SQLite table of downloaded image copies, one row per image id and width, and reads them
 * back as CachedImageInfo objects. Schema setup and this storage both take the table from the
 * static getTable, so they name the same table and creation query. Every select, insert and delete
 * goes through the CommonDbHelper given to the constructor, and each read clears the helper's
 * cursors when done. Adding a row whose image id and width already exist replaces it, through the
 * UNIQUE constraint and CONFLICT_REPLACE.
 */
package com.jalmevel.android.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalmevel.android.common.model.CachedImageInfo;
import com.jalmevel.android.common.storage.db.sqlite.SqlTableInfo;
import com.jalmevel.android.common.storage.db.sqlite.SqliteStorage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CachedImagesInfoSqliteStorage implements CachedImagesInfoStorage, SqliteStorage {
	// Tag used for logging
	private static final String LOG_TAG = "CachedImagesInfoSqliteStorage";
	
	// Table
	private static final String TABLE_NAME = "CachedImagesInfo";
	private static final String TABLE_ID = "_id";
	private static final String TABLE_IMAGE_ID = "cached_image_id";
	private static final String TABLE_LOCAL_FOLDER = "cached_image_local_folder";
	private static final String TABLE_LOCAL_FILE_NAME = "cached_image_local_file_name";
	private static final String TABLE_IMAGE_WIDTH = "cached_image_width";
	private static final String TABLE_UPDATED_ON_TIMESTAMP = "cached_image_updated_on";

	// Query to create the table
	private static final String CREATION_QUERY = 
		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				TABLE_ID + " integer primary key autoincrement, " +
				TABLE_IMAGE_ID + " integer not null, " +
				TABLE_LOCAL_FOLDER + " varchar(254) not null, " +
				TABLE_LOCAL_FILE_NAME + " varchar(254) not null, " +
				TABLE_IMAGE_WIDTH + " integer not null, " +
				TABLE_UPDATED_ON_TIMESTAMP + " integer not null, " +
				"UNIQUE (" + TABLE_IMAGE_ID + ", " + TABLE_IMAGE_WIDTH + ") " +
			");";
	/**
	 * Runs every query; this class only builds the table info, the selections and the column
	 * values.
	 */
	private CommonDbHelper dbHelper;

	private SqlTableInfo table;

	// Get
	// ---
	
	public static SqlTableInfo getTable() {
		// Builds a fresh SqlTableInfo on each call from the table name and creation query.
		return new SqlTableInfo(TABLE_NAME, CREATION_QUERY);
	}

	/**
	 * Package-private, so instances are made inside this package, as CommonStorageFactory does.
	 */
	CachedImagesInfoSqliteStorage(CommonDbHelper dbHelper) {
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
	public List<CachedImageInfo> getByImageId(long imageId) {
		List<CachedImageInfo> result = null;
		try {
			result = new ArrayList<CachedImageInfo>();
			// An anonymous HashMap subclass filled in its initializer; it matches rows whose image
			// id equals the given id as text.
			HashMap<String, String> values = new HashMap<String, String>() {{
				put(TABLE_IMAGE_ID, String.valueOf(imageId));
			}};
			// Matching rows come back ordered by the download timestamp column.
			Cursor cursor = dbHelper.select(table, values, TABLE_UPDATED_ON_TIMESTAMP, true);
			// With no matching rows the loop is skipped and an empty list is returned.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					try {
						long dbId = cursor.getLong(cursor.getColumnIndex(TABLE_ID));
						String localFolder = cursor.getString(cursor.getColumnIndex(TABLE_LOCAL_FOLDER));
						String localFileName = cursor.getString(cursor.getColumnIndex(TABLE_LOCAL_FILE_NAME));
						int width = cursor.getInt(cursor.getColumnIndex(TABLE_IMAGE_WIDTH));
						long updatedOnTimestamp = cursor.getLong(cursor.getColumnIndex(TABLE_UPDATED_ON_TIMESTAMP));
						// The image id comes from the argument, which every matched row shares.
						result.add(new CachedImageInfo(dbId, imageId, localFolder, localFileName, width, new Date(updatedOnTimestamp)));
					} catch (Throwable e) {
						cursor.close();
					}
				} while(cursor.moveToNext());
			}
		} finally {
			// Runs on success and on exceptions alike, so the helper's cursors are cleared on
			// every path.
			dbHelper.clearCursors();
		}

		return result;
	}

	@Override
	public List<CachedImageInfo> getByImageIdSortedAscByWidth(long imageId, int minWidth) {
		List<CachedImageInfo> result = null;
		try {
			result = new ArrayList<CachedImageInfo>();
			// Only copies at least minWidth wide match, ordered by width: with stored widths 200,
			// 400 and 800 and a minWidth of 300, the 400 and 800 rows are returned.
			String selectionByFields = TABLE_IMAGE_ID + " = ? AND " + TABLE_IMAGE_WIDTH + " >= ?";
			String[] selectionFieldsParams = new String[] {
					String.valueOf(imageId),
					String.valueOf(minWidth)};
			Cursor cursor = dbHelper.select(table, selectionByFields, selectionFieldsParams, TABLE_IMAGE_WIDTH, true);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					try {
						long dbId = cursor.getLong(cursor.getColumnIndex(TABLE_ID));
						String localFolder = cursor.getString(cursor.getColumnIndex(TABLE_LOCAL_FOLDER));
						String localFileName = cursor.getString(cursor.getColumnIndex(TABLE_LOCAL_FILE_NAME));
						int width = cursor.getInt(cursor.getColumnIndex(TABLE_IMAGE_WIDTH));
						long updatedOnTimestamp = cursor.getLong(cursor.getColumnIndex(TABLE_UPDATED_ON_TIMESTAMP));
						result.add(new CachedImageInfo(dbId, imageId, localFolder, localFileName, width, new Date(updatedOnTimestamp)));
					} catch (Throwable e) {
						cursor.close();
					}
				} while(cursor.moveToNext());
			}
		} finally {
			dbHelper.clearCursors();
		}

		return result;
	}

	// Save
	// ----

	@Override
	public long add(CachedImageInfo imageInfo) {
		ContentValues values = new ContentValues();
		values.put(TABLE_IMAGE_ID, imageInfo.getImageId());
		values.put(TABLE_LOCAL_FOLDER, imageInfo.getLocalFolder());
		values.put(TABLE_LOCAL_FILE_NAME, imageInfo.getLocalFileName());
		values.put(TABLE_IMAGE_WIDTH, imageInfo.getWidth());
		// Stored as epoch milliseconds, which the readers turn back into a Date; getDownloadedOn
		// must not return null.
		values.put(TABLE_UPDATED_ON_TIMESTAMP, imageInfo.getDownloadedOn().getTime());
		return dbHelper.insert(table, values, CommonDbHelper.ConflictAlgorithmFlag.CONFLICT_REPLACE);
	}

	@Override
	public boolean delete(CachedImageInfo imageInfo) {
		// Only the row id counts; the other fields of imageInfo are ignored.
		return delete(imageInfo.getDbId());
	}

	@Override
	public boolean delete(long dbId) {
		String selectionByFields = TABLE_ID + " = ?";
		String[] selectionFieldsParams = new String[] {
				String.valueOf(dbId)};
		return dbHelper.delete(table, selectionByFields, selectionFieldsParams);
	}
}
