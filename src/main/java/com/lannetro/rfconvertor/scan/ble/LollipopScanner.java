/*
 * Scans for Bluetooth LE devices with the BluetoothLeScanner API as one shared, reference-counted
 * instance. The base Scanner's start and stop call startScanning and stopScanning. Every result,
 * single or batched, passes through onScanResult to the listener with its RSSI, raw record bytes
 * and a TimeKeeper time. Report messages mark each start, each stop and the first result of a
 * session.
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

import java.util.List;

@SuppressLint("NewApi")
public final class LollipopScanner extends Scanner {

	private static final String TAG = "d";
	private static LollipopScanner instance;
	private static int refCount;

	private BluetoothLeScanner leScanner;
	private ScanSettings settings;
	private long lastStart;

	private boolean firstResultReceived;

	private final ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			Log.e(TAG, "onBatchScanResults ");
			// Batched results are replayed one at a time through onScanResult, using -1 as the
			// callback type.
			for (final ScanResult result : results) {
				onScanResult(-1, result);
			}
		}

		@Override
		public void onScanFailed(final int errorCode) {
			Diagnostics.writeLog(Log.ERROR, TAG, "onScanFailed " + errorCode);
		}

		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			if (listener != null && result != null) {
				final ScanRecord scanRecord = result.getScanRecord();

				// A result without a parsed record is delivered with an empty array rather than
				// null.
				final byte[] record = scanRecord == null ? new byte[0] : scanRecord.getBytes();
				// stopScanning resets this, so the first result of each scan session is reported
				// once.
				if (!firstResultReceived) {
					firstResultReceived = true;
					reportLogger.log(new BaseMessage(MessageType.MESSAGE, "firstScanResult"));
				}
				listener.onDeviceFound(result.getDevice(), (short) result.getRssi(), record, TimeKeeper.currentTime());
			}
		}
	};

	/**
	 * Flushes results the scanner still holds into scanCallback and reschedules itself to run
	 * again 100 ms later.
	 */
	private Scheduler.Callback flushTask = new Scheduler.Callback() {
		@Override
		public void execute() {
			leScanner.flushPendingScanResults(scanCallback);
			Scheduler.schedule(100, this);
		}
	};

	/**
	 * Zero report delay delivers results one by one in low-latency mode; on API 23 and later one
	 * advertisement makes a match, matches are sticky and every match is reported.
	 */
	private LollipopScanner() {
		final ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setReportDelay(0);
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		if (Build.VERSION.SDK_INT >= 23) {
			builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
			builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
			builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}
		settings = builder.build();
		firstResultReceived = false;
	}

	public static LollipopScanner create() {
		if (instance == null) {
			instance = new LollipopScanner();
		}
		refCount++;
		return instance;
	}

	@Override
	protected boolean startScanning() {
		leScanner = adapter.getBluetoothLeScanner();
		if (leScanner != null) {
			lastStart = System.currentTimeMillis();
			// Null filters let every advertising device through.
			leScanner.startScan(null, settings, scanCallback);
			reportLogger.log(new BaseMessage(MessageType.MESSAGE, "device started scanning"));
			Diagnostics.writeLog(Log.DEBUG, TAG, "start scanning");
			return true;
		}
		return false;
	}

	@Override
	protected void stopScanning() {
		// stopScan can throw IllegalStateException; it is logged, and then firstResultReceived and
		// lastStart keep their old values.
		try {
			if (leScanner != null) {
				Diagnostics.writeLog(Log.DEBUG, TAG, "stop scanning");
				reportLogger.log(new BaseMessage(MessageType.MESSAGE, "device stopped scanning"));
				leScanner.stopScan(scanCallback);
				firstResultReceived = false;
				lastStart = 0;
			}
		} catch (IllegalStateException e) {
			Diagnostics.logException(TAG, "", e);
		}
	}

	@Override
	public void release(Object owner) {
		if (refCount == 0) {
			Diagnostics.logException(new Exception("release called on a released object"));
		} else {
			super.release(owner);
			// The last release hands the instance back as itself, so Scanner.release returns the
			// report logger, and clears instance so the next create builds a fresh scanner.
			if (--refCount == 0) {
				super.release(this);
				instance = null;
			}
		}
	}

	@Override
	protected boolean isThrottled()
	{
		return false;
	}
}
