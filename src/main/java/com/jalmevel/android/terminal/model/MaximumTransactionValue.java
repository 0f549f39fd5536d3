/*
 * Enum of selectable transaction caps, each pairing an integer limit with a string resource for
 * display. Lookups go either by list position (declaration order) or by the integer, so a stored
 * integer can be turned back into a position or a constant.
 */
package com.jalmevel.android.terminal.model;

import android.support.annotation.StringRes;

import com.jalmevel.android.terminal.R;

public enum MaximumTransactionValue {
    /**
     * Declaration order defines positions, so reordering constants changes what getByPosition and
     * getPositionByInt return; UNLIMITED is position 0 with value -1.
     */
    UNLIMITED(-1, R.string.unlimited),
    TEN(10, R.string.max_transaction_value_ten),
    HUNDRED(100, R.string.max_transaction_value_hundred),
    THOUSAND(1000, R.string.max_transaction_value_thousand),
    TEN_THOUSAND(10000, R.string.max_transaction_value_ten_thousand),
    HUNDRED_THOUSAND(100000, R.string.max_transaction_value_hundred_thousand),
    MILLION(1000000, R.string.max_transaction_value_million);

    @StringRes
    private int textResId;

    private int intValue;

    public static MaximumTransactionValue getByPosition(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0 to 6.
        return MaximumTransactionValue.values()[position];
    }

    /**
     * Linear scan over the constants; for example, 1000 yields 3 and 5 yields -1.
     */
    public static int getPositionByInt(int value) {
        MaximumTransactionValue[] values = MaximumTransactionValue.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getIntValue() == value) {
                return i;
            }
        }
        return -1;
    }
    public static MaximumTransactionValue getByInt(int value) {
        MaximumTransactionValue[] values = MaximumTransactionValue.values();
        for (MaximumTransactionValue maximumTransactionValue : values) {
            if (maximumTransactionValue.getIntValue() == value) {
                return maximumTransactionValue;
            }
        }
        // Returns null when no constant carries the value.
        return null;
    }

    MaximumTransactionValue(int intValue, @StringRes int textResId) {
        this.intValue = intValue;
        this.textResId = textResId;
    }

    public int getTextResId() {
        return this.textResId;
    }

    public int getIntValue() {
        return intValue;
    }
}
