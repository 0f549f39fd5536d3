/*
 * Offline transactions list: set the whole list, show an empty state, or refresh one changed
 * entry.
 */
package com.jalmevel.android.terminal.view;

import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;

import java.util.List;

public interface OfflineTransactionsListView extends ShowMessageView {
    void setTransactions(List<OfflineTransaction> offlineTransactions);

    void showNoTransactionsLayout();

    void notifyOfflineTransactionChanged(OfflineTransaction offlineTransaction);
}
