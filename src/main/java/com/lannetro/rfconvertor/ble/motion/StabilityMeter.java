package com.lannetro.rfconvertor.ble.motion;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;

import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.Contract;

/**
 * Stability Meter tracks the spread of sensor samples and keeps an estimate of their noise level
 *
 */

public final class StabilityMeter extends ReleasableObject {
    private static final String TAG = "c";
    private static StabilityMeter instance;

    private static int refCount;

    /**
     * The min and max corners of one half of the samples (first, third, ...) and of the other
     * half.
     */
    private final Bounds firstMin = new Bounds();
    private final Bounds firstMax = new Bounds();
    private final Bounds secondMax = new Bounds();
    private final Bounds secondMin = new Bounds();

    private Scheduler.Callback saveCallback = new Scheduler.Callback() {
        @Override
        public void run() {
            if(!state.saveState()){
                Diagnostics.writeLog(Log.ERROR, TAG, "unable to save");
            }
        }
    };

    private long windowLength;
    private int reliable;

    private final MotionWindow window = new MotionWindow();
    private final LinkedList<Sample> samples = new LinkedList<>();

    /**
     * Persisted between starts; the defaults are noise 10 and threshold 1000.
     */
    private StabilityState state = new StabilityState(TAG);

    @NonNull
    public static StabilityMeter getInstance() {
        if(instance==null) {
            instance = new StabilityMeter();
        }
        refCount++;
        return instance;
    }

    private StabilityMeter() {
        if(!state.readState()){
            state.noise = 10.0;
            state.threshold = 1e3;
            state.saveState();
        }
    }

    /**
     * Clears the motion window but keeps the collected samples.
     */
    public void setWindowLength(long windowLength) {
        this.windowLength = windowLength;
        window.reset();
    }

    public double getNoise(){
        return state.noise;
    }

    /**
     * @return the rate of reliable samples in Hz
     */
    @Contract(pure = true)
    public double getRate() {
        // For example, 5 reliable samples in a 2000 ms window give 2.5 Hz.
        return 1000.0 * reliable / windowLength;
    }

    /**
     * Update current state from new sampler data.  Identify and save as necessary.
     *
     * @param values - The sampler readings
     * @param timestampMillis - The sampler reading's timestamp
     * @return The sampler rate in Hz
     */
    @Contract(pure = true)
    public double addSample(@NonNull float[] values,
                            long timestampMillis) {
        final float x = values[0];
        final float y = values[1];
        final float z = values[2];

        // The Manhattan distance from the segment anchor.
        final float sampleSpeed = distance(x, y, z, window.prevX, window.prevY, window.prevZ);

        // reset speed to sample speed or peak speed before I save a sampler reading
        if (sampleSpeed >= window.speed) {
            window.speed = sampleSpeed;
        } else if (window.speed > state.threshold * 30.0) {
            // The first sample in an empty list halves the threshold, with a floor of 0.5.
            if(samples.isEmpty()) {
                if((state.threshold/=2.0) < 0.5){
                    state.threshold = 0.5;
                }
            }
            // The peak is the last point, kept with its own time.
            samples.add(new Sample(window.timestamp, window.x, window.y, window.z));
            // The last point becomes the new anchor, and the speed is measured again from it.
            window.prevX = window.x;
            window.prevY = window.y;
            window.prevZ = window.z;
            window.prevTimestamp = window.timestamp;
            window.speed = distance(x, y, z, window.prevX, window.prevY, window.prevZ);
        }

        window.x = x;
        window.y = y;
        window.z = z;
        window.timestamp = timestampMillis;
        // Drops samples older than one window length.
        evictOld(timestampMillis - windowLength);

        final int count = samples.size();

        reliable = 0;
        if(count==0) {
            // With no samples, the threshold follows the speed: it falls fast (alpha 0.83) and
            // rises slowly (0.9995). For example, 1000 with speed 0 becomes 830. It never goes
            // below 0.5.
            double currentDuration = sampleSpeed;
            final double decayAlpha = currentDuration < state.threshold ? 0.83f : 0.9995f;
            currentDuration = (state.threshold*=decayAlpha) +  currentDuration * (1.0 - decayAlpha);
            if((state.threshold = currentDuration) < 0.5){
                state.threshold = 0.5;
            }
        } else if (count >= 3) {
            final double accuracy = computeSpread();
            // With noise 10, the spread limit is 50 and the reliable distance is 12.5.
            final double threshold = state.noise * 5;
            reliable = countReliable(threshold / 4);

            Diagnostics.logDebug("accuracy: " + ((int)(accuracy*100.0)/100.0) + ", reliable: " + reliable + " (" + count + ")");

            if(accuracy < threshold) {
                // this adjusts the noise level slowly
                if (accuracy > state.noise) {
                    state.noise = 0.9995f * state.noise + (1f - 0.9995f) * accuracy;
                } else {
                    state.noise = 0.99f * state.noise + (1f - 0.99f) * accuracy;
                }
                Scheduler.schedule(100L, saveCallback);
            }
        }

        // start a new segment once the previous one is older than the window
        if (timestampMillis - window.prevTimestamp > windowLength) {
            window.prevX = x;
            window.prevY = y;
            window.prevZ = z;
            window.prevTimestamp = timestampMillis;
            window.speed = 0;
        }

        // Counts every sample in the window, not only the reliable ones, and divides by
        // windowLength.
        return 1000.0 * count / windowLength;
    }
    /**
     * Compute the spread of the samples, alternating them between two pairs of bounds.
     *
     * @return The sum of the sizes of both bounds
     */

