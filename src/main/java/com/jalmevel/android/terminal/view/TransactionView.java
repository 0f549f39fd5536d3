/*
 * Customer transaction screen: tabs, customer details and points, a cashback section with a PIN
 * dialog, and moves to other screens with or without a result.
 */
package com.jalmevel.android.terminal.view;

import android.os.Bundle;
import android.text.Editable;

import com.jalmevel.android.common.model.dto.Tier;
import com.jalmevel.android.common.view.ShowMessageView;

public interface TransactionView extends ShowMessageView {
    /**
     * These values match CustomerProfileView's constants exactly; the wrapper key is the string
     * EXTRA_TAG_CUSTOMER.
     */
    String EXTRA_TAG_PROGRAM = "EXTRA_TAG_PROGRAM";
    String EXTRA_TAG_CUSTOMER_WRAPPER = "EXTRA_TAG_CUSTOMER";
    String EXTRA_TAG_INCOMPLETE_TRANSACTION = "EXTRA_TAG_INCOMPLETE_TRANSACTION";

    /**
     * Request code 14 differs from MainView's 15 and 16.
     */
    int REQUEST_CODE_EDIT_PROFILE = 14;


    void setTabs(boolean showVouchersTab, boolean showRewardsTab);

    void setCustomerDetails(String name, String email, Tier tier);

    void setCustomerPoints(int balancePoints, int pendingPoints);

    void notifyCustomerPointsChanged(int points);

    void startActivityForResult(Class destinationClass, int requestCode, Bundle data);

    void navigateTo(Class destinationClass, Bundle data);

    void finish();

    void hideCashback();

    void showCashback(double amount, String businessCurrencyCode);

    void showGiveCashbackButton();

    void showGiveCashbackPinDialog(boolean show);

    void closeTheKeyboard();

    void showGiveCashbackProgressDialog(boolean show);

    void enableGiveCashbackPinDialogButtons(boolean enabled);

    void setGiveCashbackPinDialogWrongPinError();

    Editable getGiveCashbackPin();
}
