/*
 * Gives each caller its own CPU and screen wake locks while sharing one reference-counted
 * broadcast receiver for connectivity, power and screen changes. obtain builds a new manager,
 * which takes a reference on the shared state. release lets go of any held locks and returns that
 * reference, and the last reference unregisters the receiver.
 */
package com.lannetro.tools.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * класс WakeLockManager следит за системным блокировщиком и предоставляет удобный
 * интерфейс доступа.
 */
public final class WakeLockManager extends ReleasableObject {
    private SharedState holder;
    private PowerManager.WakeLock cpuWakeLock;
    private PowerManager.WakeLock screenWakeLock;

    private WakeLockManager() {
        final PowerManager pm = (PowerManager) AppContextHolder.getContext().getSystemService(Context.POWER_SERVICE);
        // The partial lock keeps the CPU running while the screen may turn off; the dim lock keeps
        // the screen on.
        cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockManager:cpu");
        screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WakeLockManager:screen");
        holder = SharedState.obtain();
    }

    /**
     * Each manager holds its own locks and owns one release().
     */
    public static WakeLockManager obtain() {
        return new WakeLockManager();
    }

    public boolean isCpuHeld() {
        return cpuWakeLock.isHeld();
    }

    public boolean isScreenHeld() {
        return screenWakeLock.isHeld();
    }

    public void acquire() {
        acquireFor(0);
    }

    /**
     * A held CPU lock is let go first, so repeated calls do not stack holds on the
     * reference-counted lock. A timeout of zero or less holds until releaseCpu, and a positive one
     * in milliseconds lets the system drop the lock after that time.
     */
    public void acquireFor(long timeout) {
        releaseCpu();
        if (timeout <= 0) {
            cpuWakeLock.acquire();
        } else {
            cpuWakeLock.acquire(timeout);
        }
    }

    /**
     * Guarded by isHeld because releasing a lock that is not held throws.
     */
    public void releaseCpu() {
        if (isCpuHeld()) {
            cpuWakeLock.release();
        }
    }

    public void releaseScreen() {
        if (isScreenHeld()) {
            screenWakeLock.release();
        }
    }

    /**
     * Releases this manager itself whatever owner is passed, then removes that owner's observers
     * from the shared events and returns one shared reference.
     */
    @Override
    public void release(Object owner) {
        super.release(this);

        this.releaseCpu();
        this.releaseScreen();
        holder.detachAll(owner);
    }

    /**
     * Holds the single receiver for all managers; obtain and detachAll must be paired, and the
     * receiver stays registered while any reference remains.
     */
    private static final class SharedState {
        private static int instanceCount = 0;
        private static SharedState instance = null;

        private Event<SharedState> networkEvents;
        private Event<SharedState> powerEvents;
        private Event<SharedState> stateEvents;
        private BroadcastReceiver receiver;

        private static SharedState obtain() {
            if (instance == null) {
                instance = new SharedState();
            }
            instanceCount++;
            return instance;
        }

        private SharedState() {
            networkEvents = new Event<>(this);
            powerEvents = new Event<>(this);
            stateEvents = new Event<>(this);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter lets only five actions through, so the fallback branch handles
                    // screen on and screen off.
                    final String action = intent.getAction();
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                        networkEvents.invokeAll();
                    } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                        powerEvents.invokeAll();
                    } else {
                        stateEvents.invokeAll();
                    }
                }
            };
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            AppContextHolder.getContext().registerReceiver(receiver, filter);
        }

        /**
         * An unmatched call is logged and ignored instead of driving the count negative.
         */
        private void detachAll(Object owner) {
            if (instanceCount == 0) {
                Diagnostics.logException(new Exception("release called on a released object"));
                return;
            }

            powerEvents.detachObservers(owner);
            networkEvents.detachObservers(owner);
            stateEvents.detachObservers(owner);

            instanceCount--;
            if (instanceCount == 0) {
                AppContextHolder.getContext().unregisterReceiver(receiver);
                instance = null;
            }
        }
    }
}
