/*
 * Keeps one shared tracker of preconnectable bridge beacons that are heard at or above a signal
 * cutoff, and fires changed for each one it accepts. Every getInstance call counts one holder and
 * must be matched by one release. Only the last release clears the tracked devices and drops the
 * instance, so a later getInstance builds a fresh one. Scans arrive through the base tracker's
 * addScanResult, which asks parseAdvertisement whether to count them. findByType then looks up a
 * tracked device by beacon id.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("all")
public class AdvertisingScanner extends DeviceTracker {
    private static final String TAG = "f";
    private static AdvertisingScanner instance;
    private static int refCount;

    private boolean allowZero = false;
    private HashSet<Integer> seen = new HashSet<Integer>();
    private BridgeBeacon selectedRecord;
    /**
     * Advertisements weaker than this are rejected before any parsing. For example, a beacon heard
     * at -95 fails the test -95 < -90 and is never tracked.
     */
    private short rssiThreshold = -90;
    private BridgeBeacon lastBeacon;
    public Event<AdvertisingScanner> changed = new Event<>(this);

    public static AdvertisingScanner getInstance() {
        if (instance == null)
            instance = new AdvertisingScanner();

        refCount++;
        return instance;
    }

    @SuppressLint("UseSparseArrays")
    private AdvertisingScanner() {
        super();
    }

    @Override
    protected boolean parseAdvertisement(byte[] value, BluetoothDevice address, short rssi) {
        try {
            if (BridgeBeacon.isBridgeBeacon(value)) {
                if (rssi < rssiThreshold)
                    return false;

                BridgeBeacon record = BridgeBeacon.parseBridgeBeacon(value);
                if (record.preconnectable) {
                    // lastBeacon is set before the id check, so it can hold a beacon whose id was
                    // then rejected.
                    lastBeacon = record;
                    // allowZero is false, so only positive ids pass here. An id of 0 or below is
                    // not counted.
                    if (record.id > 0 || (record.id < 0 && allowZero)) {
                        selectedRecord = record;
                        // Listeners run before addScanResult has added this sample to the device
                        // counts, so they see the counts from before the scan.
                        changed.invokeAll();
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    @Override
    public void onTick() {
        // do nothing
    }

    /**
     * Returns the first tracked device whose beacon id equals typeId, paired with its
     * BluetoothDevice, and also makes that beacon the selected record. Returns null when nothing
     * matches. HashMap iteration has no defined order, so when several devices share the id, which
     * one is returned is unspecified.
     */
    public synchronized Map.Entry<BluetoothDevice, BridgeBeacon> findByType(int typeId) {
        Map.Entry<BluetoothDevice, BridgeBeacon> bestResult = null;
        for (Map.Entry<Long, DeviceEntry> i : devices.entrySet()) {
            BridgeBeacon r = (BridgeBeacon) i.getValue().frame;
            if (r.id == typeId) {
                selectedRecord = r;
                BluetoothDevice device = deviceAddresses.get(i.getKey());
                bestResult = new AbstractMap.SimpleEntry<BluetoothDevice, BridgeBeacon>(device, r);
                break;
            }
        }

        return bestResult;
    }

    public BridgeBeacon getLastBeacon() {
        return lastBeacon;
    }

    @Override
    public void release(Object owner) {
        // A release when no holders remain is logged and ignored, so the count never goes below
        // zero.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        // Each holder's changed observers are detached here; the base release handles the base
        // events.
        changed.detachObservers(owner);
        refCount--;

        // Only the last holder's release clears the shared device data and forgets the instance.
        if (refCount == 0) {
            super.release(this);

            instance = null;
        }
    }
}
