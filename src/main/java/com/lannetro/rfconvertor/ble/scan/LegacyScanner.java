/*
 * Keeps one shared tracker of bridge beacons that are not marked preconnectable and have a
 * positive id, with no signal cutoff. Holders are counted: each getInstance must be matched by one
 * release. The last release clears the tracked devices and drops the instance. Scans enter through
 * the base addScanResult, which consults parseAdvertisement. findByType and getLastBeacon read the
 * outcome. No event is raised by this class itself.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("all")
public class LegacyScanner extends DeviceTracker {
    private static LegacyScanner instance;
    private static int refCount;

    private boolean allowZero = false;
    private HashSet<Integer> seen = new HashSet<Integer>();
    private BridgeBeacon selectedRecord;
    private BridgeBeacon lastBeacon;

    public static LegacyScanner getInstance() {
        if (instance == null)
            instance = new LegacyScanner();

        refCount++;
        return instance;
    }

    @SuppressLint("UseSparseArrays")
    private LegacyScanner() {
        super();
    }

    @Override
    protected boolean parseAdvertisement(byte[] value, BluetoothDevice address, short rssi) {
        try {
            if (BridgeBeacon.isBridgeBeacon(value)) {
                BridgeBeacon record = BridgeBeacon.parseBridgeBeacon(value);
                // Only beacons with the preconnectable flag cleared are considered. Flagged ones
                // are rejected without touching lastBeacon.
                if (!record.preconnectable) {
                    // lastBeacon is set before the id check, so it may hold a beacon whose id of 0
                    // or below was then rejected.
                    lastBeacon = record;
                    if (record.id > 0 || (record.id < 0 && allowZero)) {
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
     * Returns the first tracked device with beacon id typeId, paired with its BluetoothDevice, or
     * null if none matches. HashMap order decides between several matches.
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
        // A release with no holders left is logged and ignored, so the count never goes negative.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        refCount--;

        // The last holder clears the shared device data and forgets the instance.
        if (refCount == 0) {
            super.release(this);
            instance = null;
        }
    }

}
