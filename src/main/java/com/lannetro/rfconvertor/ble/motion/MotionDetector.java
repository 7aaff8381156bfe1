/*
 * Keeps one shared, reference-counted MotionDetector. getInstance creates it on first use and
 * counts each caller. release undoes one count and tears down the sensor source when the count
 * reaches zero. Creating the instance reads the sensor source once and maps that reading through
 * toPeriod into the class-wide threshold, which setThreshold can later overwrite.
 */
package com.lannetro.rfconvertor.ble.motion;

import android.os.Build;
import android.support.annotation.NonNull;

import com.lannetro.tools.connectivity.SensorSource;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * MotionDetector holds the motion state of the target device.
 */
public class MotionDetector extends ReleasableObject {
    /**
     * Class-wide, so the value written by the constructor or setThreshold is seen by every
     * instance, and building a new instance after a full release overwrites it.
     */
    private static float threshold = 30f;

    public enum MotionState {
        UNKNOWN,

        REST,

        MIDDLE,

        REST_TOUCH,

        MOTION_TOUCH
    }

    private static MotionDetector instance;
    private SensorSource sampler;
    private static int refCount;

    private final float[]axisValues = new float[3];
    private float gain;
    private float bias;
    private float lastAngle;

    private MotionState state;

    @NonNull
    public static MotionDetector getInstance(){
        if(instance== null){
            instance = new MotionDetector();
        }
        refCount++;
        return instance;
    }

    private MotionDetector() {
        sampler = SensorSource.create(2);

        threshold = toPeriod((int)sampler.read());

        if(Build.CPU_ABI.equals("x86") || Build.MODEL.equals("LG-H962") || Build.MODEL.equals("LG-H960"))
            threshold = 20;
    }

    public void reset() {
        bias = 0.0f;
        gain = 0.5f;
        lastAngle = -1;
        state = MotionState.REST;
    }

    public void setThreshold(double threshold) {
        MotionDetector.threshold = (float) threshold;
    }
    public int toPeriod(int rate) {
        final int newRate = rate > 1500 ? 1500 : rate;
        // Clamps rate to 0..1500 and divides as integers, so results run from 15 to 30: a rate of
        // 750 gives 11250/1500 = 7, plus 15 = 22, and 1500 gives 30.
        return Math.round((newRate < 0 ? 0 : newRate) * 15 / 1500) + 15;
    }

    @Override
    public void release(Object owner) {
        if(refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {
            super.release(owner);
            if (--refCount == 0) {
                super.release(this);
                sampler.release(this);
                instance = null;
            }
        }
    }
}
