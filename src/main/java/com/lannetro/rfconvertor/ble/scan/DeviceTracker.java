/*
 * Keeps a rolling record of nearby advertisers, keyed by MAC address, for scanners to build on.
 * addScanResult filters each scan through the subclass's parseAdvertisement. Each accepted scan is
 * appended to a time-ordered history and added into a per-device running RSSI sum and count.
 * expire later walks the history from its oldest end and subtracts old samples out again. A
 * device's entry is removed, and deviceRemoved fired, when its count falls to zero. Readers sort
 * these entries by average RSSI. A self-rescheduling poll task calls the subclass's onTick. All
 * methods that touch the maps and history are synchronized on the tracker.
 */
package com.lannetro.rfconvertor.ble.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.lannetro.rfconvertor.codec.ByteUtils;
import com.lannetro.rfconvertor.codec.HexUtils;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.detect.Frame;
import com.lannetro.tools.detect.IntIdFrame;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.TimeKeeper;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

@SuppressWarnings("all")
public abstract class DeviceTracker extends ReleasableObject {
	// region fields
	private static final String tag = "a";
	/**
	 * Orders entries by average RSSI, highest first. For example, averages of -60 and -75 put the
	 * -60 entry first. Averages use integer division, so sums of -121 and -120 over 2 samples both
	 * average -60 and compare equal.
	 */
	private static final Comparator<DeviceEntry> rssiComparator = new Comparator<DeviceEntry>() {
		@Override
		public int compare(DeviceEntry lhs, DeviceEntry rhs) {
			int a = lhs.rssiSum / lhs.count;
			int b = rhs.rssiSum / rhs.count;
			if(a == b)
				return 0;

			return a < b ? 1 : -1;
		}
	};

	/**
	 * rawData and device hold the last scan that got past the data lookup in addScanResult, even
	 * when parseAdvertisement then rejected it.
	 */
	public byte[] rawData;
	public BluetoothDevice device;
	private short lastRssi = Short.MAX_VALUE;
	/**
	 * Holds the entry touched most recently by addScanResult or expire. pollTask reads it to
	 * decide whether onTick runs.
	 */
	private DeviceEntry current;
	private Frame lastRecord;

	/**
	 * Each of these lists is refilled and returned by its getter. Every call hands back the same
	 * list object, so a later call changes what an earlier caller holds.
	 */
	private final ArrayList<DeviceEntry> sortedDevices = new ArrayList<>();
	private final ArrayList<DeviceEntry> nearbyDevices = new ArrayList<>();

	/**
	 * After each run the task schedules itself again with a delay of 50, so it keeps repeating
	 * until stop cancels it. onTick runs only while the current entry has at least one sample.
	 */
	protected Scheduler.Callback pollTask = new Scheduler.Callback() {
		@Override
		public void run() {
			if (current != null && current.count > 0)
				onTick();

			Scheduler.schedule(50, this);
		}
	};

	public final Event<DeviceTracker> deviceAdded = new Event<>(this);
	public final Event<DeviceTracker> deviceRemoved = new Event<>(this);
	public final Event<DeviceTracker> bestChanged = new Event<>(this);
	/**
	 * Samples are appended in arrival order. expire assumes the oldest sample is at the front and
	 * stops at the first one that is still fresh.
	 */
	protected LinkedList<ScanSample> history = new LinkedList<>();

	/**
	 * Both maps use the long parsed from the device's address text as key. devices holds the
	 * running totals, and deviceAddresses holds the BluetoothDevice for the same key.
	 */
	protected final HashMap<Long, DeviceEntry> devices;
	protected final HashMap<Long, BluetoothDevice> deviceAddresses;
	/**
	 * Subclasses decide whether a manufacturer value is counted and may update their own state
	 * along the way. Returning false keeps the scan out of the history and every count.
	 */
	protected abstract boolean parseAdvertisement(byte[] value, BluetoothDevice address, short rssi);
// endregion

	// region properties
	public final HashMap<Long, DeviceEntry> getDevices() {
		return devices;
	}

	public final synchronized ArrayList<DeviceEntry> getSortedDevices() {
		sortedDevices.clear();
		for (Map.Entry<Long, DeviceEntry> i : devices.entrySet()) {
			sortedDevices.add(i.getValue());
		}

		Collections.sort(sortedDevices, rssiComparator);
		return sortedDevices;
	}

