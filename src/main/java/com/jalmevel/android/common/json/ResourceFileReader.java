package com.jalmevel.android.common.json;

/**
 * Reads values from a file bundled with the app as a resource.
 */
public interface ResourceFileReader {
}
