/*
 * Base for the scanners: it holds the default adapter, the report logger and the current listener,
 * and guards the subclass hooks startScanning and stopScanning. A non-null listener marks an
 * active scan.
 */
package com.lannetro.rfconvertor.scan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lannetro.rfconvertor.ble.report.ReportLogger;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

public abstract class Scanner extends ReleasableObject {

	protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	protected ReportLogger reportLogger = ReportLogger.getInstance();
	protected ScanListener listener = null;

	protected abstract boolean startScanning();

	protected abstract void stopScanning();

	protected abstract boolean isThrottled();

	protected Scanner() {
	}

	/**
	 * With a listener already set it returns true without calling startScanning and swaps in the
	 * new listener; an exception from startScanning is logged and counts as false.
	 */
	public final boolean start(final ScanListener listener) {
		boolean result = false;
		if (this.listener == null) {
			try {
				result = startScanning();
			} catch (Exception e) {
				Diagnostics.logException(e);
			}
		} else {
			result = true;
		}
		if (result) {
			this.listener = listener;
		}
		return result;
	}

	/**
	 * The listener is cleared even if stopScanning throws, so the next start calls startScanning
	 * again.
	 */
	public final void stop() {
		if (this.listener != null) {
			try {
				stopScanning();
			} catch (Exception e) {
				Diagnostics.logException(e);
			}
			this.listener = null;
		}
	}

	@Override
	public void release(Object owner) {
		stop();
		// the report logger is held once, so it goes back with the last release only
		if (owner == this) reportLogger.release(this);
		super.release(owner);
	}

	public interface ScanListener {

		void onDeviceFound(BluetoothDevice device, short rssi, byte[] scanRecord, long capturedMillis);
	}
}
