/*
 * Supplies storages backed by the terminal database, registering the cached image, cached
 * thumbnail and offline transaction tables with the shared TerminalDbHelper.
 */
package com.jalmevel.android.terminal.storage;

import android.content.Context;

import com.jalmevel.android.common.storage.CachedImagesInfoSqliteStorage;
import com.jalmevel.android.common.storage.CachedThumbnailsInfoSqliteStorage;
import com.jalmevel.android.common.storage.CommonDbHelper;
import com.jalmevel.android.common.storage.CommonStorageFactory;
import com.jalmevel.android.common.storage.db.sqlite.SqlTableInfo;

import java.util.HashMap;

public class TerminalStorageFactory extends CommonStorageFactory {
	
	private static TerminalDbHelper dbHelper;
	
	public static TerminalStorageFactory getInstance(Context context) {
		// Each call reassigns the static helper, but TerminalDbHelper.getInstance keeps its first
		// instance, so this map takes effect only on the first call; a new factory is returned
		// every time.
		dbHelper = TerminalDbHelper.getInstance(context, new HashMap<String, SqlTableInfo>(){{
			 put("CACHED_IMAGES_INFO", CachedImagesInfoSqliteStorage.getTable());
			 put("CACHED_THUMBNAILS_INFO", CachedThumbnailsInfoSqliteStorage.getTable());
			 put("OFFLINE_TRANSACTIONS", OfflineTransactionsSqliteStorage.getTable());
	     }});
		return new TerminalStorageFactory(context);
	}
	
	private TerminalStorageFactory(Context context) {
		super(context);
	}
	
	@Override
	protected CommonDbHelper getDbHelper() {
		return dbHelper;
	}

	public OfflineTransactionsStorage getOfflineTransactionsStorage() {
		// Creates a new storage object on every call, unlike TerminalDbHelper's own getter, which
		// reuses one.
		return new OfflineTransactionsSqliteStorage(getDbHelper());
	}
}
