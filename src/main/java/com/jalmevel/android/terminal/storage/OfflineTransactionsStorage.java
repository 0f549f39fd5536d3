/*
 * Declares how offline transactions are added, listed, re-statused and looked up by status or card
 * id, with status filters given as varargs; OfflineTransactionsSqliteStorage implements it on
 * SQLite.
 */
package com.jalmevel.android.terminal.storage;

import com.jalmevel.android.terminal.model.dto.OfflineTransaction;

import java.util.List;

public interface OfflineTransactionsStorage {

	List<OfflineTransaction> getAll();

	List<OfflineTransaction> getAll(OfflineTransaction.Status status);

	boolean changeStatus(long id, OfflineTransaction.Status status);

	boolean addOfflineTransaction(OfflineTransaction transaction);

	boolean areAny(OfflineTransaction.Status...statuses);

	boolean contains(String cardId, OfflineTransaction.Status... statuses);
}
