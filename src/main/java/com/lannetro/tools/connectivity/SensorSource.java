/*
 * Wraps one hardware sensor found by type and delivers its events to a listener on a background
 * HandlerThread. create fails fast when the sensor is missing, read reports its fastest rate, and
 * start, stop and release share one lock. start first drops any current listener, so at most one
 * listener is registered at a time. The thread is created once and reused across starts until
 * release quits it.
 */
package com.lannetro.tools.connectivity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.lannetro.tools.helpers.AppContextHolder;

/**
 * One hardware sensor. Its events arrive on a sensor thread of its own.
 */
public final class SensorSource {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private HandlerThread thread;
    private SensorEventListener listener;

    private SensorSource(SensorManager sensorManager, Sensor sensor) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
    }

    /**
     * Throws when the phone has no sensor of that type.
     */
    public static SensorSource create(int sensorType) {
        final SensorManager manager = (SensorManager) AppContextHolder.getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = manager == null ? null : manager.getDefaultSensor(sensorType);
        if (sensor == null) {
            throw new IllegalStateException("sensor " + sensorType + " is missing");
        }
        return new SensorSource(manager, sensor);
    }

    /**
     * The sensor's fastest rate in events per second, 0 when it reports no minimum delay.
     */
    public int read() {
        final int minDelayUs = sensor.getMinDelay();
        // Worked example: a minimum delay of 5000 microseconds gives 1000000 / 5000 = 200 events
        // per second.
        return minDelayUs > 0 ? 1000000 / minDelayUs : 0;
    }

    public synchronized void start(SensorEventListener l) {
        stop();
        if (thread == null) {
            thread = new HandlerThread("SensorSource");
            thread.start();
        }
        listener = l;
        // The Handler on the thread's looper makes the sensor service call the listener on that
        // thread rather than on the main one.
        sensorManager.registerListener(l, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler(thread.getLooper()));
    }

    public synchronized void stop() {
        if (listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
    }

    public synchronized void release(Object owner) {
        stop();
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }
}
