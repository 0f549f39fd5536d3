package com.jalmevel.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.jalmevel.android.common.R;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This util class monitors if the app should be online or not.
 */
public class ConnectivityUtil {

    private static final String LOG_TAG = "ConnectivityUtil";
    private static final int RETRY_INTERVAL_MILLISECONDS = 5000;

    /**
     * Created when the class is first used, so that thread needs a Looper, usually the main
     * thread.
     */
    private static Handler checkConnectionHandler = new Handler();
    private static ConnectionStatus connectionStatus = null;
    private static boolean isListeningForChanges = false;
    /**
     * Listeners are held weakly, so callers must keep their own reference. Cleared references are
     * never pruned and still count in getNumberOfListeners.
     */
    private static Set<WeakReference<ConnectivityListener>> listeners = new HashSet<>();


    /**
     *
     * @param listener Listener that will be notified of the changes of online/offline status.
     */
    public static void registerListener(Context context, ConnectivityListener listener) {
        // WeakReference compares by identity, so registering the same listener twice adds two
        // entries. unregisterListener removes only the first of them.
        WeakReference<ConnectivityListener> listenerWeakReference = new WeakReference<>(listener);
        listeners.add(listenerWeakReference);

        // The flag is never reset, so polling starts once per process and keeps going after every
        // listener is unregistered.
        if (!isListeningForChanges) {
            startListeningForChanges(context);
        }
    }

    public static void unregisterListener(ConnectivityListener listener) {
        for (Iterator<WeakReference<ConnectivityListener>> iterator = listeners.iterator(); iterator.hasNext(); ) {
            WeakReference<ConnectivityListener> connectivityListenerWeakReference = iterator.next();
            if (connectivityListenerWeakReference.get() == listener) {
                // Remove the current element from the iterator and the list.
                iterator.remove();
                break;
            }
        }
    }

    public static int getNumberOfListeners() {
        return listeners.size();
    }

    /**
     * Check whether the app is online or not.
     *
     * @throws Exception that informs that we still don't know if the app is online or not.
     */
    public static boolean isOnline(Context context) throws Exception {
        if (hasDataConnection(context, false)) {
            if (connectionStatus == null) {
                throw new Exception("Connection status still not determined. Register a listener!");
            }
            return connectionStatus.toBoolean();
        } else {
            return false;
        }
    }

    /**
     * Test for data connections.
     */
    public static boolean hasDataConnection(Context context, boolean showSettings) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null && wifi.isConnected() || (mobile != null && mobile.isConnected())) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                if (showSettings) {
                    Toast.makeText(context, R.string.err_no_connectivity_to_server, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    // NEW_TASK allows starting Settings from a non-Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                return false;
            }
            return activeNetwork.isAvailable();
        } else {
            return false;
        }
    }

    /**
     * Starts observing for network connectivity changes including going offline/online.
     * This method should be called at most once.
     */
    private static void startListeningForChanges(Context context) {
        // If this is the first time we listen for network changes, start the async task that is going
        // to actually do the work.
        if (connectionStatus == null) {
            // The context is kept by this task and passed on to every later task.
            new CheckOnlineStatusTask(context).execute();
        }
        isListeningForChanges = true;
    }

    /**
     * This method should be called when the current connectivity status changes.
     */
    private static void onConnectionChanges(ConnectionStatus newStatus, ConnectionStatus oldStatus) {

        if (listeners.size() > 0) {
            // A copy, so a listener may unregister itself or register another one from its callback.
            for (WeakReference<ConnectivityListener> listenerWeakReference : new HashSet<>(listeners)) {
                if (listenerWeakReference.get() != null) {
                    listenerWeakReference.get().onConnectionChanged(newStatus, oldStatus);
                }
            }
        }
    }

    /**
     * This AsyncTask checks whether the apps is online or not, by establishing connection to the
     * google services.
     * It then schedule next AsyncTask in order to check the connection status later on and intervals
     * predefined in the RETRY_INTERVAL_MILLISECONDS constant.
     */
    private static class CheckOnlineStatusTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;

        public CheckOnlineStatusTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Returns offline without any HTTP request when no data network is up.
            if (!hasDataConnection(context, false)) {
                return false;
            }

            boolean result = false;
            HttpURLConnection connection = null;
            try {
                URL url = new URL("http://www.google.com");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "Android Application");
                connection.setRequestProperty("Connection", "close");
                connection.setConnectTimeout(10000);
                connection.connect();
                // Only HTTP 200 counts as online. Any exception or other status counts as offline.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    result = true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Execution of url connection failed with: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isOnline) {
            super.onPostExecute(isOnline);
            // Listeners are notified on the first result and on every change, not on repeated
            // equal results.
            if (connectionStatus == null || connectionStatus.toBoolean() != isOnline) {
                ConnectionStatus newStatus;
                if (isOnline) {
                    newStatus = ConnectionStatus.INTERNET_ONLINE;
                } else {
                    newStatus = ConnectionStatus.INTERNET_OFFLINE;
                }
                ConnectionStatus oldStatus = connectionStatus;
                connectionStatus = newStatus;
                onConnectionChanges(newStatus, oldStatus);
            }

            // schedule next task.
            checkConnectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new CheckOnlineStatusTask(context).execute();
                }
            }, RETRY_INTERVAL_MILLISECONDS);
        }
    }


    public enum ConnectionStatus {
        INTERNET_ONLINE("online", true),
        INTERNET_OFFLINE("offline", false);

        private String stringRepresentation;
        private boolean booleanRepresentation;

        ConnectionStatus(String stringRepresentation, boolean booleanRepresentation) {
            this.stringRepresentation = stringRepresentation;
            this.booleanRepresentation = booleanRepresentation;
        }

        public boolean toBoolean() {
            return booleanRepresentation;
        }

        @Override
        public String toString() {
            // Returns "online" or "offline", not the constant name.
            return this.stringRepresentation;
        }
    }
}
