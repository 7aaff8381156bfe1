/*
 * Shares one reference-counted watcher of the GPS and network location providers. A
 * provider-change broadcast, and the location listener while updatesRequested is set, call
 * onProviderChanged, which compares each provider's enabled flag with the last value it saw and
 * fires gpsChanged or networkChanged only on a real change. getBestLocation picks between the last
 * known GPS and network fixes by their age. Each getInstance call must be matched by
 * release(observer); the last release stops updates, unregisters the receiver and clears the
 * instance.
 */
package com.lannetro.tools.connectivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.RequiresPermission;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

public class LocationMonitor extends ReleasableObject {

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive after stopUpdates has cleared the flag are ignored.
            if (updatesRequested) {
                locationChanged.invokeAll();
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {
            if (updatesRequested) {
                onProviderChanged();
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            if (updatesRequested) {
                onProviderChanged();
            }
        }
    };

    private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onProviderChanged();
        }
    };

    public final Event<LocationMonitor> locationChanged = new Event<>(this);
    public final Event<LocationMonitor> networkChanged = new Event<>(this);
    public final Event<LocationMonitor> gpsChanged = new Event<>(this);

    private static LocationMonitor instance;
    private static int refCount;

    private final LocationManager locationManager;
    private boolean updatesRequested;
    private boolean networkEnabled;
    private boolean gpsEnabled;

    private LocationMonitor() {
        final Context context = AppContextHolder.getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        updatesRequested = false;
        // Below Lollipop both flags start false, so the first provider broadcast reports every
        // enabled provider as a change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gpsEnabled = isGpsEnabled();
            networkEnabled = isNetworkEnabled();
        }
    }

    public static LocationMonitor getInstance() {
        if (instance == null) {
            instance = new LocationMonitor();
        }
        ++refCount;
        return instance;
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public Location getBestLocation() {
        long dt;
        Location gpsLocation = getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gpsLocation != null) {
            dt = getAgeMillis(gpsLocation);
        } else {
            // With no GPS fix, any network fix counts as newer.
            dt = Long.MAX_VALUE;
        }

        // 5 * 60 * 1000 = 300000 ms, which is five minutes.
        if (dt > 5 * 60 * 1000) {
            Location networkLocation = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (networkLocation != null && getAgeMillis(networkLocation) < dt) {
                return networkLocation;
            }
        }

        return gpsLocation;
    }

    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public Location getLastKnownLocation(String provider) {
        return locationManager.getLastKnownLocation(provider);
    }

    @SuppressLint("NewApi")
    public static long getAgeMillis(Location location) {
        // From API 17 the age uses the elapsed-realtime clock, which changes to the wall clock do
        // not affect; nanoseconds / 1000000 gives milliseconds. Older versions compare wall-clock
        // times instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        } else {
            return (System.currentTimeMillis() - location.getTime());
        }
    }

    private void onProviderChanged() {
        boolean b;

        // Both providers are checked on each call, so a GPS and a network change at the same
        // moment are both reported.
        b = isGpsEnabled();
        if (b != gpsEnabled) {
            gpsEnabled = b;
            gpsChanged.invokeAll();
        }

        b = isNetworkEnabled();
        if (b != networkEnabled) {
            networkEnabled = b;
            networkChanged.invokeAll();
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    public void stopUpdates() {
        // Does nothing when no updates were requested, so release can call it unconditionally.
        if (updatesRequested) {
            locationManager.removeUpdates(locationListener);
            updatesRequested = false;
        }
    }

    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    @Override
    public void release(Object observer) {
        // A release with no outstanding getInstance is only logged, so refCount cannot go
        // negative.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(observer);

        // remove events
        locationChanged.detachObservers(observer);
        networkChanged.detachObservers(observer);
        gpsChanged.detachObservers(observer);

        // Only the last holder's release unregisters the receiver; the next getInstance builds a
        // fresh monitor.
        if (--refCount == 0) {
            super.release(this);
            stopUpdates();
            AppContextHolder.getContext().unregisterReceiver(providerReceiver);
            instance = null;
        }
    }
}
