/*
 * Holds one per-field validation error read from a JSON object: its message, the parameter name
 * and the error code. It also maps the name to a ParameterType, which JalmevelException uses with
 * the code to pick a localized message.
 */
package com.jalmevel.android.common.exception;

import org.json.JSONObject;

public class ParameterError {

    private static final String JSON_KEY_CODE = "code";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_PARAMETER = "parameter";

    private String message;
    private String parameterName;
    private ErrorCode errorCode;

    /**
     * org.json's optString yields an empty string for a missing key, and a missing code reads as 0
     * before ErrorCode.getByCodeNumber maps it.
     */
    public ParameterError(JSONObject parameterErrorObject) {
        this.message = parameterErrorObject.optString(JSON_KEY_MESSAGE);
        this.parameterName = parameterErrorObject.optString(JSON_KEY_PARAMETER);
        this.errorCode = ErrorCode.getByCodeNumber(parameterErrorObject.optInt(JSON_KEY_CODE, 0));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getParameter() {
        return parameterName;
    }

    /**
     * Unmatched names fall back to UNKNOWN, so callers never get null; a missing parameter key
     * gives an empty name, which matches UNKNOWN's empty name directly.
     */
    public ParameterType getParameterType(){
        ParameterType parameterType = parameterName != null ? ParameterType.getByName(parameterName) : null;
        return parameterType == null ? ParameterType.UNKNOWN : parameterType;
    }

    public enum ParameterType {
        UNKNOWN(""),
        NAME("name"),
        EMAIL("email"),
        PASSWORD("password"),
        VPASSWORD("vpassword"),
        BIRTHDAY("birthDay"),
        PHONE("phone"),
        GENDER("gender");

        ParameterType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        private String name;

        /**
         * Exact, case-sensitive comparison against each constant's name, e.g. "birthDay" finds
         * BIRTHDAY but "birthday" returns null.
         */
        public static ParameterType getByName(String shortName) {
            for (ParameterType type : values()){
                if (type.getName().equals(shortName)) {
                    return type;
                }
            }
            return null;
        }

    }

}
