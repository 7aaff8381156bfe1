/*
 * Tracks whether the active network is connected and raises onConnected on each change from not
 * connected to connected. The first getInstance builds the instance, which takes the current state
 * and registers the connectivity receiver; each getInstance adds one to a shared count. Each
 * release detaches that owner's observers and subtracts one. The last release marks the object
 * released, unregisters the receiver and clears instance, so a later getInstance starts over.
 */
package com.lannetro.tools.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * Reference-counted singleton. onConnected fires on each change from not connected to connected.
 */
public final class NetworkMonitor extends ReleasableObject {
    private static NetworkMonitor instance;
    private static int refCount;

    public final Event<NetworkMonitor> onConnected = new Event<>(this);

    private final ConnectivityManager connectivityManager;
    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast compares a fresh reading with the stored one, so a broadcast that
            // finds the network connected both before and after raises nothing.
            final boolean now = isConnected();
            final boolean was = connected;
            connected = now;
            if (now && !was) {
                onConnected.invokeAll();
            }
        }
    };

    private NetworkMonitor() {
        final Context context = AppContextHolder.getContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taken before registering so the first broadcast has a baseline: if the network is
        // already connected then, that broadcast does not raise onConnected.
        connected = isConnected();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        ++refCount;
        return instance;
    }

    private boolean isConnected() {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void release(Object owner) {
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        onConnected.detachObservers(owner);

        if (--refCount == 0) {
            super.release(this);
            AppContextHolder.getContext().unregisterReceiver(receiver);
            instance = null;
        }
    }
}
