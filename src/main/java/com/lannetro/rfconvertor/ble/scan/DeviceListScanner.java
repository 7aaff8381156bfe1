/*
 * Keeps one shared tracker of every bridge beacon with a positive parsed id, with no signal
 * cutoff. It lists the devices of one type, strongest signal first. Holders are counted: each
 * getInstance must be matched by one release. The last release clears the tracked devices,
 * releases the shared MaxDistanceTracker taken in the constructor, and drops the instance. Scans
 * enter through the base addScanResult. listByType and findByType read the resulting devices map.
 * recordRssi only forwards readings to the MaxDistanceTracker.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.lannetro.rfconvertor.codec.HexUtils;
import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

@SuppressWarnings("all")
public class DeviceListScanner extends DeviceTracker {
    // region fields
    private static DeviceListScanner instance;
    private static int refCount;

    private boolean allowZero = false;
    private HashSet<Integer> seen = new HashSet<Integer>();
    private BridgeBeacon selectedRecord;
    private MaxDistanceTracker calibrator;
    // endregion

    // region properties + init
    public static DeviceListScanner getInstance() {
        if (instance == null)
            instance = new DeviceListScanner();
        refCount++;
        return instance;
    }

    @SuppressLint("UseSparseArrays")
    private DeviceListScanner() {
        super();
        // The distance tracker is itself shared and counted, so it is released exactly once, when
        // this scanner's last holder releases.
        calibrator = MaxDistanceTracker.getInstance();
    }
    // endregion

    // region methods
    private static final Comparator<DeviceInfo> rssiComparator = new Comparator<DeviceInfo>() {
        @Override
        public int compare(DeviceInfo lhs, DeviceInfo rhs) {
            // Strongest RSSI first; equal RSSI compares equal.
            return (lhs.rssi == rhs.rssi) ? 0 : (lhs.rssi > rhs.rssi) ? -1 : 1;
        }
    };

    /**
     * Builds a fresh DeviceInfo for each tracked device whose beacon id equals typeId, then sorts
     * the list strongest first. Returns an empty list when none match.
     */
    public synchronized ArrayList<DeviceInfo> listByType(int typeId) {
        ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();

        for (Map.Entry<Long, DeviceEntry> i : devices.entrySet()) {
            BridgeBeacon r = (BridgeBeacon) i.getValue().frame;
            if (r.id != typeId)
                continue;
            // This is the mean RSSI with integer division, which truncates toward zero. For
            // example, a sum of -181 over 2 samples gives -90. Entries in the map always have at
            // least one sample, because expire removes an entry as soon as its count reaches zero.
            int rssi = i.getValue().rssiSum / i.getValue().count;
            int challenge = (int) ((BridgeBeacon) i.getValue().frame).challenge;
            int branch = ((BridgeBeacon) i.getValue().frame).branch;
            int index = ((BridgeBeacon) i.getValue().frame).index;
            // The constructor takes its arguments in the order channel, version, level. So
            // challenge is stored as channel, index as version, and branch as level.
            result.add(new DeviceInfo(typeId, ((BridgeBeacon) i.getValue().frame).subId, rssi, i.getKey(), challenge, index, branch));
        }

        Collections.sort(result, rssiComparator);
        return result;
    }

    public static class DeviceInfo {
        public final int type;
        public final int id;
        public final int rssi;
        public final String address;
        public final int channel;
        public final int version;
        public final int level;

        public DeviceInfo(int typeId, int subId, int signal, long mac, int channel, int version, int level) {
            type = typeId;
            id = subId;
            rssi = signal;
            // The long MAC key is turned back into text by HexUtils, so address holds the
            // formatted address rather than a number.
            address = HexUtils.formatHex(mac);
            this.channel = channel;
            this.version = version;
            this.level = level;
        }

        @Override
        public String toString() {
            // The pattern {0,number,#} prints the type with no grouping separators, so 1234 prints
            // as "1234". The parenthesised group lists level, version, channel in that order.
            return MessageFormat.format("({0,number,#},{1}) , {2} , (b:{3},v:{4},c:{5}) , {6}",
                    type, id, address, level, version, channel, rssi);
        }
    }

    @Override
    protected boolean parseAdvertisement(byte[] value, BluetoothDevice address, short rssi) {
        try {
            // Only the id is parsed here. Unlike the other bridge scanners, nothing checks signal
            // strength or the preconnectable flag.
            if (BridgeBeacon.isBridgeBeacon(value)) {
                long subId = BridgeBeacon.parseId(value);
                // allowZero is false, so only ids above zero are tracked.
                if (subId > 0 || (subId < 0 && allowZero)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * Returns the first tracked device whose beacon id matches, paired with its BluetoothDevice,
     * or null if none does. It also stores the match as the selected record. When several devices
     * match, HashMap order decides which one is returned.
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

    /**
     * Only forwards the reading for typeId to the shared distance tracker; nothing in this class
     * reads the result.
     */
    public void recordRssi(int typeId, double entry) {
        calibrator.updateThreshold(typeId, entry);
    }
    // endregion

    // region released
    @Override
    public void release(Object owner) {
        // A release with no holders left is logged and ignored, so the holder count never goes
        // negative.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        refCount--;

        // The last holder clears the tracked data, gives up the distance tracker and forgets the
        // instance.
        if (refCount == 0) {
            super.release(this);
            calibrator.release(this);
            instance = null;
        }
    }
    // endregion
    @Override
    public void onTick() {

    }
}
