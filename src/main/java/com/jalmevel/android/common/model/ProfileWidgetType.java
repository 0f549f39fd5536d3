/*
 * Names the profile form fields, each tied to a lowercase parameter string.
 */
package com.jalmevel.android.common.model;

public enum  ProfileWidgetType {
    EMAIL("email"),
    NAME("name"),
    COUNTRY("country"),
    CITY("city"),
    ADDRESS("address"),
    GENDER("gender"),
    PHONE("phone"),
    BIRTHDATE("birthdate"),
    PASSWORD("password"),
    RE_PASSWORD("re-password");

    private String parameter;

    /**
     * Exact, case-sensitive match on the parameter string; null or unknown input returns null
     * rather than a default.
     */
    public static ProfileWidgetType getByString(String parameterString) {
        for (ProfileWidgetType type : ProfileWidgetType.values()) {
            if (type.parameter.equals(parameterString)) {
                return type;
            }
        }
        return null;
    }

    ProfileWidgetType(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        return parameter;
    }

}
