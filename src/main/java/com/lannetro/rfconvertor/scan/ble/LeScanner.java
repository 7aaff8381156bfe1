/*
 * Runs the pre-Lollipop Bluetooth LE scan through BluetoothAdapter.startLeScan and restarts it
 * every second while it is active. Each result is handed to Environment.post and then reaches the
 * listener held by the Scanner base class; isThrottled is always false.
 */
package com.lannetro.rfconvertor.scan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.TimeKeeper;

@SuppressWarnings("deprecation")
public final class LeScanner extends Scanner {

	private long lastStart;

	/**
	 * Stops and restarts the scan, then reschedules itself one second later; the chain ends when a
	 * restart fails or stopScanning cancels it.
	 */
	private final Scheduler.Callback restartTask = new Scheduler.Callback() {

		public void execute() {
			adapter.stopLeScan(leCallback);
			if (adapter.startLeScan(leCallback)) {
				Scheduler.schedule(1000, this);
			}
		}
	};

	private final BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {

		// Each result posts its own notifier with its own values, so several results before the
		// notifiers run are all delivered.
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			final long timestamp = TimeKeeper.currentTime();
			final Runnable notifier = new Runnable() {

				@Override
				public void run() {
					if (listener != null) {
						listener.onDeviceFound(device, (short) rssi, scanRecord, timestamp);
					}
				}
			};

			Environment.post(notifier);
		}
	};

	private LeScanner() {
	}

	public static LeScanner create() {
		return new LeScanner();
	}

	@Override
	protected boolean startScanning() {
		if (adapter.startLeScan(leCallback)) {
			lastStart = System.currentTimeMillis();
			Scheduler.schedule(1000, restartTask);
			return true;
		}
		return false;
	}

	@Override
	protected void stopScanning() {
		restartTask.cancel();
		lastStart = 0;
		adapter.stopLeScan(leCallback);
	}

	@Override
	public void release(Object owner) {
		super.release(this);
	}

	@Override
	protected boolean isThrottled()
	{
		return false;
	}
}
