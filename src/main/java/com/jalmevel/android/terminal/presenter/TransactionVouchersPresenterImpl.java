/*
 * Runs the vouchers tab. The constructor fills the booked-voucher table and the voucher-template
 * table in the given currency. A booked voucher click opens the use dialog with the current PIN
 * setting, and a template click opens the cash voucher registration dialog with the card id given
 * at construction.
 */
package com.jalmevel.android.terminal.presenter;

import android.content.Context;
import android.os.Bundle;

import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.TransactionVouchersView;

import java.util.List;

public class TransactionVouchersPresenterImpl implements TransactionVouchersPresenter {

    private TransactionVouchersView view;
    private SettingsStorage settingsStorage;
    private String cardId;
    private String currency;

    public TransactionVouchersPresenterImpl(TransactionVouchersView view,
                                            Context context,
                                            String cardId,
                                            List<Voucher> bookedVouchers,
                                            List<VoucherTemplate> voucherTemplates,
                                            String currency,
                                            Bundle savedInstanceState) throws Exception {
        this.view = view;
        this.currency = currency;
        settingsStorage = new SettingsStorageFactory(context).getSettingsStorage();
        this.cardId = cardId;

        view.setBookedVouchersTable(bookedVouchers, currency);
        view.showVoucherTemplatesTable(voucherTemplates, currency);
    }

    @Override
    public void onVoucherClicked(Voucher voucher) {
        // The PIN setting is read on each click, so a change to it applies to the next dialog.
        view.showUseBookedVoucherDialog(voucher, settingsStorage.isRequirePin(), currency);
    }

    @Override
    public void onVoucherTemplateClicked(VoucherTemplate voucherTemplate) {
        // The card id comes from the constructor and is passed unchanged to the dialog.
        view.showRegisterCashVoucherDialog(voucherTemplate, cardId, currency);
    }

}