	public final synchronized ArrayList<DeviceEntry> getNearbyDevices() {
		nearbyDevices.clear();
		// Calling getSortedDevices also refills the shared sorted list as a side effect.
		ArrayList<DeviceEntry> rssiList = getSortedDevices();

		final int n = rssiList.size();
		if (n > 0) {
			DeviceEntry closest = rssiList.get(0);
			/*
			 * Keep the strongest device and every following one until a device is estimated to be
			 * both more than 1.5 times and more than 3 units farther away than the strongest one.
			 */

			int tail = n;
			// Worked example: if the strongest device is estimated at distance 2, a later device
			// is cut only when it is both above 3 and above 5, so effectively above 5. At distance
			// 10 the cut needs a value above 15 and above 13, so effectively above 15.
			double mid = ByteUtils.rssiToDistance(closest.rssiSum / closest.count);
			for (int i = 1; i < n; i++) {
				DeviceEntry entry = rssiList.get(i);
				double dist = ByteUtils.rssiToDistance(entry.rssiSum / entry.count);
				if (dist > mid * 1.5 && dist > mid + 3) {
					tail = i;
					break;
				}
			}

			// Only entries before the first cut are kept. Anything after it is dropped, even if a
			// later entry would pass the distance test.
			for (int i = 0; i < tail; ++i)
				nearbyDevices.add(rssiList.get(i));
		}

		return nearbyDevices;
	}

	public final DeviceEntry getCurrent() {
		return current;
	}

	public final Frame getLastRecord() {
		return lastRecord;
	}
	// endregion

	@SuppressLint("UseSparseArrays")
	protected DeviceTracker() {
		devices = new HashMap<>();
		deviceAddresses = new HashMap<>();
	}

	// region public methods
	public synchronized void removeDevice(BluetoothDevice address) {
		long mac = HexUtils.parseHex(address.getAddress());
		devices.remove(mac);
		// Its samples go too, so they cannot count against an entry added when it is seen again.
		for (Iterator<ScanSample> i = history.iterator(); i.hasNext(); ) {
			// Addresses are compared as parsed longs, so the match does not depend on how the
			// address text is cased or formatted.
			if (i.next().address == mac)
				i.remove();
		}
	}

	/**
	 * Drops every sample older than ttl from the front of the history and subtracts it from its
	 * device's totals. Example: ttl 5000, now 10000, samples at 3000, 4000 and 6000. The first two
	 * are older than ttl (ages 7000 and 6000) and are dropped. The third has age 4000, so it is
	 * put back and the loop stops.
	 */
	public synchronized void expire(long ttl) {
		// A ttl of zero clears the current entry, the device map and the history at once, without
		// firing deviceRemoved.
		if (ttl == 0) {
			current = null;
			devices.clear();
			history.clear();
			return;
		}

		long now = TimeKeeper.currentTime();

		int size = history.size();
		for (int i = 0; i < size; i++) {
			// The sample is taken off first and pushed back if it is still fresh. This keeps the
			// front of the list as the oldest sample left.
			ScanSample e = history.pollFirst();
			long diff = now - e.timestamp;
			if (diff <= ttl) {
				history.addFirst(e);
				break;
			}

			current = devices.get(e.address);
			if (current == null)
				continue;

			--current.count;
			// Once a device's last sample has aged out, it leaves both maps before the hooks and
			// deviceRemoved run, so listeners no longer find it.
			if (current.count == 0) {
				devices.remove(e.address);
				deviceAddresses.remove(e.address);
				onDeviceRemoved(current);
				deviceRemoved.invokeAll();
			}

			current.rssiSum -= e.rssi;
		}
	}

	/**
	 * Samples older than timeToLive fire removal events through expire. Everything that survives
	 * is then cleared without any event.
	 */
	public final synchronized void reset(long timeToLive) {
		expire(timeToLive);
		history.clear();
		devices.clear();
	}

