/*
 * Turns simple verb calls into HTTP requests and runs them synchronously. Each request is a
 * BaseHttpConnection built from the connector's fixed timeouts and encoding plus the per-call
 * method, URL, parameters and headers. The get, post, put and delete methods each go through the
 * six-argument generateHttpConnection with no progress listener and return whatever connect
 * returns, so they block the calling thread until a response arrives or an exception propagates.
 * The generateHttpConnection overloads are public too, so callers can obtain an unstarted
 * HttpConnection to run later, for example inside one of the async task classes, with a progress
 * listener, access token or raw body.
 */
package com.jalmevel.android.common.http;

import java.net.URL;
import java.util.Map;

public class BaseHttpConnector implements HttpConnector {
    private static final String LOG_TAG = BaseHttpConnector.class.getSimpleName();
    /**
     * Set once in the constructor and copied into every connection this connector builds; the
     * values are in milliseconds.
     */
    private int timeoutMillisecondsEstablishConnection;
    private int timeoutMillisecondsWaitForResponse;
    private String encoding;

    /**
     * Takes the response timeout before the connect timeout, the reverse of the field order, so
     * swapping the arguments silently swaps the two limits; HttpConnectorFactoryImpl passes 15000
     * for both.
     */
    public BaseHttpConnector(int timeoutMillisecondsWaitForResponse, int timeoutMillisecondsEstablishConnection, String encoding) {
        this.timeoutMillisecondsEstablishConnection = timeoutMillisecondsEstablishConnection;
        this.timeoutMillisecondsWaitForResponse = timeoutMillisecondsWaitForResponse;
        this.encoding = encoding;
    }

    @Override
    public String get(URL url, Map<String, String> urlParameters, Map<String, String> headers) throws Exception {
        // GET passes null for body parameters and no progress listener; any exception from
        // building or connecting reaches the caller unchanged.
        HttpConnection connection = generateHttpConnection(HttpMethod.GET, url, urlParameters, null, null, headers);

        return connection.connect();
    }

    @Override
    public String post(URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, Map<String, String> headers) throws Exception {
        HttpConnection connection = generateHttpConnection(HttpMethod.POST, url, urlParameters, bodyParameters, null, headers);

        return connection.connect();
    }

    @Override
    public String put(URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, Map<String, String> headers) throws Exception {
        HttpConnection connection = generateHttpConnection(HttpMethod.PUT, url, urlParameters, bodyParameters, null, headers);

        return connection.connect();
    }

    @Deprecated
    @Override
    public String delete(URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, Map<String, String> headers) throws Exception {
        // Built exactly like put, with body parameters; only the method constant differs.
        HttpConnection connection = generateHttpConnection(HttpMethod.DELETE, url, urlParameters, bodyParameters, null, headers);

        return connection.connect();
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, Map<String, String> headers) throws Exception {
        // The arguments are passed in BaseHttpConnection's order, response timeout before connect
        // timeout. The three overloads differ only in adding an access token and then a raw body.
        return new BaseHttpConnection(
                timeoutMillisecondsWaitForResponse,
                timeoutMillisecondsEstablishConnection,
                encoding,
                method,
                url,
                urlParameters,
                bodyParameters,
                progressListener,
                headers);
    }

    /**
     * Carries an access token into the connection; how the token is sent is decided inside
     * BaseHttpConnection.
     */
    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, String accessToken, Map<String, String> headers) throws Exception {
        return new BaseHttpConnection(
                timeoutMillisecondsWaitForResponse,
                timeoutMillisecondsEstablishConnection,
                encoding,
                method,
                url,
                urlParameters,
                bodyParameters,
                progressListener,
                accessToken,
                headers);
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> urlParameters, Map<String, String> bodyParameters, HttpRequestProgressListener progressListener, String accessToken, Map<String, String> headers, String body) throws Exception {
        return new BaseHttpConnection(
                timeoutMillisecondsWaitForResponse,
                timeoutMillisecondsEstablishConnection,
                encoding,
                method,
                url,
                urlParameters,
                bodyParameters,
                progressListener,
                accessToken,
                headers,
                body);
    }
}
