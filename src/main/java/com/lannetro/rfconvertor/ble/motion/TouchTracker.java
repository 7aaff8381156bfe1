/*
 * Keeps one shared, reference-counted TouchTracker. getInstance builds it on first use and raises
 * the count, and release lowers the count. When the count reaches zero the instance is dropped, so
 * a later getInstance starts fresh. Each instance owns a Snapshot of current and previous
 * coordinates, and a history list.
 */
package com.lannetro.rfconvertor.ble.motion;

import android.support.annotation.NonNull;

import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.LinkedList;

/**
 * Holds the touch state of a device.
 */

public class TouchTracker extends ReleasableObject {
    @SuppressWarnings("unused")
    public enum TouchState {
        UNTOUCH,
        PRETOUCH,
        TOUCH
    }

    private static TouchTracker instance;
    private static int refCount;

    private final Snapshot snapshot = new Snapshot();
    private final LinkedList<Object> history = new LinkedList<>();

    @NonNull
    public static TouchTracker getInstance() {
        if(instance== null){
            instance = new TouchTracker();
        }
        refCount++;
        return instance;
    }

    private TouchTracker() {
    }

    @Override
    public void release(Object owner) {
        // A release without a matching getInstance is only logged, so the count never goes below
        // zero.
        if(refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {
            super.release(owner);
            // The last owner's release also releases the object as its own owner.
            if (--refCount == 0) {
                super.release(this);
                //noinspection UnusedAssignment
                instance = null;
            }
        }
    }


    private static final class Snapshot {
        public long timestamp;
        public float x;
        public float y;
        public float z;

        public long prevTimestamp;
        public float prevX;
        public float prevY;
        public float prevZ;

        public float speed;

        /**
         * The constructor calls reset, so a new Snapshot starts with every position, timestamp and
         * speed at zero.
         */
        public Snapshot() {
            reset();
        }

        @SuppressWarnings("WeakerAccess")
        void reset() {
            x = 0;
            y = 0;
            z = 0;
            timestamp=0;
            prevX = 0;
            prevY = 0;
            prevZ = 0;
            prevTimestamp=0;
            speed = 0;
        }
    }
}
