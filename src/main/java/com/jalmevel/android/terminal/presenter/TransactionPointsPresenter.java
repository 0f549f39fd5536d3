/*
 * Transaction screen actions: picking merchant items and confirming their count and amount,
 * completing a transaction with a PIN and discounts, reverting one or all operations, back presses
 * and saving state. It also declares the discount percentage and discounted total calculations.
 */
package com.jalmevel.android.terminal.presenter;

import android.os.Bundle;
import android.text.Editable;

import com.jalmevel.android.common.model.dto.DiscountRange;
import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.terminal.model.dto.Operation;

import java.util.Collection;

public interface TransactionPointsPresenter {

    void onMerchantItemClicked(MerchantItem merchantItem);
    void onMerchantItemCountConfirmed(long itemId, int itemQty,
                                      double itemAmount);
    void onViewOperationsButtonClicked();
    void onShowSwitchToOfflineModeButtonClicked();
    void onCompleteTransactionButtonClicked();
    void onPinConfirmed(Editable pinEditable);
    void onDiscountsConfirmed(Collection<DiscountRange> discounts);
    void onCompleteTransactionDialogDismissed();
    void onAddAmountButtonClicked();

    void onRevertOperationClicked(Operation operation);
    void onRevertAllButtonClicked();
    void onTransactionRevertConfirmed();

    int getTotalDiscountPercentage(Collection<DiscountRange> discounts);
    double calculateTotalAmountAfterDiscount(int totalDiscountPercentage,
                                             double totalAmount);

    boolean onBackPressed();
    void onSaveInstanceState(Bundle outState);
}
