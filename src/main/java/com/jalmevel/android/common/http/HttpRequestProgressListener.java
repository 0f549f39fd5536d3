/*
 * Callback for request progress, reported as a double percentage value.
 */
package com.jalmevel.android.common.http;

public interface HttpRequestProgressListener {
        void onProgressCalculated(double percents);
}
