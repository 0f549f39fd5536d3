package com.jalmevel.android.terminal.view;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Editable;

import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.view.ShowMessageView;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.Operation;

import java.util.List;

/**
 * Screen contract for entering a purchase amount and completing a points transaction.
 */
public interface TransactionPointsView extends ShowMessageView {
    void clearAmountEntered();

    void enableAddAmountButton(boolean enabled);

    Editable getAmountEntered();

    void showAddAmountError(@StringRes int errorId);

    void showAddAmountCurrencySpinner(List<String> supportedCurrencies);

    String getAddAmountCurrency();

    void closeTheKeyboard();

    void showAddAmountLoader(boolean show);

    void updateCustomerProfile(CustomerDetailsWrapper customerWrapper);

    void showCurrency(String programCurrency);

    /**
     * Operations are passed as an array; they are removed one at a time through
     * removeTransactionOperation.
     */
    void showTransactionOperationsDialog(Operation[] operations, String programCurrency);

    void hideTransactionOperationsDialog();

    void enableTransactionOperationsDialogCancellation(boolean enabled);

    /**
     * Money is passed as double, but the tier cap is a whole-number percent, so a value like 12.5
     * cannot be expressed. remainingLockMinutes is a count of minutes.
     */
    void showCompleteTransactionPinDialog(int remainingLockMinutes, double customerMaxCashback,
                                          String currency,
                                          int tierMaxCashbackPercent);

    void showTransactionOperationLoader(Operation operation, boolean show);

    /**
     * Same cashback and currency arguments as the PIN variant, with discount ranges in place of
     * the lock time.
     */
    void showCompleteTransactionDiscountDialog(DiscountRange[] discountRanges,
                                               double customerMaxCashback,
                                               String currency,
                                               int tierMaxCashbackPercent);

    void removeTransactionOperation(Operation operation);

    void hideCompleteTransactionDialog();

    void finish();

    void showItemCountDialogLoader(boolean show);

    void enableItemCountDialogButtons(boolean enabled);

    void hideConfirmItemCountDialog();

    /**
     * cashbackId is a long identifier. maxValue is a double amount in programCurrency. The timeout
     * and alertId are ints.
     */
    void showConfirmItemCountDialog(long cashbackId, String programCurrency,
                                    double maxValue,
                                    int transactionValueTimeout, int alertId);

    /**
     * Finishes and hands data back to the screen that started this one; finish() closes with
     * nothing returned.
     */
    void finishWithResult(Bundle data);

    void showTransactionStatusLayout(boolean show);

    void showLoaderLayout(boolean show);

    void showTransactionCancelConfirmationDialog(@StringRes int messageId);


    /**
     * points is a double here, while the rewards and transaction views take points as int.
     */
    void setTransactionStatusLayout(double points, double maxAmount,
                                    String currency);

    void setProductsTable(List<MerchantItem> merchantItems, String businessCurrency);

    void setPromoItemsTable(List<MerchantItem> merchantItems);

    void showSwitchToOfflineModeDialog();
}
