package com.jalmevel.android.common.http;

import com.jalmevel.android.common.exception.JalmevelException;

import java.io.IOException;
import java.net.URL;

/**
 * Generic listener for all kind of http connections
 */
public interface HttpAsyncTaskFailListener {
    /**
     * Receives the URL of the failed connection along with the exception.
     */
    void onJalmevelException(JalmevelException e, URL url);

    void onUnknownException(Throwable e);

    void onNoConnection(IOException e);

    void onNoConnection();
}
