/*
 * Scans with the BluetoothLeScanner API on API 24 and later and spaces out scan starts using a
 * persisted history of start times. The history lives in a ScanHistory saved through
 * BinarySerialized; entries older than 30 s are dropped when the shared instance is built, and
 * each change schedules a save one second later. A start that comes too soon is deferred with
 * postponeTask and reported through isThrottled. Results go to the listener while per-session
 * counters track how many arrived and the gaps between them.
 */
package com.lannetro.rfconvertor.scan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Log;

import com.lannetro.rfconvertor.events.BaseMessage;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.TimeKeeper;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public final class ThrottledScanner extends Scanner {

	private static final String TAG = "e";
	private static ThrottledScanner instance;
	private static int refCount;

	private BluetoothLeScanner leScanner;
	private ScanSettings settings;

	/**
	 * Start times in milliseconds, oldest first, since each start appends.
	 */
	private ScanHistory history;
	/**
	 * Per-session statistics, reset on each allowed start: the result count and the sum of gaps
	 * between successive results.
	 */
	private long scanCount;
	private long scanStart;
	private long lastResultTime;
	private long totalDelta;
	private long postponeMillis;
	private boolean postponed;
	private boolean firstResultReceived;
	private final ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			for (final ScanResult result : results) {
				onScanResult(-1, result);
			}
		}

		@Override
		public void onScanFailed(final int errorCode) {
			super.onScanFailed(errorCode);
			Diagnostics.writeLog(Log.DEBUG, TAG, "onScanFailed " + errorCode);
			// A failed start drops the newest recorded start time, so it does not count toward the
			// window.
			history.timestamps.remove(history.timestamps.size() - 1);
			Scheduler.schedule(1000, saveTask);
		}

		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			if (listener != null && result != null) {
				final ScanRecord scanRecord = result.getScanRecord();
				final byte[] record = scanRecord == null ? new byte[0] : scanRecord.getBytes();
				if (!firstResultReceived) {
					firstResultReceived = true;
					reportLogger.log(new BaseMessage(MessageType.MESSAGE, "firstScanResult"));
				}

				// stats
				scanCount++;
				long now = System.currentTimeMillis();
				// The first gap is measured from the scan start, since startScanning sets
				// lastResultTime just before starting.
				long delta = now - lastResultTime;
				totalDelta += delta;
				lastResultTime = now;

				listener.onDeviceFound(result.getDevice(), (short) result.getRssi(), record, TimeKeeper.currentTime());
			}
		}
	};
	/**
	 * Calls startScanning directly: the base class already holds the listener, because the
	 * deferred call returned true.
	 */
	private Scheduler.Callback postponeTask = new Scheduler.Callback() {
		@Override
		public void execute() {
			startScanning();
		}
	};
	private Scheduler.Callback saveTask = new Scheduler.Callback() {
		@Override
		public void execute() {
			history.saveState();
		}
	};

	private ThrottledScanner() {
		ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setReportDelay(0);
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		if (Build.VERSION.SDK_INT >= 23) {
			builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
			builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
			builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}
		settings = builder.build();
		firstResultReceived = false;

		this.history = new ScanHistory(TAG);
		if (!this.history.readState()) {
			this.history.timestamps = new ArrayList<>();
			this.history.saveState();
		}

		Iterator<Long> iterator = history.timestamps.iterator();
		long now = System.currentTimeMillis();
		while (iterator.hasNext()) {
			Long next = iterator.next();
			// Entries older than 30 s cannot affect the window and are dropped; the pruned list is
			// written with the next scheduled save.
			if ((now - next) > 30 * 1000) {
				iterator.remove();
			}
		}
	}

	public static ThrottledScanner create() {
		if (instance == null) {
			instance = new ThrottledScanner();
		}
		refCount++;
		return instance;
	}

	@Override
	protected boolean startScanning() {
		leScanner = adapter.getBluetoothLeScanner();
		if (leScanner != null) {
			boolean allowScan = true;
			long now = System.currentTimeMillis();
			// with five recorded starts, a new start waits until the oldest is 30 s old
			if (history.timestamps.size() >= 5) {
				long delta = (now - history.timestamps.get(0));
				if (delta < 30 * 1000) {
					// Example: an oldest start 12 000 ms ago gives 30 000 - 12 000 + 1 000 = 19
					// 000 ms, so the deferred start runs one second after that entry leaves the
					// window.
					postponeMillis = 30 * 1000 - delta + 1000;
					Diagnostics.writeLog(Log.ERROR, "BleScanner",
							"postpone scanning: " + postponeMillis +
									" ,now: " + now + ", old: " + history.timestamps.get(0));
					postponed = true;
					Scheduler.schedule(postponeMillis, postponeTask);
					allowScan = false;
				} else {
					// A start past the window is appended as a sixth entry; stopScanning later
					// drops the oldest to bring the list back to five.
					history.timestamps.add(now);
					Diagnostics.writeLog(Log.DEBUG, "BleScanner",
							"scans: " + history.timestamps.toString());
				}
			} else {
				history.timestamps.add(now);
				Diagnostics.writeLog(Log.DEBUG, "BleScanner",
						"scans: " + history.timestamps.toString());
			}
			// The save is scheduled whether the start was allowed or deferred; a deferred start
			// records no time.
			Scheduler.schedule(1000, saveTask);
			if (allowScan) {
				scanCount = 0;
				scanStart = 0;
				totalDelta = 0;
				lastResultTime = System.currentTimeMillis();
				postponeMillis = 0;
				postponed = false;
				leScanner.startScan(null, settings, scanCallback);
				reportLogger.log(new BaseMessage(MessageType.MESSAGE, "device started scanning"));
				Diagnostics.writeLog(Log.DEBUG, "BleScanner", "start scanning " + (System.currentTimeMillis() - lastResultTime));
			}

			// A deferred start still returns true, so Scanner.start keeps the listener and results
			// reach it once postponeTask starts the scan.
			return true;
		}

		return false;
	}

	@Override
	protected void stopScanning() {
		try {
			if (leScanner != null) {
				// Cancelling postponeTask keeps a deferred start from firing after the scan was
				// stopped.
				postponeTask.cancel();
				reportLogger.log(new BaseMessage(MessageType.MESSAGE, "device stopped scanning"));
				// Only one entry is removed per stop.
				if (history.timestamps.size() > 5) {
					history.timestamps.remove(0);
					Scheduler.schedule(1000, saveTask);
					Diagnostics.writeLog(Log.DEBUG, "BleScanner",
							"scans: " + history.timestamps.toString());
				}
				firstResultReceived = false;
				// Last, since it throws while the adapter is off: the history is trimmed either way.
				leScanner.stopScan(scanCallback);
				Diagnostics.writeLog(Log.DEBUG, "BleScanner", "stop scanning");
			}
		} catch (IllegalStateException e) {
		}
	}

	@Override
	protected boolean isThrottled() {
		return postponed;
	}

	/**
	 * Measures from the fifth-newest start rather than the oldest and adds no extra second.
	 * Example: a fifth-newest start at now - 12 000 gives 18 000 ms to wait; with fewer than five
	 * starts, or a gap of 30 s or more, it returns -1.
	 */
	public long getPostponeMillis(boolean fakeBonus, String source) {
		long now = System.currentTimeMillis();
		int size = history.timestamps.size();
		if (size >= 5) {
			long delta = (now - history.timestamps.get(size - 5));
			if (delta < 30 * 1000) {
				Diagnostics.writeLog(Log.ERROR, "BleScanner",
						"scans: " + history.timestamps.toString() +
								", now: " + now + ", delta: " + delta + ", from: " + source);
				return 30 * 1000 - delta;
			}
		}

		return -1;
	}

	@Override
	public void release(Object owner) {
		if (refCount == 0) {
			Diagnostics.logException(new Exception("release called on a released object"));
		} else {
			super.release(owner);
			// The last release returns the report logger through Scanner.release and clears
			// instance, so the next create reloads the history from storage.
			if (--refCount == 0) {
				super.release(this);
				instance = null;
			}
		}
	}

	/**
	 * Persists the timestamps list through BinarySerialized under the subfolder passed in; when
	 * readState reports false, the scanner starts and saves an empty list.
	 */
	private static class ScanHistory extends BinarySerialized {

		private ArrayList<Long> timestamps;

		public ScanHistory(final String subFolder) {
			super(subFolder);
		}
	}
}
