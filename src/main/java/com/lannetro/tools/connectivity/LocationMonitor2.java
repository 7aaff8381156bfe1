package com.lannetro.tools.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * Reference-counted singleton that tells whether the active network is unmetered.
 */
public final class LocationMonitor2 extends ReleasableObject {
    private static LocationMonitor2 instance;
    private static int refCount;

    private final ConnectivityManager connectivityManager;

    private LocationMonitor2() {
        connectivityManager = (ConnectivityManager) AppContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static LocationMonitor2 getInstance() {
        if (instance == null) {
            instance = new LocationMonitor2();
        }
        ++refCount;
        return instance;
    }

    public boolean isUnmetered() {
        return !connectivityManager.isActiveNetworkMetered();
    }

    @Override
    public void release(Object owner) {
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
