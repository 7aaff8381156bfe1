/*
 * Filters advertisements for the DeviceTracker base. A record is accepted only if its RSSI meets
 * minRssi and it parses as an extended beacon that is a touch beacon with a positive id. The
 * instance is shared and reference-counted, and configure resets the base tracker with a timeout
 * before setting the RSSI floor.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.bluetooth.BluetoothDevice;

import com.lannetro.tools.detect.ExtendedBeacon;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * The ScanFilter accepts only touch beacons with a positive id whose RSSI reaches the
 * configured minimum.
 */

public class ScanFilter extends DeviceTracker {
    private static ScanFilter instance;
    private static int refCount;
    /**
     * Integer.MIN_VALUE lets every short rssi pass until configure sets a floor.
     */
    private int minRssi = Integer.MIN_VALUE;

    public static ScanFilter getInstance() {
        if (instance == null) {
            instance = new ScanFilter();
        }
        refCount++;

        return instance;
    }

    private ScanFilter() {
    }

    public void configure(long timeout, int minRssi) {
        super.reset(timeout);
        this.minRssi = minRssi;
    }

    @Override
    @SuppressWarnings("unused")
    public void onTick() {
    }

    @Override
    protected boolean parseAdvertisement(byte[] scanRecord, BluetoothDevice device, short rssi) {
        final  boolean result;
        // RSSI is tested first, so weak records are never parsed.
        if(rssi >= minRssi && ExtendedBeacon.isExtendedBeacon(scanRecord)){
            ExtendedBeacon beacon = ExtendedBeacon.parseExtendedBeacon(scanRecord);
            result = beacon.touchBeacon && beacon.id > 0;
        } else result = false;

        return result;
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

}
