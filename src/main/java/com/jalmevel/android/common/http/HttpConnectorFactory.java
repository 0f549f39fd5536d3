/*
 * Supplies the connector configured for requests to the Jalmevel server.
 */
package com.jalmevel.android.common.http;

public interface HttpConnectorFactory {
    HttpConnector getJalmevelServerConnector();
}
