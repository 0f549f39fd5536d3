/*
 * Drives ConnectivityUtil's status tracking through Robolectric's connectivity shadow. The first
 * registered listener starts a status task, which runs at once on the calling thread and posts its
 * result to the main looper. Idling that looper delivers the status to the listeners and lets the
 * later polls run. ConnectivityUtil keeps its listeners and the last status in static state shared
 * by every test. The tests therefore count listeners relative to a starting value, unregister what
 * they add, and reset the status fields by reflection where a test needs a fresh start. A separate
 * test checks hasDataConnection, which shows a toast and opens the system settings when asked to.
 */
package com.jalmevel.android.common.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.jalmevel.android.common.R;
import com.jalmevel.android.common.util.ConnectivityUtil.ConnectionStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * No test here lets the status task reach its probe URL: the task asks it only while a data
 * network is up, and every task runs with the networks down.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityUtilTest {

    private Application context;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Holds the shadow of the system ConnectivityManager, through which each test sets which
        // networks exist and which one is active.
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // the status task runs at once on the calling thread; its result waits on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Puts back the default AsyncTask executor so the synchronous one does not leak into other
        // tests.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Builds a NetworkInfo whose detailed state, isConnected flag and state all agree with the
     * connected flag.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Keeps every change in arrival order as a pair of (new status, previous status).
     */
    private static class RecordingListener implements ConnectivityListener {
        final List<ConnectionStatus[]> changes = new ArrayList<>();

        @Override
        public void onConnectionChanged(ConnectionStatus onlineStatus, ConnectionStatus wasOnlineStatus) {
            changes.add(new ConnectionStatus[] {onlineStatus, wasOnlineStatus});
        }
    }

    @Test
    public void registeredListenersHearTheStatusOnceItIsKnownAndOnlyWhenItChanges() throws Exception {
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        // a data network is up but no listener has started the status task yet
        assertThrows(Exception.class, () -> ConnectivityUtil.isOnline(context));

        // All networks go down and none is active before any listener registers, so the status
        // task finds no data network.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        connectivity.setActiveNetworkInfo(null);
        RecordingListener listener = new RecordingListener();
        RecordingListener leaving = new RecordingListener();
        // The listener list is static and other tests may have left entries in it, so the count is
        // taken relative to this value.
        int before = ConnectivityUtil.getNumberOfListeners();
        ConnectivityUtil.registerListener(context, listener);
        ConnectivityUtil.registerListener(context, leaving);
        // A listener removed before the status arrives must never be called.
        ConnectivityUtil.unregisterListener(leaving);
        assertEquals(before + 1, ConnectivityUtil.getNumberOfListeners());

        // The status task has already run on the calling thread. Idling delivers the result it
        // posted to the main looper.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, listener.changes.size());
        assertEquals(ConnectionStatus.INTERNET_OFFLINE, listener.changes.get(0)[0]);
        // The first notification has no previous status, so the second value is null.
        assertEquals(null, listener.changes.get(0)[1]);
        // The offline status prints as "offline".
        assertEquals("offline", listener.changes.get(0)[0].toString());
        assertTrue(leaving.changes.isEmpty());
        // Once a status is known, isOnline answers instead of throwing as it did before any
        // listener registered.
        assertFalse(ConnectivityUtil.isOnline(context));

        // the next polls find the same status and stay silent
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The polls in those 11 seconds found the same status, so the count stays at 1.
        assertEquals(1, listener.changes.size());
        // Removed here so the static list does not carry this listener into later tests.
        ConnectivityUtil.unregisterListener(listener);
    }

    @Test
    public void aNetworkThatIsNotActiveSendsTheUserToTheSettings() {
        // The Wi-Fi entry is connected but the active network is not, and hasDataConnection goes
        // by the active one.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));

        // With false, the method only answers and shows no toast.
        assertFalse(ConnectivityUtil.hasDataConnection(context, false));
        assertEquals(null, ShadowToast.getLatestToast());

        // With true, it also shows the no-connectivity toast and starts the system settings
        // screen.
        assertFalse(ConnectivityUtil.hasDataConnection(context, true));
        assertEquals(context.getString(R.string.err_no_connectivity_to_server), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void listenersMayUnregisterThemselvesWhenTheyHearTheStatus() throws Exception {
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        connectivity.setActiveNetworkInfo(null);
        List<ConnectivityListener> heard = new ArrayList<>();
        // Each listener unregisters itself from inside its own callback, which changes the
        // listener list during notification.
        ConnectivityListener first = new ConnectivityListener() {
            @Override
            public void onConnectionChanged(ConnectionStatus onlineStatus, ConnectionStatus wasOnlineStatus) {
                heard.add(this);
                ConnectivityUtil.unregisterListener(this);
            }
        };
        ConnectivityListener second = new ConnectivityListener() {
            @Override
            public void onConnectionChanged(ConnectionStatus onlineStatus, ConnectionStatus wasOnlineStatus) {
                heard.add(this);
                ConnectivityUtil.unregisterListener(this);
            }
        };
        // Clears the static status and listening flag so that registering starts a new status
        // task.
        statusNotYetKnown(); // as when the app starts
        try {
            ConnectivityUtil.registerListener(context, first);
            ConnectivityUtil.registerListener(context, second);

            shadowOf(getMainLooper()).idle();
            // Both listeners are called, so removing the first one during notification does not
            // make the second one be skipped.
            assertEquals(2, heard.size());
        } finally {
            // Runs even if an assertion fails, so the next test again starts with no known status.
            statusNotYetKnown();
        }
    }

    /**
     * Sets the private static fields connectionStatus to null and isListeningForChanges to false
     * through reflection. Passing null as the target of set works because the fields are static.
     */
    private static void statusNotYetKnown() throws Exception {
        Field status = ConnectivityUtil.class.getDeclaredField("connectionStatus");
        status.setAccessible(true);
        status.set(null, null);
        Field listening = ConnectivityUtil.class.getDeclaredField("isListeningForChanges");
        listening.setAccessible(true);
        listening.set(null, false);
    }
}