    private double computeSpread() {
        // The first two samples seed the two pairs; the rest alternate between them.
        Iterator<Sample> iterator = samples.iterator();
        Sample nextSample = iterator.next();

        firstMin.set(nextSample.x, nextSample.y, nextSample.z);
        firstMax.set(nextSample.x, nextSample.y, nextSample.z);
        nextSample = iterator.next();
        secondMin.set(nextSample.x, nextSample.y, nextSample.z);
        secondMax.set(nextSample.x, nextSample.y, nextSample.z);
        // alternate through the samplers
        Bounds min = firstMin;
        Bounds max = firstMax;
        while (iterator.hasNext()) {
            nextSample = iterator.next();
            min.extendMin( nextSample.x, nextSample.y, nextSample.z);
            max.extendMax( nextSample.x, nextSample.y, nextSample.z);
            if (min == firstMin) {
                min = secondMin;
                max = secondMax;
            } else {
                min = firstMin;
                max = firstMax;
            }
        }
        return (double) distance(firstMin.x, firstMin.y, firstMin.z, firstMax.x, firstMax.y, firstMax.z) +
                distance(secondMin.x, secondMin.y, secondMin.z, secondMax.x, secondMax.y, secondMax.z);
    }

    /**
     * For each sample, counts how many of every other sample, starting alternately at the
     * first or second one, stay within the threshold in a row, and keeps the longest run
     * for each starting offset.
     *
     * @param threshold the value never to exceed
     * @return the count of the most reliable values
     */
    private int countReliable(double threshold) {
        // The count goes down by one per outer sample, so the last two samples score 0.
        int posA = 0, posB = 0, count = samples.size();
        // whether the run starts at the first sample
        boolean onA = true;
        for (Sample bound : samples) {
            int countA;
            if (count > 2) {
                countA = 0;
                Iterator<Sample> iterator = samples.iterator();
                if (!onA) iterator.next();
                while (iterator.hasNext()) {
                    Sample item = iterator.next();
                    final double distance = distance(item.x, item.y, item.z, bound.x, bound.y, bound.z);
                    // Written as a negation so that a NaN distance also ends the run.
                    if(!(distance <= threshold)) break;
                    countA++;
                    // skip every other
                    if (!iterator.hasNext()) break;
                    item = iterator.next();
                }
            } else countA = 0;

            if (onA && posA < countA) {
                posA = countA;
            } else if (!onA && posB < countA) {
                posB = countA;
            }
            count--;
            onA = !onA;
        }
        return posA + posB;
    }

    /**
     * remove all samples with timestamps <= cutoff
     *
     * @param cutoff the cutoff timestamp baseline
     */
    private void evictOld(long cutoff) {
        // The size guard keeps getFirst from running on an empty list.
        int count = samples.size();
        while (count > 0 && samples.getFirst().timestamp <= cutoff) {
            samples.removeFirst();
            count--;
        }
    }

    /**
     * @param x1 distance point
     * @param y1 distance point
     * @param z1 distance point
     * @param x2 distance point
     * @param y2 distance point
     * @param z2 distance point
     * @return the difference using Manhattan distances
     */
    private float distance(float x1, float y1, float z1,
                           float x2, float y2, float z2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2) + Math.abs(z1 - z2);
    }

    @Override
    public void release(Object owner) {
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
    private static final class StabilityState extends BinarySerialized {
        public double noise;
        public double threshold;

        public StabilityState(String tag) {
            super(tag);
        }
    }

    private static final class Bounds {
        public float x, y, z;

        public void set(float x, float y, float z) {
            this.x=x;
            this.y=y;
            this.z=z;
        }
        public void extendMin(float x, float y, float z) {
            if(this.x > x) this.x = x;
            if(this.y > y) this.y = y;
            if(this.z > z) this.z = z;
        }
        public void extendMax(float x, float y, float z) {
            if(this.x < x) this.x = x;
            if(this.y < y) this.y = y;
            if(this.z < z) this.z = z;
        }
    }

    /**
     * The last motion window
     */
    private static final class MotionWindow {
        public long timestamp;
        public float x;
        public float y;
        public float z;

        public long prevTimestamp;
        public float prevX;
        public float prevY;
        public float prevZ;

        public float speed;

        public MotionWindow() {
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

    /**
     * A sampler reading
     */
    private static final class Sample {
        public final long timestamp;
        public final float x, y, z;

        public Sample(long timestamp,
                      float x, float y, float z) {
            this.timestamp = timestamp;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
