/*
 * Shares one reference-counted watcher of package added, removed and restarted broadcasts. Each
 * receiver stores the affected uid and, for added and restarted, the package names under that uid
 * in shared fields, then fires its event; each broadcast overwrites these fields. isRooted is a
 * separate check of the device that does not use this state. Each getInstance call must be matched
 * by release(observer); the last release unregisters the receivers and clears the instance.
 */
package com.lannetro.tools.connectivity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.File;
import java.util.LinkedList;

public final class PackageWatcher extends ReleasableObject {

    private static int refCount;
    private static PackageWatcher instance;

    private final PackageManager packageManager;
    private final ActivityManager activityManager;

    private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 stands for a missing uid extra; the constructor uses the same value as the
            // starting uid.
            uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            packages = getPackages(uid);
            restartedEvent.invokeAll();
        }
    };

    private final BroadcastReceiver removedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            // A removal clears packages instead of looking up the uid again.
            packages = null;
            ready = true;
            removedEvent.invokeAll();
        }
    };

    private final BroadcastReceiver addedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            packages = getPackages(uid);
            ready = true;
            addedEvent.invokeAll();
        }
    };

    public final Event<PackageWatcher> addedEvent = new Event<>(this);
    public final Event<PackageWatcher> removedEvent = new Event<>(this);
    public final Event<PackageWatcher> restartedEvent = new Event<>(this);

    private final LinkedList<String> pending;
    private String[] packages;
    private boolean ready;
    private int uid;

    private PackageWatcher() {
        final Context context = AppContextHolder.getContext();
        packageManager = context.getPackageManager();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // add package added receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.setPriority(1000);
        // Package broadcasts carry a package: URI as their data, and a filter without this scheme
        // matches none of them.
        filter.addDataScheme("package");
        context.registerReceiver(addedReceiver, filter);

        // add package removed receiver
        filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.setPriority(1000);
        filter.addDataScheme("package");
        context.registerReceiver(removedReceiver, filter);

        // add package restarted receiver
        filter = new IntentFilter(Intent.ACTION_PACKAGE_RESTARTED);
        filter.setPriority(1000);
        filter.addDataScheme("package");
        context.registerReceiver(restartReceiver, filter);

        packages = null;
        uid = -1;
        pending = new LinkedList<>();
        ready = true;
    }

    public static PackageWatcher getInstance() {
        if (instance == null) {
            instance = new PackageWatcher();
        }
        ++refCount;
        return instance;
    }

    public boolean isRooted() {
        // Three checks run in order and the first success returns true: launching su, finding an
        // su file in a common directory, then test-keys in the build tags.
        boolean res = false;
        Process process = null;
        try {
            // exec throws when su cannot be started, which leaves res false; a process that does
            // start is destroyed at once without waiting for it.
            process = Runtime.getRuntime().exec("su");
            res = true;
        } catch (Exception e) {

        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignored) {
                }
            }
        }

        if (res == true) {
            return true;
        }

        res = false;

        String[] paths = new String[]{"/sbin/",
                "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/",
                "/data/local/"
        };

        // Each path already ends with a slash, so appending "su" gives the full file path, for
        // example /system/xbin/su.
        for (String path : paths) {
            File f = new File(path + "su");
            if (f.exists()) {
                res = true;
                break;
            }
        }

        if (res == true) {
            return true;
        }

        res = false;
        String tags = android.os.Build.TAGS;

        // test-keys in Build.TAGS marks a build signed with test keys.
        if (tags != null && tags.contains("test-keys")) {
            res = true;

        }

        return res;
    }

    private String[] getPackages(int uid) {
        // Returns null when no package has this uid, so packages can be null after an added or
        // restarted broadcast.
        return packageManager.getPackagesForUid(uid);

    }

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
        addedEvent.detachObservers(observer);
        removedEvent.detachObservers(observer);
        restartedEvent.detachObservers(observer);

        // Only the last holder's release unregisters the three receivers; the next getInstance
        // registers them again.
        if (--refCount == 0) {
            super.release(this);
            Context context = AppContextHolder.getContext();
            context.unregisterReceiver(addedReceiver);
            context.unregisterReceiver(removedReceiver);
            context.unregisterReceiver(restartReceiver);
            instance = null;
        }
    }
}
