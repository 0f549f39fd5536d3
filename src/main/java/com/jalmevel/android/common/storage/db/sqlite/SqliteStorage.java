/*
 * Contract for upgrading a SQLite schema to a given version, plus a shared varchar length
 * constant.
 */
package com.jalmevel.android.common.storage.db.sqlite;

import android.database.sqlite.SQLiteDatabase;

public interface SqliteStorage {

  public static final int VARCHAR_MAX_LENGTH = 254;

  public void updateSchemeTo(SQLiteDatabase db, int newVersion);
}
