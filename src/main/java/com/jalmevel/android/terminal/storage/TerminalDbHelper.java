/*
 * Provides the one process-wide helper for the terminal database, built on the first getInstance
 * call with the table definitions given then. It passes the database name and current version
 * number to CommonDbHelper, deletes and recreates tables on upgrade, and lazily builds one
 * OfflineTransactionsStorage bound to itself.
 */
package com.jalmevel.android.terminal.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalmevel.android.common.storage.CommonDbHelper;
import com.jalmevel.android.common.storage.db.sqlite.SqlTableInfo;

import java.util.Map;

/**
 * A single helper per process for the JalmevelTerminal database.
 */
public class TerminalDbHelper extends CommonDbHelper {
	
	private static final String DATABASE_NAME = "JalmevelTerminal";
	private static final TerminalDbVersion CURRENT_VERSION = TerminalDbVersion.INITIAL;
	
	private static TerminalDbHelper instance;

	private OfflineTransactionsStorage offlineTransactionsStorage;

	/**
	 * Locking on the class keeps concurrent first calls from building two helpers; the tables map
	 * is used only on the first call, and only the application context is kept.
	 */
	static TerminalDbHelper getInstance(Context context, Map<String,SqlTableInfo> tables) {
		synchronized (TerminalDbHelper.class) {
			if (instance == null) {
				instance = new TerminalDbHelper(context.getApplicationContext(), tables);
			}
			return instance;
		}
	}

	private TerminalDbHelper(Context context, Map<String,SqlTableInfo> tables) {
		super(context, DATABASE_NAME, CURRENT_VERSION.toInt(), tables);
	}

	@Override
	protected void onSequentialUpgradeTo(SQLiteDatabase db, int newVersion) {
		TerminalDbVersion version = TerminalDbVersion.getByInt(newVersion);
		switch (version) {
		case INITIAL:
			break;
		}
		// Runs for each upgrade step after the switch, so the tables are deleted and recreated
		// whatever the version.
		deleteTables(db);
		onCreate(db);
	}

	OfflineTransactionsStorage getOfflineTransactionsStorage() {
		if (offlineTransactionsStorage == null) {
			offlineTransactionsStorage = new OfflineTransactionsSqliteStorage(this);
		}
		return offlineTransactionsStorage;
	}
}
