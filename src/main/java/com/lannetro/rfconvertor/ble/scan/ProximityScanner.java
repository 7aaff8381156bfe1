/*
 * Tracks extended beacons with positive ids and, on each poll tick, reports the one with the
 * strongest average signal once it is above an entry threshold. Holders are counted: each
 * getInstance must be matched by one release. The last release clears the devices, releases the
 * shared RssiCalibrator and drops the instance. Calibration calls are passed straight to that
 * calibrator. setThresholds sets both the entry threshold and the calibrator's minimum RSSI.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.lannetro.tools.detect.ExtendedBeacon;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("all")
public class ProximityScanner extends DeviceTracker {
  public static final String TAG = "b";
  public Event<ProximityScanner> changed = new Event<ProximityScanner>(this);

  private static ProximityScanner instance;
  private static int refCount;

  // region fields
  private short threshold;
  private ExtendedBeacon lastSample;
  private ExtendedBeacon closest;

  private boolean allowZero = false;
  private HashSet<Integer> seen = new HashSet<Integer>();
  private short cutoffRssi = -90;
  private RssiCalibrator calibrator;
// endregion

  // region properties + init
  public static ProximityScanner getInstance() {
    if (instance == null)
      instance = new ProximityScanner();

    refCount++;
    return instance;
  }

  /**
   * Returns a copy of the entry with the highest average RSSI, or null when nothing is tracked.
   * The -999 start value makes the first entry always taken, and a tie keeps the earlier one. For
   * example, averages of -70, -55 and -55 yield the first -55 entry. The copy shares the frame,
   * but changing its sums does not touch the tracker.
   */
  public synchronized DeviceEntry getStrongestEntry() {
    int bestRssi = -999;
    DeviceEntry bestDevice = null;
    for (Map.Entry<Long, DeviceEntry> i : devices.entrySet()) {
      int rssi = i.getValue().rssiSum / i.getValue().count;
      if (rssi <= bestRssi && bestRssi != -999)
        continue;
      bestDevice = new DeviceEntry(i.getValue().frame, i.getValue().rssiSum, i.getValue().count);
      bestRssi = rssi;
    }
    return bestDevice;
  }

  public ExtendedBeacon getLastSample() {
    return lastSample;
  }

  public ExtendedBeacon getClosest() {
    return closest;
  }

  @SuppressLint("UseSparseArrays")
  private ProximityScanner() {
    super();
    calibrator = RssiCalibrator.getInstance();
  }
// endregion

  // region methods
  public Boolean recordCalibration(int id, double rssi) {
    return calibrator.learn(id, rssi);
  }

  public Boolean checkRange(int id, double rssi) {
    return calibrator.evaluate(id, rssi);
  }

  /**
   * When the id has no learned bounds, the default bounds returned here are not stored in the
   * calibrator.
   */
  public RssiCalibrator.CalibrationBounds getBounds(int id) {
    RssiCalibrator.CalibrationBounds bounds = calibrator.getBounds(id);
    if (bounds == null)
      return new RssiCalibrator.CalibrationBounds();

    return bounds;
  }

  @Override
  protected boolean parseAdvertisement(byte[] value, BluetoothDevice address, short rssi) {
    try {
      if (ExtendedBeacon.isExtendedBeacon(value)) {
        // lastSample is replaced by every extended beacon that parses, including ones whose id is
        // then rejected.
        lastSample = ExtendedBeacon.parseExtendedBeacon(value);
        if (lastSample.id > 0 || (lastSample.id < 0 && allowZero))
          return true;
      }
    } catch (Exception ex) {
      return false;
    }

    return false;
  }

  @Override
  public void onTick() {
    DeviceEntry entry = getStrongestEntry();
    if (entry == null || entry.count <= 0)
      return;

    // With threshold -70, an average of -65 updates closest and fires bestChanged, while an
    // average of -70 does not. The event repeats on every tick while the device stays above the
    // threshold.
    if (entry.rssiSum / entry.count > threshold) {
      closest = (ExtendedBeacon) entry.frame;
      bestChanged.invokeAll();
    }
  }

  /**
   * Returns the first tracked frame whose id equals typeId, or null. HashMap order decides between
   * several matches.
   */
  public synchronized ExtendedBeacon findByType(int typeId) {
    ExtendedBeacon record = null;
    for (Map.Entry<Long, DeviceEntry> i : devices.entrySet()) {
      ExtendedBeacon r = (ExtendedBeacon) i.getValue().frame;
      if (r.id == typeId) {
        record = r;
        break;
      }
    }

    return record;
  }
// endregion

  // region public methods
  public void setThresholds(byte cutoff, byte entry) {
    cutoffRssi = cutoff;
    calibrator.setMinRssi(cutoff);
    threshold = entry;
  }
  // endregion

  // region released methods
  @Override
  public void release(Object owner) {
    if (refCount == 0) {
      Diagnostics.logException(new Exception("release called on a released object"));
      return;
    }

    super.release(owner);
    changed.detachObservers(owner);
    refCount--;

    // The last holder also releases the calibrator taken in the constructor.
    if (refCount == 0) {
      super.release(this);
      calibrator.release(this);
      instance = null;
    }
  }
// endregion
}
