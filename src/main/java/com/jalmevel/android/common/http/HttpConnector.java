package com.jalmevel.android.common.http;

import java.net.URL;
import java.util.Map;

/**
 * Each call sends one request and returns the response text. URL parameters and headers are
 * passed as plain string maps.
 */
public interface HttpConnector {
    String get(URL url, Map<String, String> urlParameters, Map<String, String> headers) throws Exception;

    String post(URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, Map<String, String> headers) throws Exception;

    String put(URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, Map<String, String> headers) throws Exception;

    String delete(URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, Map<String, String> headers) throws Exception;

    /**
     * BaseHttpConnector's own get, post, put and delete call this overload with a null progress
     * listener. The later overloads add an access token and then a raw body string.
     */
    HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, Map<String, String> headers) throws Exception;

    HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, String accessToken, Map<String, String> headers) throws Exception;

    HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, String accessToken, Map<String, String> headers, String body) throws Exception;
}
