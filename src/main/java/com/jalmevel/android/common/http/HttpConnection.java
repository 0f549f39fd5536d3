package com.jalmevel.android.common.http;

import java.net.URL;

public interface HttpConnection {
    String connect() throws Exception;

    byte[] connectBinary() throws Exception;

    /**
     * Passed to fail listeners along with JalmevelException failures.
     */
    URL getUrl();
}
