package com.jalmevel.android.common.http;

import java.net.URL;
import java.util.Map;

/**
 * Each call sends one request and returns the response text. Header and request parameters are
 * passed as plain string maps.
 */
public interface HttpConnector {
    String get(URL url, Map<String, String> headerParameters, Map<String, String> requestParameters) throws Exception;

    String post(URL url, Map<String, String> headerParameters, Map<String, String> bodyParameters, Map<String, String> requestParameters) throws Exception;

    String put(URL url, Map<String, String> headerParameters, Map<String, String> bodyParameters, Map<String, String> requestParameters) throws Exception;

    String delete(URL url, Map<String, String> headerParameters, Map<String, String> bodyParameters, Map<String, String> requestParameters) throws Exception;

    /**
     * BaseHttpConnector's own get, post, put and delete call this overload with a null progress
     * listener. The later overloads add a raw body string and then an explicit content type.
     */
    HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> headerParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, Map<String, String> requestParameters) throws Exception;

    HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> headerParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, String body, Map<String, String> requestParameters) throws Exception;

    HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> headerParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, String body, Map<String, String> requestParameters, String contentType) throws Exception;
}
