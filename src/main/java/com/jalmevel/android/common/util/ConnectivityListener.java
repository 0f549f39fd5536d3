package com.jalmevel.android.common.util;

/**
 * Called from the main thread when the polled online status changes.
 */
public interface ConnectivityListener {
    /**
     *
     * @param onlineStatus New online status
     * @param wasOnlineStatus Old online status
     */
    void onConnectionChanged(ConnectivityUtil.ConnectionStatus onlineStatus, ConnectivityUtil.ConnectionStatus wasOnlineStatus);
}
