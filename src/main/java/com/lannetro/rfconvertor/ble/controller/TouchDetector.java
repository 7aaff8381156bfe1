/*
 * Turns a stream of sensor samples and nearby BLE scan results into a graded TouchLevel, and fires
 * touch and untouch events when that level crosses fixed thresholds. Each sample goes to the
 * StabilityMeter, whose rate and density give a QUICK or SMART grade. The strongest unexpired
 * beacon adds a _BEACON grade when its averaged RSSI falls in its calibrated range. A wide gap
 * between the on and off ordinals, plus an 800 ms hold-off between opposite events, keeps the
 * reported state from flickering. Events and state updates are posted through Environment.post
 * rather than applied in the sensor callback. start must run before any event fires, stop
 * unregisters the sensor, and instances are reference-counted singletons.
 */
package com.lannetro.rfconvertor.ble.controller;

import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lannetro.rfconvertor.ble.motion.MotionDetector;
import com.lannetro.rfconvertor.ble.motion.StabilityMeter;
import com.lannetro.rfconvertor.ble.motion.TouchTracker;
import com.lannetro.rfconvertor.ble.scan.DeviceListScanner;
import com.lannetro.rfconvertor.ble.scan.DeviceTracker;
import com.lannetro.rfconvertor.ble.scan.ProximityScanner;
import com.lannetro.tools.connectivity.SensorSource;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.detect.ExtendedBeacon;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.jetbrains.annotations.Contract;

/**
 * Detects the current Touch Level of the device
 * @ingroup device
 */
public class TouchDetector extends BaseManager {

    private static TouchDetector instance = null;
    private static int refCount = 0;
    private static final String LOG_TAG = "g";
    /**
     * Ordinal 6 (SMART_BEACON). previousState must be at least this for an untouch, and current
     * must reach it for a touch. It is a public mutable static, shared by every instance.
     */
    public static int touchOnLevel = TouchLevel.SMART_BEACON.ordinal();
    /**
     * Ordinal 1 (BEACON). Only NONE and BEACON count as off, so levels 2 to 5 leave previousState
     * unchanged and fire nothing.
     */
    public static final int touchOffLevel = TouchLevel.BEACON.ordinal();

    /**
     * Set when creating the sensor source or one of the filter components throws during
     * construction.
     */
    private boolean failed;
    private boolean started;
    private boolean paused;
    private TouchLevel touchState;
    private boolean active;
    private TouchTracker.TouchState lastEvent;
    private DeviceTracker.DeviceEntry lastBeacon;
    private boolean wasTouched;
    /**
     * elapsedRealtime stamps of the last fired touch and untouch, used for the 800 ms hold-off
     * between opposite events.
     */
    private long lastTouchTime;
    private long lastUntouchTime;
    private boolean reliable;
    /**
     * Level that caused the last event, or NONE after start; threshold crossings are tested
     * against this rather than against the previous sample.
     */
    private TouchLevel previousState;
    private TouchLevel initialState;
    /**
     * Time of the latest sample, which is also the timestamp handed to the stability meter.
     */
    private long lastSensorTime;
    /**
     * Used only to log each change of detected level once; it plays no part in firing events.
     */
    private TouchLevel lastDetectedState;

    private SensorSource sensorSource;
    private MotionDetector bridgeFilter;
    private TouchTracker beaconFilter;
    private StabilityMeter densityCalculator;
    private ProximityScanner beaconStore;
    private DeviceListScanner bridgeStore;
    private TouchResult result;

    /**
     * Fires when the state is touched
     */
    public Event<TouchDetector> touchListeners;

    /**
     * Fires when the state is untouched
     */
    public Event<TouchDetector> untouchListeners;

    public Event<TouchDetector> resetListeners;

    public Event<TouchDetector> stopListeners;

    /**
     * Sets how sensitive it is
     * @param thresh the threshold to set the sensor
     */
    public void setThreshold(double thresh){
        bridgeFilter.setThreshold(thresh);
    }

    /**
     * Sets how sensitive it is
     * @param aggressive
     */
    public void setSensitivity(boolean aggressive) {
        touchOnLevel = TouchLevel.SMART_BEACON.ordinal();
    }

