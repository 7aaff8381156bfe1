/*
 * Tracks the strongest RSSI seen as a threshold that is kept across application starts through a
 * BinarySerialized state. The constructor reads the stored state; when that read fails it uses -50
 * and saves it. updateThreshold only raises the value and schedules a save through Scheduler. The
 * single instance is reference-counted and is cleared when the last owner releases it.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;

public class MaxDistanceTracker extends ReleasableObject {
    private static final String TAG = "h";
    private static MaxDistanceTracker instance;

    private static int refCount;

    private final Scheduler.Callback saveCallback = new Scheduler.Callback() {
        @Override
        public void run() {
            state.saveState();
        }
    };

    private final ThresholdState state = new ThresholdState();

    @NonNull
    public static MaxDistanceTracker getInstance() {
        if (instance == null) {
            instance = new MaxDistanceTracker();
        }
        refCount++;
        return instance;
    }

    private MaxDistanceTracker() {
        if(!state.readState()){
            state.threshold = -50.0;
            state.saveState();
        }
    }

    /**
     * Updates the threshold.
     *
     * @param proximityLevel unused
     * @param rssi the rssi value being presented to the tracker
     */
    public void updateThreshold(int proximityLevel,
                                double rssi) {
        // Keeps a running maximum: from -50, an rssi of -42 raises the threshold to -42, and a
        // later -60 leaves it there. proximityLevel plays no part.
        if (rssi > state.threshold) {
            state.threshold = rssi;
        }
        // A save is scheduled on every call, whether or not the value rose, with a delay of 1000
        // ms.
        Scheduler.schedule(1000L, saveCallback);
    }

    @Override
    public void release(@Nullable Object owner) {
        if(refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {
            super.release(owner);
            if (--refCount == 0) {
                super.release(this);
                instance = null;
            }
        }
    }

    /**
     * This class is used to hold the state between application starts
     */
    @SuppressLint("UseSparseArrays")
    private final static class ThresholdState extends BinarySerialized {
        public double threshold;

        public ThresholdState() {
            // The storage key is this class's canonical name.
            super(ThresholdState.class.getCanonicalName());
        }
    }
}
