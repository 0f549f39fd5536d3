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
     * Money is passed as double, but the discount is a whole-number percent, so a value like 12.5
     * cannot be expressed. walletOperationStringId is the confirm button's string resource id.
     */
    void showCompleteTransactionPinDialog(int totalDiscountPercentage, double totalAmount,
                                          String currency,
                                          int walletOperationStringId);

    void showTransactionOperationLoader(Operation operation, boolean show);

    /**
     * Same amount, currency and button arguments as the PIN variant, with discount ranges in place
     * of the discount percentage.
     */
    void showCompleteTransactionDiscountDialog(DiscountRange[] discountRanges,
                                               double totalAmount,
                                               String currency,
                                               int walletOperationStringId);

    void removeTransactionOperation(Operation operation);

    void hideCompleteTransactionDialog();

    void finish();

    void showItemCountDialogLoader(boolean show);

    void enableItemCountDialogButtons(boolean enabled);

    void hideConfirmItemCountDialog();

    /**
     * merchantItemId is a long identifier. merchantItemAmount is a double amount. The quantity
     * bounds min and max are ints.
     */
    void showConfirmItemCountDialog(long merchantItemId, String name,
                                    double merchantItemAmount,
                                    int min, int max);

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
    void setTransactionStatusLayout(double amount, double points,
                                    String currency);

    void setProductsTable(List<MerchantItem> merchantItems, String businessCurrency);

    void setPromoItemsTable(List<MerchantItem> merchantItems);

    void showSwitchToOfflineModeDialog();
}
