/*
 * Holds one LoyaltyServer in a static field shared by every test class in the JVM, with get and
 * stop synchronized on the class so they do not interleave. Also offers the two looper-pumping
 * waits the tests use: settle for a fixed time and until for a condition.
 */
package com.jalmevel.android.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalmevel.stub.server.LoyaltyServer;

import java.util.concurrent.Callable;

/**
 * The server replacement (stubs/server) on the port res/raw/config.json names, started in-process on
 * first use and kept for the whole test run; a test that stops it leaves the next get() to start it
 * again from the seed data.
 */
public final class TestServer {

    private static LoyaltyServer server;

    private TestServer() {
    }

    public static synchronized LoyaltyServer get() throws Exception {
        if (server == null) {
            server = LoyaltyServer.start(LoyaltyServer.PORT, null);
        }
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            // Clearing the field is what makes the next get start a new server.
            server = null;
        }
    }

    /** Lets the main looper and the app's background work run for that long. */
    public static void settle(long millis) throws InterruptedException {
        StartApp.settle(millis);
    }

    /** Runs the main looper, with the app's background work, until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each pump, so one that already holds returns at once
        // without running the looper; the timeout only throws after a failed check past the
        // deadline.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still not there after 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
