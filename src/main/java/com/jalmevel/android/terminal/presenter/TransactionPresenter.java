/*
 * Defines the presenter contract for a transaction screen: view touches, activity results, state
 * save and restore, cashback, customer profile and points updates, and teardown.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Intent;
import android.os.Bundle;

import com.jalmevel.android.common.model.dto.MerchantItem;
import com.jalmevel.android.common.model.dto.Reward;
import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.terminal.model.dto.CustomerDetailsWrapper;
import com.jalmevel.android.terminal.model.dto.TransactionDetails;

import java.util.List;

public interface TransactionPresenter {

    /**
     * Further methods expose the scanned customer's rewards, vouchers, card id and points, the
     * catalogue items, the currency and any incomplete transaction.
     */
    void onViewTouched();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Paired with onRestoreInstanceState, which receives the Bundle filled here.
     */
    void onSaveInstanceState(Bundle savedInstanceState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onEditCustomerProfileButtonClicked();

    void onGiveCashbackButtonClicked();

    void onGiveCashbackPinEntered();

    List<Reward> getRewardsForScannedCustomer();

    void updateCustomerProfile(CustomerDetailsWrapper customerProfile);

    void updateCustomerPoints(int value);

    List<Voucher> getVouchers();

    List<VoucherTemplate> getVoucherTemplates();

    void onDestroy();

    String getCustomerCardId();

    int getCustomerPoints();

    List<MerchantItem> getPromoItems();

    List<MerchantItem> getProducts();

    String getCurrency();

    TransactionDetails getIncompleteTransaction();
}
