/*
 * Lists the kinds of program an event can belong to and resolves them from the string keys used in
 * JSON.
 */
package com.jalmevel.android.common.model;

public enum ProgramType {
    BONUS_PROGRAM("BONUS_PROGRAM"),
    CAMPAIGN("CAMPAIGN");

    private String stringRepresentation;

    ProgramType(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    @Override
    public String toString() {
        return stringRepresentation;
    }

    /**
     * Returns the constant whose key equals jsonKey, or null when nothing matches, including when
     * jsonKey itself is null.
     */
    public static ProgramType getByJsonKey(String jsonKey) {
        for (ProgramType type : values()) {
            if (type.toString().equals(jsonKey))
                return type;
        }
        return null;
    }

}
