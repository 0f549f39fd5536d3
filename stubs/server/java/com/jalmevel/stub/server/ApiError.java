/*
 * Part of the loyalty server replacement (see LoyaltyServer): an error answer as the app's
 * JalmevelException/JalmevelError/ParameterError read it. Stands in for the real server's error
 * responses; codes and keys follow /work/contract.md.
 */
package com.jalmevel.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ApiError extends Exception {

    // ErrorCode numbers shared with the app (common.exception.ErrorCode.getByCodeNumber)
    static final int UNKNOWN = 0;
    static final int INVALID_USERNAME_OR_PASSWORD = 1;
    static final int DISABLED_ACCOUNT = 2;
    static final int WRONG_PIN = 3;
    static final int NOT_FOUND = 4;
    static final int NO_ACTIVE_TERMINAL_TRANSACTION = 5;
    static final int DUPLICATE_TRANSACTION = 6;
    static final int INVALID_BIRTHDAY = 7;

    final int status;
    final int code;
    private String id;
    private final List<JSONObject> parameterErrors = new ArrayList<>();

    ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** 400 with one error per invalid form field; the app shows them on the fields. */
    static ApiError invalidParameters() {
        return new ApiError(400, UNKNOWN, "Invalid request parameters.");
    }

    ApiError parameter(int code, String parameter, String message) throws Exception {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        error.put("parameter", parameter);
        parameterErrors.add(error);
        return this;
    }

    boolean hasParameterErrors() {
        return !parameterErrors.isEmpty();
    }

    ApiError withId(String id) {
        this.id = id;
        return this;
    }

    JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("message", getMessage());
        if (id != null) {
            json.put("id", id);
        }
        if (!parameterErrors.isEmpty()) {
            JSONArray errors = new JSONArray();
            for (JSONObject error : parameterErrors) {
                errors.put(error);
            }
            json.put("errors", errors);
        }
        return json;
    }
}
