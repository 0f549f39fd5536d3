/*
 * Validates user input, here only e-mail text, against the platform's e-mail pattern.
 */
package com.jalmevel.android.common.util;

import android.util.Patterns;

/**
 * Checks of values typed by the user.
 */
public class Validator {

    /**
     * True for a syntactically valid e-mail address such as "name@example.com". Null, empty and
     * whitespace-only text is not valid.
     */
    public static boolean isValidEmail(String email) {
        // The empty check runs first, so null text never reaches the matcher.
        return !Is.empty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
