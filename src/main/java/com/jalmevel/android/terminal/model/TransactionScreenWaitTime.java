/*
 * Enum of wait-time choices for the transaction screen, each pairing an integer with a display
 * string resource. Constants are found by position in declaration order or by integer value, in
 * the same way as the transaction-cap enum.
 */
package com.jalmevel.android.terminal.model;

import android.support.annotation.StringRes;

import com.jalmevel.android.terminal.R;

public enum TransactionScreenWaitTime {
    /**
     * Positions follow declaration order, so UNLIMITED (-1) is 0 and MILLION (10) is 6; getByInt
     * and getPositionByInt match the integer, not the constant name.
     */
    UNLIMITED(-1, R.string.unlimited),
    TEN(1, R.string.transaction_screen_wait_time_one),
    HUNDRED(2, R.string.transaction_screen_wait_time_two),
    THOUSAND(3, R.string.transaction_screen_wait_time_three),
    TEN_THOUSAND(4, R.string.transaction_screen_wait_time_four),
    HUNDRED_THOUSAND(5, R.string.transaction_screen_wait_time_five),
    MILLION(10, R.string.transaction_screen_wait_time_ten);

    @StringRes
    private int textResId;

    private int intValue;

    public static TransactionScreenWaitTime getByPosition(int position) {
        // A position outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        return TransactionScreenWaitTime.values()[position];
    }

    /**
     * For example, 3 yields position 3 (THOUSAND), and 7 yields -1 because no constant holds it.
     */
    public static int getPositionByInt(int value) {
        TransactionScreenWaitTime[] values = TransactionScreenWaitTime.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getIntValue() == value) {
                return i;
            }
        }
        return -1;
    }
    public static TransactionScreenWaitTime getByInt(int value) {
        TransactionScreenWaitTime[] values = TransactionScreenWaitTime.values();
        for (TransactionScreenWaitTime waitTime : values) {
            if (waitTime.getIntValue() == value) {
                return waitTime;
            }
        }
        // Returns null when no constant matches.
        return null;
    }

    TransactionScreenWaitTime(int intValue, @StringRes int textResId) {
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
