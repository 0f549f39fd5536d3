/*
 * Maps gender strings to enum values, with UNSPECIFIED as the catch-all.
 */
package com.jalmevel.android.common.model;

import com.jalmevel.android.common.util.Is;

public enum Gender {
    MALE("male"),
    FEMALE("female"),
    UNSPECIFIED("");

    private String stringRepresentation;

    /**
     * Matches the exact, case-sensitive string form; null, empty or unknown input yields
     * UNSPECIFIED, so "Male" is not matched.
     */
    public static Gender getByString(String string) {
        Gender gender = Gender.UNSPECIFIED;
        if (!Is.empty(string)) {
            for (Gender value : values()) {
                if (value.toString().equals(string)) {
                    gender = value;
                    break;
                }
            }
        }
        return gender;
    }

    Gender(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    @Override
    public String toString() {
        return this.stringRepresentation;
    }
}