    @SuppressLint("UseSparseArrays")
    private TouchDetector() {
        // default
        failed = false;
        started = false;
        paused = false;
        touchState = TouchLevel.NONE;
        active = false;
        reliable = false;
        previousState = TouchLevel.NONE;
        initialState = TouchLevel.NONE;
        lastDetectedState = TouchLevel.NONE;

        touchListeners = new Event<TouchDetector>(this);
        untouchListeners = new Event<TouchDetector>(this);
        resetListeners = new Event<TouchDetector>(this);
        stopListeners = new Event<TouchDetector>(this);

        // Failures are caught and logged so the detector is still built. If SensorSource.create
        // threw, sensorSource stays null and start then only sets started.
        try {
            // Components used for detection
            sensorSource = SensorSource.create(2);
            bridgeFilter = MotionDetector.getInstance();
            beaconFilter = TouchTracker.getInstance();
            densityCalculator = StabilityMeter.getInstance();
        } catch (Exception e) {
            failed = true;
            Diagnostics.logException(e);
        }

        // The scanners are obtained outside the try, so they exist even when the sensor components
        // failed.
        beaconStore = ProximityScanner.getInstance();
        bridgeStore = DeviceListScanner.getInstance();

        result = new TouchResult();
    }

    /**
     * Gets an instance of the Touch Detector
     * @return the instance
     */
    public static TouchDetector getInstance() {
        if (instance == null) {
            instance = new TouchDetector();
        }

        // Counted on every call, so teardown waits for a matching release per getInstance.
        refCount++;

        return instance;
    }

    /**
     * Gets the current touch state
     * @return the touch level
     */
    @NonNull
    @Contract(pure = true)
    public TouchLevel getTouchState() {
        return touchState;
    }

    /**
     * Gets the current Touch Result
     * @return the result
     */
    public TouchResult getResult() {
        return result;
    }

    /**
     * Gets the Failed member
     * @return true if it failed, false otherwise
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Starts the Touch Detector
     */
    public void start() {
        started = true;
        if (sensorSource != null) {
            paused = false;

            active = false;

            touchState = TouchLevel.NONE;
            previousState = TouchLevel.NONE;
            initialState = TouchLevel.NONE;
            wasTouched = false;
            // All three timestamps start at now. Since previousState is NONE only a touch can fire
            // first, and it needs more than 800 ms since this lastUntouchTime, so nothing fires in
            // the first 800 ms.
            lastTouchTime = SystemClock.elapsedRealtime();
            lastUntouchTime = lastTouchTime;
            lastSensorTime = lastTouchTime;

            // The window follows the current settings, so a change to magnetIntervalDetection
            // takes effect on the next start.
            densityCalculator.setWindowLength(sdk.getSettings().magnetIntervalDetection);

            bridgeFilter.reset();
            sensorSource.start(sensorListener);
        }
    }

    /**
     * Stops the detector
     */
    public void stop() {
        started = false;
        paused = false;
        active = false;
        touchState = TouchLevel.NONE;
        // previousState and the timestamps are left as they are here; start resets them.
        lastEvent = TouchTracker.TouchState.UNTOUCH;
        if (sensorSource != null) {
            sensorSource.stop();
        }
    }

