/*
 * Answers whether the active network is unmetered, shared by reference counting: each getInstance
 * adds one owner and each release removes one. The last release marks the object released and
 * clears instance. It registers no receiver, so there is nothing to unregister.
 */
package com.lannetro.tools.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * Reference-counted singleton that tells whether the active network is unmetered.
 */
public final class UnmeteredNetworkMonitor extends ReleasableObject {
    private static UnmeteredNetworkMonitor instance;
    private static int refCount;

    private final ConnectivityManager connectivityManager;

    private UnmeteredNetworkMonitor() {
        connectivityManager = (ConnectivityManager) AppContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static UnmeteredNetworkMonitor getInstance() {
        if (instance == null) {
            instance = new UnmeteredNetworkMonitor();
        }
        ++refCount;
        return instance;
    }

    public boolean isUnmetered() {
        return !connectivityManager.isActiveNetworkMetered();
    }

    @Override
    public void release(Object owner) {
        // A release with no owners left is logged instead of letting the count go negative.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        if (--refCount == 0) {
            super.release(this);
            instance = null;
        }
    }
}
