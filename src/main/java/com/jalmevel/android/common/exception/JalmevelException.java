/*
 * Wraps a failed HTTP response as a checked exception: the status code is stored as given, and the
 * constructor parses the body once into a JalmevelError that the getters then read. When the body
 * was empty or could not be parsed, the getters fall back to Unknown, null or INVALID_RESOURCE_ID.
 * Subclasses of BaseHttpConnection throw it for any non-success status, and BaseHttpAsyncTask
 * routes it to the fail listener's onJalmevelException.
 */
package com.jalmevel.android.common.exception;

import com.jalmevel.android.common.util.Is;

import org.json.JSONException;

public class JalmevelException extends Exception {

    private static final String LOG_TAG = JalmevelException.class.getSimpleName();

    /**
     * Returned by getParamErrorMessageResId when there is no parsed error, no parameter list, or
     * no parameter with a matching name.
     */
    public static final int INVALID_RESOURCE_ID = 0;

    private JalmevelError error;
    private int httpStatus;

    /**
     * Parses errorJson into a JalmevelError only when Is.empty does not hold for it. A JSONException
     * is just printed, so a malformed body leaves error null and every getter below falls back to
     * its default.
     */
    public JalmevelException(String errorJson, int httpStatus) {
        this.httpStatus = httpStatus;
        if (!Is.empty(errorJson)) {
            try {
                error = new JalmevelError(errorJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getHttpCode() {
        return httpStatus;
    }

    public ParameterError[] getParameterErrors() {
        return error != null ? error.getParameterErrors() : null;
    }

    public ErrorCode getJalmevelCode() {
        return error == null ? ErrorCode.Unknown : error.getErrorCode();
    }

    @Override
    public String getMessage() {
        // The constructor never passes a message to Exception, so this branch returns null.
        if (error == null) {
            return super.getMessage();
        } else {
            // Checked in order: no message and no parameter errors gives "Error: " plus the code;
            // no message but parameter errors gives the first one's message; otherwise the
            // message, with ", Error ID: " and the ID appended when an ID is present.
            if (Is.empty(error.getMessage()) && Is.empty(error.getParameterErrors())) {
                return "Error: " + error.getErrorCode();
            } else if (Is.empty(error.getMessage()) && !Is.empty(error.getParameterErrors())) {
                return error.getParameterErrors()[0].getMessage();
            } else if (Is.empty(error.getId())){
                return error.getMessage();
            } else {
                return error.getMessage() + ", Error ID: " + error.getId();
            }
        }
    }

    @Override
    public String toString() {
        return "JalmevelCustomerException{" +
                "httpStatus=" + httpStatus +
                ", error=" + error +
                '}';
    }

    /**
     * Matches by parameter name rather than by identity, so the first stored error with the same
     * name wins; its string comes from that error's code combined with its parameter type.
     */
    public int getParamErrorMessageResId(ParameterError paramError) {
        if (error == null || error.getParameterErrors() == null)
            return INVALID_RESOURCE_ID;

        for (ParameterError parameterError : error.getParameterErrors()){
            if (parameterError.getParameter().equals(paramError.getParameter())) {
                return parameterError.getErrorCode().getLocalized(parameterError.getParameterType());
            }
        }
        return INVALID_RESOURCE_ID;
    }
}
