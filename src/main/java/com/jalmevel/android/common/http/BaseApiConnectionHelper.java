/*
 * Builds the HttpConnection for each base API call, combining URLs derived from
 * BaseSettingsStorage with a server connector taken from the factory once at construction. URLs
 * are read from storage on every call, so a change of the current server applies to the next
 * connection built.
 */
package com.jalmevel.android.common.http;

import com.jalmevel.android.common.settings.BaseSettingsStorage;

import java.net.MalformedURLException;
import java.net.URL;

public class BaseApiConnectionHelper {

    /**
     * Marks a sign-out without a business; protected so the communicator in the same package can
     * pass it.
     */
    protected static final long INVALID_BUSINESS_ID = -1;

    protected HttpConnector connector;
    private BaseSettingsStorage settingsStorage;

    public BaseApiConnectionHelper(HttpConnectorFactory connectorFactory, BaseSettingsStorage settingsStorage) throws MalformedURLException {
        this.settingsStorage = settingsStorage;
        connector = connectorFactory.getJalmevelServerConnector();
    }

    /**
     * Joins the base URL and the version path by plain string concatenation, so storage must
     * supply the separating slashes; the path must end in one for the endpoint suffixes below to
     * append cleanly.
     */
    protected URL getApiUrl() throws MalformedURLException {
        URL baseServerUrl = settingsStorage.getCurrentBaseServerUrl();
        String apiVersionContextPath = settingsStorage.getApiVersionContextPath();
        return new URL(baseServerUrl.toExternalForm() + apiVersionContextPath);
    }

    public HttpConnection getFetchOptionalServersConnection(HttpRequestProgressListener listener) throws Exception {
        return connector.generateHttpConnection(HttpMethod.GET, getOptionalServersUrl(), null, null, listener, null);
    }

    public HttpConnection getFetchJalmevelSettingsConnection(HttpRequestProgressListener listener) throws Exception {
        return connector.generateHttpConnection(HttpMethod.GET, getJalmevelSettingsUrl(), null, null, listener, null);
    }

    public HttpConnection getFetchCustomerDateFormatConnection(HttpRequestProgressListener listener) throws Exception {
        return connector.generateHttpConnection(HttpMethod.GET, getFetchCustomerDateFormatUrl(), null, null, listener, null);
    }

    public HttpConnection getSignOutConnection(HttpRequestProgressListener listener, String accessToken) throws Exception {
        // Sign-out is the only POST among these requests, and the only one that passes an access
        // token to the connector.
        return connector.generateHttpConnection(HttpMethod.POST, getSignOutUrl(), null, null, listener, accessToken, null);
    }

    /**
     * The registry address is stored as a full URL and does not go through getApiUrl.
     */
    private URL getOptionalServersUrl() throws MalformedURLException {
        return new URL(settingsStorage.getRegistryServersUrl());
    }

    private URL getJalmevelSettingsUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/settings");
    }

    private URL getFetchCustomerDateFormatUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/settings/customer-dateformat");
    }

    private URL getSignOutUrl() throws MalformedURLException {
        return new URL(getApiUrl() + "public/logout");
    }

}
