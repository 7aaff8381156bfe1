/*
 * Learns per-id RSSI bounds and judges whether a reading is within reach of them. The bounds
 * persist in a binary store that is loaded once, when the shared instance is built. learn widens
 * or narrows an id's upper and lower bounds by exponential smoothing and schedules a save.
 * evaluate judges a reading against stored bounds, first deriving bounds for an unknown id from
 * the others. Both return null while the bounds are still unlearned. Holders are counted: each
 * getInstance must be matched by one release.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Contract;

@SuppressWarnings("all")
public final class RssiCalibrator extends ReleasableObject {
  private static final String TAG = "c";
  private static RssiCalibrator instance;
  private static int refCount = 0;

  /**
   * Readings at or below this value never move the bounds. It also floors the 5% slack added below
   * the lower bound.
   */
  private double minRssi;
  private final CalibrationStore store;
  /**
   * learn schedules this task to write the whole store; evaluate schedules no save.
   */
  private final Scheduler.Callback saveTask = new Scheduler.Callback() {
    @Override
    public void run() {
      store.saveState();
    }
  };

  @NonNull
  public static RssiCalibrator getInstance() {
    if (instance == null)
      instance = new RssiCalibrator();

    refCount++;
    return instance;
  }

  private RssiCalibrator() {
    store = new CalibrationStore();
    // When no saved state can be read, an empty map is written so the next load succeeds.
    if (!store.readState()) {
      store.bounds = new HashMap<Integer, CalibrationBounds>();
      store.saveState();
    }
    minRssi = -90;
  }

  public void setMinRssi(double rssi) {
    minRssi = rssi;
  }

  public CalibrationBounds getBounds(int id) {
    return store.bounds.get(id);
  }

  @Nullable
  @Contract(pure = true)
  public Boolean evaluate(int id, double entry) {
    CalibrationBounds bounds = store.bounds.get(id);
    if (bounds == null) {
      if (store.bounds.size() > 0) {
        // pick-up bounds if possible
        double lower = 128;
        double upper = -127;
        double mid = 0;
        for (Map.Entry<Integer, CalibrationBounds> i : store.bounds.entrySet()) {
          CalibrationBounds b = i.getValue();

          if (b.upper > upper)
            upper = b.upper;

          if (b.lower < lower)
            lower = b.lower;

          mid += b.mean;
        }

        // store bounds derived from the known ones
        bounds = new CalibrationBounds();
        // The new bounds take the highest upper, the lowest lower and the average mean of all ids.
        // For example, ids with (upper -50, lower -70, mean -55) and (upper -40, lower -80, mean
        // -45) yield upper -40, lower -80, mean -50.
        bounds.mean = mid / store.bounds.size();
        bounds.lower = lower;
        bounds.upper = upper;
        store.bounds.put(id, bounds);
      } else {
        // Default bounds have upper below lower, so isAboveBound returns null for them.
        bounds = new CalibrationBounds();
        store.bounds.put(id, bounds);
      }
    }

    return isAboveBound(bounds, entry);
  }

  @Nullable
  public Boolean learn(int id, double entry) {
    CalibrationBounds bounds = store.bounds.get(id);
    if (bounds == null) {
      bounds = new CalibrationBounds();
      store.bounds.put(id, bounds);
    }

    if (entry > minRssi) {
      // Default bounds have upper below lower and mark an unlearned id. The first accepted reading
      // sets both bounds to that value. The result stays null until a later reading makes upper
      // exceed lower.
      if (bounds.upper < bounds.lower) {
        bounds.lower = entry;
        bounds.upper = entry;
      } else {
        double lastUpper = bounds.upper;
        double lastLower = bounds.lower;
        // A reading beyond a bound pulls it 5% of the way out, and one inside pulls it 0.5% in.
        // Example: bounds -60/-60 and entry -50 give upper -60*0.95 + 0.05*-50 = -59.5 and lower
        // -60*0.995 + 0.005*-50 = -59.95.
        double breakOffU = (entry > bounds.upper) ? 0.95 : 0.995;
        double breakOffD = (entry < bounds.lower) ? 0.95 : 0.995;
        bounds.upper = bounds.upper * breakOffU + (1 - breakOffU) * entry;
        bounds.lower = bounds.lower * breakOffD + (1 - breakOffD) * entry;
      }
    }

    // The save is scheduled even when the reading was below minRssi and changed nothing.
    Scheduler.schedule(1000, saveTask);
    Boolean result = isAboveBound(bounds, entry);

    // The mean is set only once, from the first reading judged above the bound.
    if (Boolean.TRUE.equals(result) && bounds.mean == 0) {
      bounds.mean = entry;
    }

    return result;
  }

  @Nullable
  @Contract(pure = true)
  private Boolean isAboveBound(@NonNull CalibrationBounds bounds, double entry) {
    if (bounds.upper > bounds.lower) {
      double threshold = bounds.lower * 1.05;
      if (!(threshold > minRssi))
        threshold = bounds.lower;

      return entry >= threshold;
    }

    return null;
  }

  @Override
  public void release(@Nullable Object owner) {
    // A release with no holders left is logged and ignored, so the count never goes negative.
    if (refCount == 0) {
      Diagnostics.logException(new Exception("release called on a released object"));
      return;
    }

    super.release(owner);
    refCount--;

    if (refCount == 0) {
      super.release(this);
      instance = null;
    }
  }

  @SuppressLint("UseSparseArrays")
  private static final class CalibrationStore extends BinarySerialized {
    public HashMap<Integer, CalibrationBounds> bounds;

    public CalibrationStore() {
      super(CalibrationStore.class.getCanonicalName());
    }
  }

  public static final class CalibrationBounds extends BinarySerialized {
    public double upper;
    public double lower;
    public double mean;

    public CalibrationBounds() {
      super(RssiCalibrator.TAG);
      // Upper starts below lower, which makes the bounds count as unlearned until learn sets them.
      upper = -100;
      lower = -20;
      mean = 0;
    }

    @Override
    public String toString() {
      return MessageFormat.format("bounds: upper: {0}, lower: {1}", upper, lower);
    }
  }
}