	public final synchronized boolean addScanResult(BluetoothDevice address, short rssi, byte[] data, long timestamp) {
		// Only negative RSSI values are accepted, so every running sum stays negative and every
		// average is at most -1.
		if (rssi >= 0)
			return false;

		lastRssi = rssi;

		// Only the value stored under TLV type -1 is examined. If the data holds no such value,
		// the scan is ignored before the MAC is even parsed.
		byte[] value = ByteUtils.findTlvValue(data, (byte) -1);
		if (value == null)
			return false;

		long mac = HexUtils.parseHex(address.getAddress());
		boolean isValid = parseAdvertisement(value, address, rssi);

		this.device = address;
		this.rawData = data;

		if (!isValid)
			return false;

		// The frame is parsed again from the same value. What gets stored is this generic frame,
		// whatever the subclass parsed for its own use.
		Frame record = Frame.parseFrame(value);
		current = devices.get(mac);

		ScanSample sampleData = new ScanSample(mac, record, rssi, timestamp);

		history.add(sampleData);

		boolean notifyAdded = false;
		// A new entry starts at zero and is added to the maps before the sample's RSSI is summed
		// in.
		if (current == null) {
			notifyAdded = true;
			current = new DeviceEntry(record);
			devices.put(sampleData.address, current);
		}

		current.rssiSum += sampleData.rssi;
		++current.count;
		// The entry keeps the newest frame, so its fields reflect the latest advertisement from
		// that device.
		current.frame = sampleData.frame;
		deviceAddresses.put(sampleData.address, address);

		// Observers are told about a new device only after its first sample is counted, so its
		// count is already 1.
		if (notifyAdded) {
			onDeviceAdded(current);
			deviceAdded.invokeAll();
		}

		lastRecord = sampleData.frame;

		return true;
	}

	public void start() {
		// Runs the poll task with no delay. After that it reschedules itself.
		Scheduler.schedule(0, pollTask);
	}

	public void stop() {
		pollTask.cancel();
	}
	// endregion

	// region virtual methods
	@Override
	protected void release(Object owner) {
		// Observers are detached per owner. The tracked devices are cleared only when the tracker
		// releases itself.
		deviceAdded.detachObservers(owner);
		deviceRemoved.detachObservers(owner);
		bestChanged.detachObservers(owner);
		// The tracked devices are shared by every holder, so only the last release clears them.
		if (owner == this) {
			history.clear();
			devices.clear();
			deviceAddresses.clear();
		}
		super.release(owner);
	}

	protected void onDeviceAdded(DeviceEntry e) {
	}

	protected void onDeviceRemoved(DeviceEntry device) {
	}

	public abstract void onTick();
	// endregion

	public static final class DeviceEntry {
		public Frame frame;
		public int rssiSum;
		public int count;

		/**
		 * A new entry has no samples, and averaging divides by count, so it must get a sample
		 * before anything averages it.
		 */
		public DeviceEntry(Frame type) {
			frame = type;
			rssiSum = 0;
			count = 0;
		}

		public DeviceEntry(Frame record, int rssi, int cnt) {
			frame = record;
			rssiSum = rssi;
			count = cnt;
		}

		@Override
		public boolean equals(Object o) {
			// Two entries are equal only when they hold the very same frame object, not just equal
			// frame contents.
			if (o instanceof DeviceEntry)
				return frame == ((DeviceEntry)o).frame;

			return false;
		}

		@Override
		public int hashCode() {
			return frame.hashCode();
		}

		@Override
		public String toString() {
			try {
				// This assumes the frame is an IntIdFrame and that count is non-zero. A failed
				// cast or a division by zero is logged and gives an empty string.
				return MessageFormat.format("device type: {0}, version: {1}, rssi: {2}, appearance: {3}, typeId: {4}",
						frame.type, frame.index, rssiSum / count, count, ((IntIdFrame)frame).id);
			} catch (Exception e) {
				Diagnostics.logException(e);
			}

			return "";
		}
	}

	/**
	 * Holds one accepted scan: the parsed MAC, the frame, the RSSI and the caller's timestamp.
	 * expire uses it to subtract that scan again later.
	 */
	public static final class ScanSample implements Serializable {
		public final long address;
		public final Frame frame;
		public final short rssi;
		public final long timestamp;

		public ScanSample(long mac, Frame record, short signalStrength, long scanTime) {
			address = mac;
			frame = record;
			rssi = signalStrength;
			timestamp = scanTime;
		}

		@Override
		public String toString() {
			return MessageFormat.format("mac: {0}, rssi: {1}", HexUtils.formatHex(address), rssi);
		}
	}

}
