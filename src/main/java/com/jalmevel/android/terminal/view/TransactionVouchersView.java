/*
 * Vouchers screen: it lists voucher templates and booked vouchers in the business currency and
 * offers dialogs to register a cash voucher or use a booked one. It has no message methods.
 */
package com.jalmevel.android.terminal.view;

import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;

import java.util.List;

public interface TransactionVouchersView {
    void showVoucherTemplatesTable(List<VoucherTemplate> voucherTemplates, String businessCurrency);

    void setBookedVouchersTable(List<Voucher> bookedVouchers, String businessCurrency);

    /**
     * cardId is a String, unlike the long identifiers used for rewards.
     */
    void showRegisterCashVoucherDialog(VoucherTemplate voucherTemplate,
                                       String cardId, String businessCurrency);

    void showUseBookedVoucherDialog(Voucher voucher, boolean requirePin, String businessCurrency);
}
