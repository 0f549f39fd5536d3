/*
 * The four request methods; each constant's name() is the standard method name.
 */
package com.jalmevel.android.common.http;

/**
 * HTTP request methods. The constant names are the method names handed to the connection.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
