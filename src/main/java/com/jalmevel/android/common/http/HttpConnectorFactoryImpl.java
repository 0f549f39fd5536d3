/*
 * Builds server connectors with UTF-8 encoding and a 15-second limit both for connecting and for
 * awaiting the response.
 */
package com.jalmevel.android.common.http;

public class HttpConnectorFactoryImpl implements HttpConnectorFactory {
    private static final String ENCODING = "UTF-8";

    /**
     * Both timeouts are 15000 ms, which is 15 seconds. ImageDownloadAsyncTask uses them too.
     */
    public static final int TIMEOUT_MILLISECONDS_WAIT_FOR_RESPONSE = 15000;
    public static final int TIMEOUT_MILLISECONDS_ESTABLISH_CONNECTION = 15000;

    @Override
    public HttpConnector getJalmevelServerConnector() {
        // Creates a new connector on each call, so no instance is shared between callers.
        return new BaseHttpConnector(TIMEOUT_MILLISECONDS_WAIT_FOR_RESPONSE, TIMEOUT_MILLISECONDS_ESTABLISH_CONNECTION, ENCODING);
    }
}
