package com.jalmevel.android.common.http;

import java.net.URL;
import java.util.Map;

/**
 * Builds a new BaseHttpConnection for each request with this connector's timeouts and encoding.
 * get, post, put and delete return the result of connect() directly, so the caller waits for it.
 */
public class BaseHttpConnector implements HttpConnector {
    private static final String LOG_TAG = BaseHttpConnector.class.getSimpleName();
    private int timeoutMillisecondsEstablishConnection;
    private int timeoutMillisecondsWaitForResponse;
    private String encoding;

    /**
     * The response timeout comes first and the connect timeout second. Both are ints, so swapping
     * them compiles silently.
     */
    public BaseHttpConnector(int timeoutMillisecondsWaitForResponse, int timeoutMillisecondsEstablishConnection, String encoding) {
        this.timeoutMillisecondsEstablishConnection = timeoutMillisecondsEstablishConnection;
        this.timeoutMillisecondsWaitForResponse = timeoutMillisecondsWaitForResponse;
        this.encoding = encoding;
    }

    @Override
    public String get(URL url, Map<String, String> headerParameters, Map<String, String> requestParamaters) throws Exception {
        // GET sends no body parameters and no progress listener.
        HttpConnection connection = generateHttpConnection(HttpMethod.GET, url, headerParameters, null, null, requestParamaters);

        return connection.connect();
    }

    @Override
    public String post(URL url, Map<String, String> headerParameters, Map<String, String> bodyParamaters, Map<String, String> requestParamaters) throws Exception {
        HttpConnection connection = generateHttpConnection(HttpMethod.POST, url, headerParameters, bodyParamaters, null, requestParamaters);

        return connection.connect();
    }

    @Override
    public String put(URL url, Map<String, String> headerParameters, Map<String, String> bodyParamaters, Map<String, String> requestParamaters) throws Exception {
        HttpConnection connection = generateHttpConnection(HttpMethod.PUT, url, headerParameters, bodyParamaters, null, requestParamaters);

        return connection.connect();
    }

    /**
     * Deprecated, but it still passes body parameters just as post and put do.
     */
    @Deprecated
    @Override
    public String delete(URL url, Map<String, String> headerParameters, Map<String, String> bodyParamaters, Map<String, String> requestParamaters) throws Exception {
        HttpConnection connection = generateHttpConnection(HttpMethod.DELETE, url, headerParameters, bodyParamaters, null, requestParamaters);

        return connection.connect();
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> headerParameters, Map<String, String> bodyParamaters, HttpRequestProgressListener progressListener, Map<String, String> requestParamaters) throws Exception {
        // The arguments are passed in BaseHttpConnection's order, response timeout before connect
        // timeout. The three overloads differ only in adding a raw body and then a content type.
        return new BaseHttpConnection(
                timeoutMillisecondsWaitForResponse,
                timeoutMillisecondsEstablishConnection,
                encoding,
                method,
                url,
                headerParameters,
                bodyParamaters,
                progressListener,
                requestParamaters);
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> headerParameters, Map<String, String> bodyParamaters, HttpRequestProgressListener progressListener, String body, Map<String, String> requestParamaters) throws Exception {
        return new BaseHttpConnection(
                timeoutMillisecondsWaitForResponse,
                timeoutMillisecondsEstablishConnection,
                encoding,
                method,
                url,
                headerParameters,
                bodyParamaters,
                progressListener,
                body,
                requestParamaters);
    }

    @Override
    public HttpConnection generateHttpConnection(HttpMethod method, URL url, Map<String, String> headerParameters, Map<String, String> bodyParamaters, HttpRequestProgressListener progressListener, String body, Map<String, String> requestParamaters, String contentType) throws Exception {
        return new BaseHttpConnection(
                timeoutMillisecondsWaitForResponse,
                timeoutMillisecondsEstablishConnection,
                encoding,
                method,
                url,
                headerParameters,
                bodyParamaters,
                progressListener,
                body,
                requestParamaters,
                contentType);
    }
}
