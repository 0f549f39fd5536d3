/*
 * Emptiness checks for common value types, each treating null as empty.
 */
package com.jalmevel.android.common.util;

import android.text.Editable;
import android.widget.EditText;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;

/**
 * The functions in this class check for emptiness of the value given.
 *
 **/
public class Is {

    public static boolean empty(String s) {
        // Whitespace-only text counts as empty: "  " trims to length 0.
        return s == null || s.trim().length() <= 0;
    }

    public static boolean empty(JSONArray json) {
        return json == null || json.length() == 0;
    }

    public static boolean empty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean empty(Map m) {
        return m == null || m.size() == 0;
    }

    public static boolean empty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean empty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean empty(Number n) {
        // Any numeric zero counts as empty, so both Integer 0 and 0.0 return true; NaN is not
        // equal to 0, so it does not.
        return n == null || n.doubleValue() == 0;
    }

    public static boolean empty(EditText e) {
        // The text is read through Views.readEditText, which trims it and yields "" for a null
        // view.
        return empty(Views.readEditText(e));
    }

    public static boolean empty(Editable e) {
        return e == null || empty(e.toString());
    }

    /**
     * Returns false when called with no arguments.
     */
    public static boolean anyEmpty(String... values) {
        for (String value : values) {
            if (empty(value)) return true;
        }
        return false;
    }

    /**
     * Returns true when called with no arguments.
     */
    public static boolean allEmpty(String... values) {
        for (String value : values) {
            if (!empty(value)) return false;
        }
        return true;
    }
}
