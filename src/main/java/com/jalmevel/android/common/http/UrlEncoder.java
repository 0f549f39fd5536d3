/*
 * Builds a URL from a base URL and a resource path. Each path segment is encoded as UTF-8, and the
 * segments are rejoined with slashes.
 */
package com.jalmevel.android.common.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Builds resource URLs on a base URL.
 */
public class UrlEncoder {

    private static final String CHARSET = "UTF-8";

    /**
     * Appends the resource path to the base URL, percent-encoding each path segment and keeping
     * the slashes. Like the API paths, the resource path is relative to a base ending in "/". For example, base "http://h/media/" and path "a b/c.png" give
     * "http://h/media/a%20b/c.png".
     */
    public static URL encode(URL baseUrl, String resourcePath) throws MalformedURLException {
        StringBuilder encodedPath = new StringBuilder();
        // Limit -1 keeps trailing empty segments, so "a/" splits into "a" and "" and the trailing
        // slash survives; empty middle segments from "//" are kept as well.
        String[] segments = resourcePath.split("/", -1);
        try {
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    encodedPath.append('/');
                }
                // URLEncoder encodes for forms, where a space is "+"; in a path it is "%20".
                encodedPath.append(URLEncoder.encode(segments[i], CHARSET).replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this only rewraps the checked
            // exception into the method's declared exception.
            throw new MalformedURLException(e.getMessage());
        }
        // URLEncoder encodes "?" and "#", so the appended path cannot start a query or fragment;
        // the only unencoded characters added are the slashes.
        return new URL(baseUrl.toExternalForm() + encodedPath);
    }
}
