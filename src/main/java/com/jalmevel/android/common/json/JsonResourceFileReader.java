/*
 * Reads the whole raw resource into memory as UTF-8 text and parses it into one JSONObject. Typed
 * getters then read that object; absent or mistyped keys give a default, null or an exception, as
 * each getter notes. The static getString works on any JSONObject, not only this one.
 */
package com.jalmevel.android.common.json;

import android.content.Context;
import android.support.annotation.RawRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a raw resource holding one JSON object. The resource is read and parsed once, in the
 * constructor.
 */
public class JsonResourceFileReader implements ResourceFileReader {

    private JSONObject json;

    /**
     * Throws when the resource does not exist or is not a JSON object.
     */
    public JsonResourceFileReader(Context context, @RawRes int rawResourceId) throws Exception {
        StringBuilder text = new StringBuilder();
        // openRawResource throws Resources.NotFoundException for an id with no resource.
        InputStream in = context.getResources().openRawResource(rawResourceId);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back to keep tokens on
                // adjacent lines from running together.
                text.append(line).append('\n');
            }
        } finally {
            // The finally block closes the stream even when reading fails; closing the stream is
            // enough, because the readers on top hold no other resource.
            in.close();
        }
        // Throws JSONException when the text is not a JSON object, for example when the top level
        // is an array.
        json = new JSONObject(text.toString());
    }

    /**
     * Null when the key is absent or null.
     */
    public String getString(String key) {
        return getString(json, key);
    }

    /**
     * defaultValue when the key is absent or not a number.
     */
    public long getLong(String key, long defaultValue) {
        // optLong also converts numeric strings, so "42" gives 42.
        return json.optLong(key, defaultValue);
    }

    /**
     * False when the key is absent or not a boolean.
     */
    public boolean getBoolean(String key) {
        // optBoolean also accepts the strings "true" and "false", ignoring case.
        return json.optBoolean(key);
    }

    /**
     * Throws when the key is absent or not an array.
     */
    public JSONArray getJSONArray(String key) throws JSONException {
        return json.getJSONArray(key);
    }

    /**
     * Null when the key is absent or null; other values as text.
     */
    public static String getString(JSONObject jsonObject, String key) {
        // isNull is checked first because optString would give "" for an absent key and "null" for
        // a JSON null. Other values come back as text, so 5 gives "5".
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }
}
