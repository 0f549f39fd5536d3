/*
 * Subclasses give the database name, version, table map and one step per version. SQLiteOpenHelper
 * calls onCreate for a new database and onUpgrade when the stored version is older. Every read
 * goes through the five-argument select, which builds the ORDER BY clause and records the cursor
 * in a shared list until clearCursors closes them all. Writes go straight to the writable database
 * and turn its counts or row ids into plain results.
 */
package com.jalmevel.android.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalmevel.android.common.storage.db.sqlite.SqlTableInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Opens the database holding the tables it is handed, creates them on first use and gives the
 * storages simple select, insert, update and delete calls. Cursors it returns stay open until
 * clearCursors is called.
 */
public abstract class CommonDbHelper extends SQLiteOpenHelper {

    /**
     * How an insert resolves a clash with a UNIQUE constraint.
     */
    public enum ConflictAlgorithmFlag {
        /**
         * The clashing row is deleted and the new row inserted.
         */
        CONFLICT_REPLACE(SQLiteDatabase.CONFLICT_REPLACE);

        /**
         * The SQLiteDatabase constant handed to insertWithOnConflict.
         */
        private int sqliteConflictAlgorithm;

        ConflictAlgorithmFlag(int sqliteConflictAlgorithm) {
            this.sqliteConflictAlgorithm = sqliteConflictAlgorithm;
        }
    }

    /**
     * Only the map's values are used here, and tables are created and dropped in the map's
     * iteration order.
     */
    private Map<String, SqlTableInfo> tables;

    private final List<Cursor> cursors = new ArrayList<>();

    public CommonDbHelper(Context context, String databaseName, int version, Map<String, SqlTableInfo> tables) {
        // A null CursorFactory gives the default SQLite cursors.
        super(context, databaseName, null, version);
        this.tables = tables;
    }

    /**
     * Brings the database from newVersion - 1 to newVersion. Called once for every version step of
     * an upgrade, in ascending order.
     */
    protected abstract void onSequentialUpgradeTo(SQLiteDatabase db, int newVersion);

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (SqlTableInfo table : tables.values()) {
            // onCreate runs only for a new database, and the upgrade steps are not replayed
            // afterwards, so each creation query must give the newest schema.
            db.execSQL(table.getCreationQuery());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moving from version 2 to 5 calls the steps for 3, 4 and 5 in that order.
        // SQLiteOpenHelper runs onUpgrade inside a transaction, so an exception in any step rolls
        // back every step.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            onSequentialUpgradeTo(db, version);
        }
    }

    /**
     * Drops every table this helper was handed, with its rows.
     */
    public void deleteTables(SQLiteDatabase db) {
        for (SqlTableInfo table : tables.values()) {
            // IF EXISTS keeps a missing table from failing the loop. The tables are not recreated
            // here.
            db.execSQL("DROP TABLE IF EXISTS " + table.getName());
        }
    }

    public Cursor selectAll(SqlTableInfo table, String orderBy, boolean ascending) {
        // A null where and null args select every row.
        return select(table, null, null, orderBy, ascending);
    }

    /**
     * Rows whose columns equal all the given values, in no particular order.
     */
    public Cursor select(SqlTableInfo table, Map<String, String> equalsFilter) {
        // The map is read directly, so a null map throws NullPointerException; selectAll is the
        // call for every row.
        return select(table, equalsFilter, null, false);
    }

    /**
     * Rows whose columns equal all the given values, ordered by the given column.
     */
    public Cursor select(SqlTableInfo table, Map<String, String> equalsFilter, String orderBy, boolean ascending) {
        StringBuilder where = new StringBuilder();
        String[] args = new String[equalsFilter.size()];
        int i = 0;
        for (Map.Entry<String, String> columnValue : equalsFilter.entrySet()) {
            if (i > 0) {
                where.append(" AND ");
            }
            where.append(columnValue.getKey()).append(" = ?");
            args[i++] = columnValue.getValue();
        }
        return select(table, where.toString(), args, orderBy, ascending);
    }

    /**
     * Rows matching the where clause, whose "?" are bound to args. A null orderBy leaves the order
     * to SQLite.
     */
    public Cursor select(SqlTableInfo table, String where, String[] args, String orderBy, boolean ascending) {
        // "name" with ascending true becomes "name ASC". When orderBy is null, the ascending flag
        // is ignored.
        String order = orderBy == null ? null : orderBy + (ascending ? " ASC" : " DESC");
        // A null column list returns all columns.
        Cursor cursor = getReadableDatabase().query(table.getName(), null, where, args, null, null, order);
        // The list has its own lock, so an add cannot interleave with clearCursors closing and
        // clearing the list.
        synchronized (cursors) {
            cursors.add(cursor);
        }
        // The cursor stays usable only until the next clearCursors call.
        return cursor;
    }

    /**
     * Returns the new row id, or -1 when the row could not be inserted.
     */
    public long insert(SqlTableInfo table, ContentValues values, ConflictAlgorithmFlag conflictAlgorithm) {
        // For CONFLICT_REPLACE, the clashing row is removed and the id of the newly inserted row
        // is returned.
        return getWritableDatabase().insertWithOnConflict(table.getName(), null, values,
                conflictAlgorithm.sqliteConflictAlgorithm);
    }

    /**
     * True when at least one row was changed.
     */
    public boolean update(SqlTableInfo table, ContentValues values, String where, String[] args) {
        // A null where updates every row of the table.
        return getWritableDatabase().update(table.getName(), values, where, args) > 0;
    }

    /**
     * True when at least one row was deleted.
     */
    public boolean delete(SqlTableInfo table, String where, String[] args) {
        // A null where deletes every row of the table.
        return getWritableDatabase().delete(table.getName(), where, args) > 0;
    }

    /**
     * Closes every cursor returned by the select calls so far.
     */
    public void clearCursors() {
        synchronized (cursors) {
            for (Cursor cursor : cursors) {
                // Any cursor still being read elsewhere becomes unusable after this.
                cursor.close();
            }
            cursors.clear();
        }
    }
}
