/*
 * Maps every failure callback to the same Runnable and discards the exception and URL, for callers
 * that only need to know that a request failed.
 */
package com.jalmevel.android.common.http;

import com.jalmevel.android.common.exception.JalmevelException;

import java.io.IOException;
import java.net.URL;

public class SimpleFailListener implements HttpAsyncTaskFailListener {

    /**
     * Must be non-null, since each callback runs it without a check.
     */
    private Runnable callback;

    public SimpleFailListener(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void onJalmevelException(JalmevelException e, URL url) {
        callback.run();
    }

    @Override
    public void onUnknownException(Throwable e) {
        callback.run();
    }

    @Override
    public void onNoConnection(IOException e) {
        callback.run();
    }

    @Override
    public void onNoConnection() {
        callback.run();
    }
}