    /**
     * The sensor responsible for detecting
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent e) {
            final long currentSensorTime = SystemClock.elapsedRealtime();
            long dt = currentSensorTime - lastSensorTime;
            lastSensorTime = currentSensorTime;

            // The sample is stamped with lastSensorTime, already set to now, and rate and noise
            // are read after this sample is added.
            final double density = densityCalculator.addSample(e.values, lastSensorTime);
            final double reliable = densityCalculator.getRate();
            final double accuracy = densityCalculator.getNoise();

            // log the new value
            Diagnostics.writeLog(Log.DEBUG, "TAG", "density: " + density + ", reliableDensity: " + reliable + " (" + e.values[0] + ":" + e.values[1] + ":" + e.values[2] + ")");

            // scan results are valid for the last 500ms (beacons) and 1000ms (bridges)
            beaconStore.expire(500L);
            bridgeStore.expire(1000L);
            // Strongest remaining entry after expiry. It is null when no beacon was seen in the
            // last 500 ms, which rules out every _BEACON level.
            final DeviceTracker.DeviceEntry beacon = beaconStore.getStrongestEntry();

            TouchLevel current;

            boolean beaconEvent = false;

            // If we have a beacon record it
            if (beacon != null) {
                lastBeacon = beacon;
                // The frame is cast to ExtendedBeacon; its id keys the calibration, the range
                // check, the bounds and the bridge lookup.
                ExtendedBeacon extBeacon = (ExtendedBeacon) beacon.frame;
                ArrayList<DeviceListScanner.DeviceInfo> bridgeEntries = bridgeStore.listByType(extBeacon.id);
                // Mean over the entry's samples; for example rssiSum -180 over count 3 gives
                // -60.0.
                double averageRssi = beacon.rssiSum / (double) beacon.count;
                // Calibration is recorded only while the rate is at least 16, so the beacon RSSI
                // and the first matching bridge's RSSI come from samples taken at the highest
                // grade.
                if (reliable >= 16.0) {
                    Diagnostics.writeLog(Log.INFO, LOG_TAG, "ADD BEACON RSSI: id: " + extBeacon.id + ", rssi: " + averageRssi);
                    beaconStore.recordCalibration(extBeacon.id, averageRssi);
                    if (bridgeEntries.size() > 0) {
                        Diagnostics.writeLog(Log.VERBOSE, LOG_TAG, "ADD BRIDGE RSSI: id: " + extBeacon.id + ", rssi: " + bridgeEntries.get(0).rssi);
                        bridgeStore.recordRssi(extBeacon.id, bridgeEntries.get(0).rssi);
                    }
                }
                // Compare the beacon with the calibration
                beaconEvent = (Boolean.TRUE.equals(beaconStore.checkRange(extBeacon.id, averageRssi)));
            }

            // Set the current state
            if (reliable >= 16.0) {
                // Grades are checked from strongest down: rate 16, rate 8, density 16, density 8.
                // For example, rate 10 with density 20 gives QUICK_RELIABLE or
                // QUICK_RELIABLE_BEACON, because the rate test matches before density is looked
                // at.
                if (beaconEvent) {
                    current = TouchLevel.SMART_RELIABLE_BEACON;
                } else {
                    current = TouchLevel.SMART_RELIABLE;
                }
            } else if (reliable >= 8.0) {
                if (beaconEvent) {
                    current = TouchLevel.QUICK_RELIABLE_BEACON;
                } else {
                    current = TouchLevel.QUICK_RELIABLE;
                }
            } else if (density >= 16.0) {
                if (beaconEvent) {
                    current = TouchLevel.SMART_BEACON;
                } else {
                    current = TouchLevel.SMART;
                }
            } else if (density >= 8.0) {
                if (beaconEvent) {
                    current = TouchLevel.QUICK_BEACON;
                } else {
                    current = TouchLevel.QUICK;
                }
            } else if (beaconEvent) {
                // A beacon in range with both measures below 8 gives BEACON, which still counts as
                // off.
                current = TouchLevel.BEACON;
            } else {
                current = TouchLevel.NONE;
            }

            if (current != lastDetectedState) {
                // log
                String beaconInfo = "";
                if (beaconEvent) {
                    beaconInfo = ", id: " + ((ExtendedBeacon) beacon.frame).id + ", rssi: " + beacon.rssiSum / beacon.count + ", " + beaconStore.getBounds(((ExtendedBeacon) beacon.frame).id);
                }
                Diagnostics.writeLog(Log.DEBUG, LOG_TAG, "status: " + current + "density: " + density + ", reliable: " + reliable + beaconInfo);
                lastDetectedState = current;
            }

            // We had a touch and we stop
            if ((previousState.ordinal() >= touchOnLevel) && (current.ordinal() <= touchOffLevel)) {
                // wait a bit if we just did touch event
                if (currentSensorTime - lastTouchTime > 800) {
                    // previousState moves only when an event actually fires, so a drop inside the
                    // hold-off is tested again on later samples. For example, after a touch at
                    // 1000 ms an off sample at 1500 ms does nothing, but one at 1900 ms fires
                    // untouch.
                    previousState = current;

                    lastUntouchTime = currentSensorTime;

                    final TouchLevel innerState = current;

                    // triggered untouch
                    Environment.post(new Runnable() {
                        @Override
                        public void run() {
                            // touchState and result change only when the posted task runs, so
                            // getTouchState can lag previousState until then.
                            touchState = innerState;
                            // reliable here is this sample's rate from the enclosing method, which
                            // shadows the field of the same name.
                            result.set(innerState, reliable, density, accuracy);
                            Diagnostics.writeLog(Log.VERBOSE, LOG_TAG, "untouch: " + touchState.name());
                            untouchListeners.invokeAll();
                        }
                    });
                }
            } else if ((previousState.ordinal() <= touchOffLevel) && (current.ordinal() >= touchOnLevel)) {
                // wait a bit if we just did an untouch event
                if (currentSensorTime - lastUntouchTime > 800) {
                    // For example, after an untouch at 2000 ms a jump to SMART_RELIABLE at 2600 ms
                    // is ignored, but the same level at 2900 ms fires touch.
                    lastTouchTime = currentSensorTime;

                    previousState = current;

                    final TouchLevel innerState = current;

                    // triggered touch state
                    Environment.post(new Runnable() {
                        @Override
                        public void run() {
                            touchState = innerState;
                            result.set(innerState, reliable, density, accuracy);
                            Diagnostics.writeLog(Log.INFO, LOG_TAG, "touch: " + touchState.name());
                            touchListeners.invokeAll();
                        }
                    });
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Releases the observers and sets the Instance to null if refcount == 0
     * @param owner
     */
    @Override
    public void release(Object owner) {
        // A release with no outstanding getInstance is logged and otherwise ignored.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {
            super.release(owner);
            // Each owner's listener observers are detached on its own release.
            touchListeners.detachObservers(owner);
            untouchListeners.detachObservers(owner);
            resetListeners.detachObservers(owner);
            stopListeners.detachObservers(owner);
            refCount--;
            // Shared components are released only with the last reference, after every owner has
            // detached its listeners.
            if (refCount == 0) {
                super.release(this);
                beaconStore.release(this);
                bridgeStore.release(this);
                if (sensorSource != null) {
                    sensorSource.release(this);
                }
                // release all the components
                try {
                    // If these releases throw, for example when construction left the fields null,
                    // the exception is logged so that instance is still cleared below.
                    bridgeFilter.release(this);
                    beaconFilter.release(this);
                    densityCalculator.release(this);
                } catch (Exception e) {
                    Diagnostics.logException(LOG_TAG, "", e);
                }

                instance = null;
            }
        }
    }

    /**
     * Represents the Touch State
     */
    public enum TouchLevel {
        /**
         * Declaration order is the scale the thresholds compare against: NONE=0, BEACON=1,
         * QUICK=2, QUICK_RELIABLE=3, SMART=4, QUICK_BEACON=5, SMART_BEACON=6,
         * QUICK_RELIABLE_BEACON=7, SMART_RELIABLE=8, SMART_RELIABLE_BEACON=9. Reordering them
         * changes which levels fire events.
         */
        NONE,
        BEACON,
        QUICK,
        QUICK_RELIABLE,
        SMART,
        QUICK_BEACON,
        SMART_BEACON,
        QUICK_RELIABLE_BEACON,
        SMART_RELIABLE,
        SMART_RELIABLE_BEACON,
    }

    /**
     * Represents the Touch Result.
     * touchstate, reliable density, density, accuracy
     */
    public static class TouchResult {
        /**
         * The detector writes its result only from the posted touch and untouch tasks, so the
         * result holds the values of the last fired event, not of the latest sample.
         */
        public TouchLevel touchState;
        public double reliableDensity;
        public double density;
        public double accuracy;

        public TouchResult() {
            this.touchState = TouchLevel.NONE;
            this.reliableDensity = 0;
            this.density = 0;
            this.accuracy = 0;
        }

        /**
         * Sets the touchstate
         * @param touchState the touchstate to set
         * @param reliableDensity the reliableDensity to set
         * @param density the density to set
         * @param accuracy the accuracy to set
         */
        public void set(TouchLevel touchState, double reliableDensity, double density, double accuracy) {
            this.touchState = touchState;
            this.reliableDensity = reliableDensity;
            this.density = density;
            this.accuracy = accuracy;
        }

        @Override
        public String toString() {
            // MessageFormat formats the doubles with the default locale's number format.
            return MessageFormat.format("touch: {0}, density: {1}, reliable density: {2}, accuracy: {3}", touchState.name(), density, reliableDensity, accuracy);
        }
    }
}
