/*
 * Parses the server's error body into a code, message, id and parameter errors, all in the
 * constructor. Each element of the errors array is handed to ParameterError's JSONObject
 * constructor. The fields are private with getters only, so the object does not change after it is
 * parsed.
 */
package com.jalmevel.android.common.exception;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The error body sent by the server, e.g.
 * {"code": 3, "message": "Wrong PIN", "id": "e-17", "errors": [{"code": 0, "message": "...",
 * "parameter": "email"}]}. Only code and message are always present.
 */
public class JalmevelError {

    private static final String JSON_KEY_CODE = "code";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_PARAMETER_ERRORS = "errors";

    private ErrorCode errorCode;
    private String message;
    private String id;
    private ParameterError[] parameterErrors;

    /**
     * Throws when the text is not a JSON object. A missing code is looked up as 0 (Unknown);
     * missing message and id stay null, and missing parameter errors leave the array null.
     */
    public JalmevelError(String json) throws JSONException {
        JSONObject errorObject = new JSONObject(json);
        // optInt gives 0 when the code is absent or not numeric, and getByCodeNumber turns 0, or
        // any unknown number such as 42, into Unknown.
        errorCode = ErrorCode.getByCodeNumber(errorObject.optInt(JSON_KEY_CODE, 0));
        // isNull is true for an absent key and for JSON null, so getString runs only when a value
        // is present; a non-string value comes back as its text.
        message = errorObject.isNull(JSON_KEY_MESSAGE) ? null : errorObject.getString(JSON_KEY_MESSAGE);
        id = errorObject.isNull(JSON_KEY_ID) ? null : errorObject.getString(JSON_KEY_ID);
        // optJSONArray gives null when errors is absent or not an array, leaving parameterErrors
        // null; an empty array gives a zero-length array.
        JSONArray parameterErrorsArray = errorObject.optJSONArray(JSON_KEY_PARAMETER_ERRORS);
        if (parameterErrorsArray != null) {
            parameterErrors = new ParameterError[parameterErrorsArray.length()];
            for (int i = 0; i < parameterErrorsArray.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, and that
                // fails the whole constructor.
                parameterErrors[i] = new ParameterError(parameterErrorsArray.getJSONObject(i));
            }
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    /**
     * Null when the body has no parameter errors.
     */
    public ParameterError[] getParameterErrors() {
        return parameterErrors;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when parameterErrors is null, so toString never throws on
        // a body without errors.
        return "JalmevelError{" +
                "errorCode=" + errorCode +
                ", message='" + message + '\'' +
                ", id='" + id + '\'' +
                ", parameterErrors=" + Arrays.toString(parameterErrors) +
                '}';
    }
}
