/*
 * Shared, reference-counted view of the device's active network. getInstance creates it on first
 * use and counts callers, and isConnected and isRoaming ask the system ConnectivityManager on
 * every call. release undoes one count and clears the instance after the last.
 */
package com.lannetro.tools.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * Reference-counted singleton over the active network.
 */
public final class ConnectivityMonitor extends ReleasableObject {
    private static ConnectivityMonitor instance;
    private static int refCount;

    private final ConnectivityManager connectivityManager;

    private ConnectivityMonitor() {
        connectivityManager = (ConnectivityManager) AppContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        ++refCount;
        return instance;
    }

    public boolean isConnected() {
        // getActiveNetworkInfo gives null when there is no default network, which reads as not
        // connected.
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isRoaming() {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network this reports false rather than failing.
        return info != null && info.isRoaming();
    }

    @Override
    public void release(Object owner) {
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        // Two getInstance calls need two releases before the instance is dropped; a third release
        // is only logged.
        if (--refCount == 0) {
            super.release(this);
            instance = null;
        }
    }
}
