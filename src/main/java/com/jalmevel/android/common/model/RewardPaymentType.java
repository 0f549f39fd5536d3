/*
 * Pairs each way a reward can be paid with the value used for it in JSON and a string resource
 * that describes it.
 */
package com.jalmevel.android.common.model;

import android.support.annotation.StringRes;

import com.jalmevel.android.common.R;

public enum  RewardPaymentType {
    POINTS_AMOUNT("PPAMOUNT", R.string.reward_payment_type_points_amount),
    AMOUNT("AMOUNT", R.string.reward_payment_type_amount);

    private String paymentTypeJsonValue;
    @StringRes
    private int paymentTypeInfoResId;

    RewardPaymentType(String paymentTypeJsonValue, int paymentTypeInfoResId) {
        this.paymentTypeJsonValue = paymentTypeJsonValue;
        this.paymentTypeInfoResId = paymentTypeInfoResId;
    }

    /**
     * Only "PPAMOUNT" maps to POINTS_AMOUNT; "AMOUNT", any unknown value and null all give AMOUNT,
     * so this never returns null.
     */
    public static RewardPaymentType get(String string) {
        if (POINTS_AMOUNT.paymentTypeJsonValue.equals(string))
            return POINTS_AMOUNT;
        return AMOUNT;
    }

    public String getPaymentTypeJsonValue() {
        return paymentTypeJsonValue;
    }

    public int getPaymentTypeInfoResId() {
        return paymentTypeInfoResId;
    }
}
