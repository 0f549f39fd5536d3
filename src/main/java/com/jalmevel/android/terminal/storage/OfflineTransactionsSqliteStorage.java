/*
 * Persists offline transactions in a SQLite table through a shared CommonDbHelper, turning
 * OfflineTransaction objects into rows and back. getTable supplies the table name and creation SQL
 * that the database setup receives. Each instance keeps its own SqlTableInfo to pass to the
 * helper's select, insert and update calls. Reads build objects from cursors in
 * resolveOfflineTransactions. Status values are stored as their toString text and read back with
 * Status.get.
 */
package com.jalmevel.android.terminal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalmevel.android.common.storage.CommonDbHelper;
import com.jalmevel.android.common.storage.db.sqlite.SqlTableInfo;
import com.jalmevel.android.common.storage.db.sqlite.SqliteStorage;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineTransactionsSqliteStorage implements SqliteStorage, OfflineTransactionsStorage {

	private static final String LOG_TAG = OfflineTransactionsSqliteStorage.class.getSimpleName();

	private static final String OFFLINE_TRANSACTIONS_TABLE_NAME = "OfflineTransactions";
	private static final String OFFLINE_TRANSACTIONS_TABLE_ID = "_id";
	private static final String OFFLINE_TRANSACTIONS_TABLE_EMPLOYEE_ID = "offline_transactions_employee_id";
	private static final String OFFLINE_TRANSACTIONS_TABLE_CARD_ID = "offline_transactions_card_id";
	private static final String OFFLINE_TRANSACTIONS_TABLE_AMOUNT = "offline_transactions_amount";
	private static final String OFFLINE_TRANSACTIONS_TABLE_CURRENCY = "offline_transactions_currency";
	private static final String OFFLINE_TRANSACTIONS_TABLE_TIMESTAMP = "offline_transactions_created_on";
	private static final String OFFLINE_TRANSACTIONS_TABLE_STATUS = "offline_transactions_status";
	/**
	 * Creation SQL for the table: the created-on column holds epoch milliseconds and is unique, so
	 * no two rows may share a timestamp, and currency is the only nullable column.
	 */
	private static final String OFFLINE_TRANSACTIONS_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS " + OFFLINE_TRANSACTIONS_TABLE_NAME + " ("
	        + OFFLINE_TRANSACTIONS_TABLE_ID + " integer primary key autoincrement, "
			+ OFFLINE_TRANSACTIONS_TABLE_EMPLOYEE_ID + " integer not null, "
	        + OFFLINE_TRANSACTIONS_TABLE_CARD_ID + " text not null, "
			+ OFFLINE_TRANSACTIONS_TABLE_AMOUNT + " double not null, "
			+ OFFLINE_TRANSACTIONS_TABLE_CURRENCY + " text null, "
	        + OFFLINE_TRANSACTIONS_TABLE_TIMESTAMP + " integer not null unique, "
			+ OFFLINE_TRANSACTIONS_TABLE_STATUS + " text not null "
			+ ");";


	
	private CommonDbHelper dbHelper;
	private SqlTableInfo offlineTransactionsTable;
	
	/**
	 * Builds a new SqlTableInfo on each call; the factory registers one with the database helper,
	 * and the constructor keeps another for queries.
	 */
	public static SqlTableInfo getTable() {
		return new SqlTableInfo(OFFLINE_TRANSACTIONS_TABLE_NAME, OFFLINE_TRANSACTIONS_TABLE_CREATION_QUERY);
	}
	
	public OfflineTransactionsSqliteStorage(CommonDbHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.offlineTransactionsTable = getTable();
	}

	@Override
	public void updateSchemeTo(SQLiteDatabase db, int newVersion) {
		// Intentionally left blank
	}

	@Override
	public List<OfflineTransaction> getAll() {
		try {
			// Reads every row, ordered by the created-on timestamp column.
			Cursor cursor = dbHelper.selectAll(offlineTransactionsTable, OFFLINE_TRANSACTIONS_TABLE_TIMESTAMP, false);
			return resolveOfflineTransactions(cursor);
		} finally {
			// Runs even when reading throws, and only after the rows have been copied into the
			// returned list.
			dbHelper.clearCursors();
		}
	}

	@Override
	public List<OfflineTransaction> getAll(final OfflineTransaction.Status status) {
		try {
			// Matches the status text exactly; a null status fails at toString before any query
			// runs.
			final Cursor cursor = dbHelper.select(offlineTransactionsTable,
					new HashMap<String, String>(){{
						put(OFFLINE_TRANSACTIONS_TABLE_STATUS, status.toString());
					}});

			return resolveOfflineTransactions(cursor);
		} finally {
			dbHelper.clearCursors();
		}
	}

	@Override
	public boolean changeStatus(long id, OfflineTransaction.Status status) {
		// Sets only the status column of the row whose _id equals id, with the id passed as a
		// bound argument; the result is whatever the helper's update reports.
		ContentValues updateFields = new ContentValues();
		updateFields.put(OFFLINE_TRANSACTIONS_TABLE_STATUS, status.toString());
		String where = OFFLINE_TRANSACTIONS_TABLE_ID + " = ?";
		String[] args = new String[] {String.valueOf(id)};
		return dbHelper.update(offlineTransactionsTable, updateFields, where, args);
	}

	@Override
	public boolean addOfflineTransaction(OfflineTransaction transaction) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(OFFLINE_TRANSACTIONS_TABLE_EMPLOYEE_ID, transaction.getEmployeeId());
		contentValues.put(OFFLINE_TRANSACTIONS_TABLE_CARD_ID, transaction.getCardId());
		contentValues.put(OFFLINE_TRANSACTIONS_TABLE_AMOUNT, transaction.getAmount());
		contentValues.put(OFFLINE_TRANSACTIONS_TABLE_CURRENCY, transaction.getCurrencyWithRateToMerchantCurrency());
		// Stored as epoch milliseconds; because this column is unique, the conflict flag below
		// decides what happens when another row has the same millisecond.
		contentValues.put(OFFLINE_TRANSACTIONS_TABLE_TIMESTAMP, transaction.getCreatedOn().getTime());
		contentValues.put(OFFLINE_TRANSACTIONS_TABLE_STATUS, transaction.getStatus().toString());

		long rowId = dbHelper.insert(offlineTransactionsTable, contentValues,
				CommonDbHelper.ConflictAlgorithmFlag.CONFLICT_REPLACE);

		// Only a positive row id counts as success; autoincrement ids start at 1.
		return rowId > 0;
	}

	@Override
	public boolean areAny(OfflineTransaction.Status ...statuses) {
		// Runs one query per status in argument order and returns true at the first status that
		// has a row; a null or empty array, or a query that throws, gives false, and the exception
		// is logged.
		boolean result = false;
		try {
			if (statuses != null && statuses.length > 0) {
				Map<String, String> params = new HashMap<String, String>();
				for(OfflineTransaction.Status status: statuses) {
					params.clear();
					params.put(OFFLINE_TRANSACTIONS_TABLE_STATUS, status.toString());
					Cursor cursor = dbHelper.select(offlineTransactionsTable, params);
					if (cursor.getCount() > 0) return true;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot check for offline transactions.", e);
		}
		return result;
	}

	@Override
	public boolean contains(String cardId, OfflineTransaction.Status... statuses) {
		String statusesWhereClause = "";
		String[] statusesWhereArgs = new String[1 + statuses.length];
		StringBuilder result = new StringBuilder();
		// For statuses s1 and s2 this builds "card = ? AND (status = ? OR status = ? )" with args
		// [cardId, s1, s2], one placeholder per status.
		result.append(OFFLINE_TRANSACTIONS_TABLE_CARD_ID + " = ? AND (");
		statusesWhereArgs[0] = cardId;

		// the first argument is the card id, so status arguments start at index 1
		for (int i = 0; i < statuses.length; i++) {
			OfflineTransaction.Status status = statuses[i];
			statusesWhereArgs[i + 1] = status.toString();
			result.append(OFFLINE_TRANSACTIONS_TABLE_STATUS + " = ?");

			if (i < statuses.length - 1) {
				result.append(" OR ");
			} else {
				result.append(" )");
			}
		}
		statusesWhereClause = result.toString();

		Cursor cursor = dbHelper.select(offlineTransactionsTable, statusesWhereClause, statusesWhereArgs, null, false);
		// True when at least one row has this card id and any one of the given statuses.
		return cursor.getCount() > 0;
	}
	
	/**
	 * Copies each cursor row into an OfflineTransaction, looking up every column index by name; a
	 * cursor that is empty or cannot move to its first row gives an empty list.
	 */
	private List<OfflineTransaction> resolveOfflineTransactions(Cursor cursor) {
		List<OfflineTransaction> result = new ArrayList<OfflineTransaction>();

        if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            return result;
        }

		do {
			try {
				long transactionId = cursor.getLong(cursor.getColumnIndex(OFFLINE_TRANSACTIONS_TABLE_ID));
				long employeeId = cursor.getLong(cursor.getColumnIndex(OFFLINE_TRANSACTIONS_TABLE_EMPLOYEE_ID));
				String cardId = cursor.getString(cursor.getColumnIndex(OFFLINE_TRANSACTIONS_TABLE_CARD_ID));
				double amount = cursor.getDouble(cursor.getColumnIndex(OFFLINE_TRANSACTIONS_TABLE_AMOUNT));
				String currencyWithRateToMerchantCurrency = cursor.getString(cursor.getColumnIndex(OFFLINE_TRANSACTIONS_TABLE_CURRENCY));
				// The stored milliseconds become a Date again, mirroring getTime on insert.
				Date createdOn = new Date(cursor.getLong(cursor.getColumnIndex(OFFLINE_TRANSACTIONS_TABLE_TIMESTAMP)));
				OfflineTransaction.Status status = OfflineTransaction.Status.get(cursor.getString(cursor.getColumnIndex(OFFLINE_TRANSACTIONS_TABLE_STATUS)));

				result.add(new OfflineTransaction(transactionId, employeeId, cardId, amount, currencyWithRateToMerchantCurrency, createdOn, status));
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Error reading locations.", e);
			}
		} while (cursor.moveToNext());

		return result;
	}
}
