/*
 * Checks that GenericFailListener, given a JalmevelException with status 503, runs the callback
 * passed to its constructor exactly once.
 */
package com.jalmevel.android.terminal.http;

import static org.junit.Assert.assertEquals;

import com.jalmevel.android.common.exception.JalmevelException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** The shared handling of failed requests. */
@RunWith(RobolectricTestRunner.class)
public class GenericFailListenerTest {

    @Test
    public void serviceUnavailableRunsTheCallbackOnce() throws Exception {
        // A one-element array lets the lambda count runs, since it can only capture effectively
        // final locals.
        int[] runs = new int[1];
        new GenericFailListener("test", () -> runs[0]++)
                .onJalmevelException(new JalmevelException("{\"code\": 0}", 503), new URL("http://127.0.0.1:8085/"));
        assertEquals(1, runs[0]);
    }
}
