/*
 * Card states, each tied to the string used to match it; toString returns that string, not the
 * constant name.
 */
package com.jalmevel.android.terminal.model.dto;

public enum CardValidationStatus {
    REGISTERED("USED"),
    VALID_FOR_REGISTRATION("FREE"),
    INVALID("INVALID"),
    DISABLED("DISABLED");

    private String name;

    CardValidationStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * For example, "FREE" gives VALID_FOR_REGISTRATION; unknown text or null gives null.
     */
    public static CardValidationStatus getByString(String status) {
        for (final CardValidationStatus cardValidationStatus : CardValidationStatus.values()) {
            if (cardValidationStatus.toString().equals(status)) {
                return cardValidationStatus;
            }
        }
        return null;
    }
}
