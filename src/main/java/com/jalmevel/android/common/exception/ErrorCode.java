/*
 * Maps the server's numeric codes to constants, each paired with a string resource to show. Lookup
 * scans the constants in order and falls back to Unknown. The lookup by parameter uses the code's
 * own message first and falls back to a message chosen by ParameterType.
 */
package com.jalmevel.android.common.exception;

import android.support.annotation.StringRes;

import com.jalmevel.android.common.R;

/**
 * Error codes sent by the server in the "code" field of an error body, with the message shown
 * for each.
 */
public enum ErrorCode {
    /**
     * Resource 0 marks that the code has no message of its own, which is what makes
     * getLocalized(ParameterType) fall through to a parameter message.
     */
    Unknown(0, 0),
    InvalidUsernameOrPassword(1, R.string.err_invalid_employee_credentials),
    DisabledAccount(2, R.string.err_disabled_account),
    WrongPin(3, R.string.err_missing_or_wrong_pin),
    NotFound(4, R.string.err_not_found),
    NoActiveTerminalTransaction(5, R.string.err_no_active_transaction),
    DuplicateTransaction(6, R.string.err_duplicate_transaction),
    InvalidBirthday(7, R.string.err_invalid_birthdate);

    /**
     * Lookup returns the first constant whose number matches, so each number must belong to only
     * one constant.
     */
    private int codeNumber;
    private int messageResId;

    ErrorCode(int codeNumber, @StringRes int messageResId) {
        this.codeNumber = codeNumber;
        this.messageResId = messageResId;
    }

    /**
     * Never returns null: numbers without a constant give Unknown.
     */
    public static ErrorCode getByCodeNumber(int codeNumber) {
        // values() returns a new array on each call, and the lookup is a linear scan over the
        // eight constants.
        for (ErrorCode errorCode : values()) {
            if (errorCode.codeNumber == codeNumber) {
                return errorCode;
            }
        }
        return Unknown;
    }

    /**
     * The message for this code, or 0 when the code has none (Unknown).
     */
    @StringRes
    public int getLocalized() {
        return messageResId;
    }

    /**
     * The message for this code reported on the given parameter. A code without its own message
     * gives the message of the parameter, and 0 when the parameter is UNKNOWN too.
     */
    @StringRes
    public int getLocalized(ParameterError.ParameterType parameterType) {
        // For example, WrongPin reported on EMAIL gives err_missing_or_wrong_pin, while Unknown on
        // EMAIL gives err_invalid_email.
        if (messageResId != 0) {
            return messageResId;
        }
        switch (parameterType) {
            case NAME:
                return R.string.err_required_name;
            case EMAIL:
                return R.string.err_invalid_email;
            case PASSWORD:
                return R.string.err_password_length;
            case VPASSWORD:
                return R.string.err_password_not_match;
            case BIRTHDAY:
                return R.string.err_required_birthdate;
            case PHONE:
                return R.string.err_required_phone;
            case GENDER:
                return R.string.err_required_gender;
            default:
                // 0 is not a valid resource id, so callers must not resolve it as a string.
                return 0;
        }
    }
}
