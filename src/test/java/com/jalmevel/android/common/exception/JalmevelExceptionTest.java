/*
 * Builds JalmevelException from error bodies and HTTP status codes, as a failed request would pass
 * them in. It checks how the numeric code becomes an ErrorCode and its string resource, and how
 * the message is composed from the body's message, its id or its parameter errors. It also checks
 * the cases where a body gives nothing usable: an unknown code, a single-quoted body and text that
 * is not JSON.
 */
package com.jalmevel.android.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalmevel.android.common.R;

import org.junit.Test;

public class JalmevelExceptionTest {

    @Test
    public void errorBodyGivesItsCodeMessageAndId() {
        // The constructor takes the raw response body and the HTTP status separately, and the
        // status is kept apart from the code read from the body.
        JalmevelException e = new JalmevelException(
                "{\"code\": 3, \"message\": \"Wrong PIN\", \"id\": \"e-17\"}", 422);

        assertEquals(ErrorCode.WrongPin, e.getJalmevelCode());
        assertEquals(422, e.getHttpCode());
        // The message joins the body's message and id as "<message>, Error ID: <id>".
        assertEquals("Wrong PIN, Error ID: e-17", e.getMessage());
        // A body without an "errors" array leaves getParameterErrors null rather than empty.
        assertNull(e.getParameterErrors());
        assertEquals(R.string.err_missing_or_wrong_pin, e.getJalmevelCode().getLocalized());
    }

    @Test
    public void parameterErrorsWithoutMessage() {
        // The top-level code is 0 and there is no top-level message, so everything useful comes
        // from the "errors" entries.
        JalmevelException e = new JalmevelException("{\"code\": 0, \"errors\": ["
                + "{\"code\": 7, \"message\": \"Too young\", \"parameter\": \"birthDay\"},"
                + "{\"code\": 0, \"message\": \"Bad e-mail\", \"parameter\": \"email\"}]}", 400);

        // With no top-level message, the first parameter error's message ("Too young") becomes the
        // exception's message.
        assertEquals("Too young", e.getMessage());
        ParameterError[] errors = e.getParameterErrors();
        // Code 7 inside a parameter error maps to InvalidBirthday, whose own resource is then
        // returned for that parameter.
        assertEquals(ErrorCode.InvalidBirthday, errors[0].getErrorCode());
        assertEquals(R.string.err_invalid_birthdate, e.getParamErrorMessageResId(errors[0]));
        // a code without a message of its own falls back to the parameter's message
        assertEquals(R.string.err_invalid_email, e.getParamErrorMessageResId(errors[1]));
    }

    @Test
    public void fallbacks() {
        // neither message nor parameter errors: the code's name
        assertEquals("Error: NotFound", new JalmevelException("{\"code\": 4}", 409).getMessage());
        // an unknown number, the app's own 404 body and a body that is not JSON give Unknown
        assertEquals(ErrorCode.Unknown, new JalmevelException("{\"code\": 99}", 400).getJalmevelCode());
        // The body uses single quotes. It is still read far enough to give code 0 and its message,
        // and code 0 maps to Unknown.
        JalmevelException notFound = new JalmevelException("{'code':0,'message':'(404) Url not found.'}", 404);
        assertEquals(ErrorCode.Unknown, notFound.getJalmevelCode());
        assertEquals("(404) Url not found.", notFound.getMessage());
        // Unknown has no string resource of its own, so getLocalized returns 0.
        assertEquals(0, notFound.getJalmevelCode().getLocalized());
        // A body that is not JSON does not make the constructor throw. It only leaves the code as
        // Unknown.
        assertEquals(ErrorCode.Unknown, new JalmevelException("<html>", 500).getJalmevelCode());
    }
}
