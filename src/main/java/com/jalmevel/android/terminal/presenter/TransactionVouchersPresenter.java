/*
 * Callbacks from the vouchers tab for a tapped booked voucher or a tapped voucher template.
 */
package com.jalmevel.android.terminal.presenter;

import com.jalmevel.android.common.model.dto.Voucher;
import com.jalmevel.android.common.model.dto.VoucherTemplate;

public interface TransactionVouchersPresenter {
    void onVoucherClicked(Voucher voucher);

    void onVoucherTemplateClicked(VoucherTemplate voucherTemplate);

}
