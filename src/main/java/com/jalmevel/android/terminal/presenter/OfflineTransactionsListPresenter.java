/*
 * Contract through which the offline transactions list asks for a stored transaction to be sent.
 */
package com.jalmevel.android.terminal.presenter;

import com.jalmevel.android.terminal.model.dto.OfflineTransaction;

public interface OfflineTransactionsListPresenter {
    void onOfflineTransactionSendClicked(OfflineTransaction offlineTransaction);
}
