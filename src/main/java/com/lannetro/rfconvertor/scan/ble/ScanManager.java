/*
 * Drives the app's Bluetooth LE scanning as one shared, reference-counted instance. It picks one
 * Scanner by API level (LeScanner below 21, LollipopScanner below 24, ThrottledScanner otherwise),
 * starts it when the first owner acquires it and stops it once the owner set is empty. Every
 * result is stored as the current device, RSSI, record and time, and results whose 0xff data is an
 * extended or bridge beacon fire onBeaconFound. It also watches the adapter state: startScan asks
 * for the adapter to be enabled when it is off, and a switch to on restarts the scan and fires
 * onBluetoothOn.
 */
package com.lannetro.rfconvertor.scan.ble;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.lannetro.rfconvertor.codec.ByteUtils;
import com.lannetro.tools.connectivity.BluetoothMonitor;
import com.lannetro.tools.connectivity.PackageWatcher;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.detect.ExtendedBeacon;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.HashSet;

public class ScanManager extends ReleasableObject {

	private static final String TAG = "b";

	private static ScanManager instance;
	private static int refCount;

	/**
	 * True only after scanner.start succeeded; startScan clears it before trying, so a failed
	 * start, or a start while the adapter is off, leaves it false.
	 */
	private boolean running = false;
	private boolean pending = false;

	private BluetoothDevice device;
	private short rssi;
	private byte[] scanRecord;
	private long timestamp;
	private long lastSeen;

	/**
	 * The API level is checked once here; getPostponeMillis relies on this being a
	 * ThrottledScanner from API 24 on.
	 */
	private final Scanner scanner = Build.VERSION.SDK_INT < 21 ? LeScanner.create() :
			Build.VERSION.SDK_INT < 24 ? LollipopScanner.create() : ThrottledScanner.create();
	private final Scanner.ScanListener scanListener = new Scanner.ScanListener() {

		// Every result becomes the current device, RSSI and record. lastSeen, firstSeen and
		// onBeaconFound react only when the 0xff TLV value passes one of the beacon checks.
		@Override
		public void onDeviceFound(final BluetoothDevice device, final short rssi, final byte[] scanRecord, final long timestamp) {
			ScanManager.this.device = device;
			ScanManager.this.rssi = rssi;
			ScanManager.this.scanRecord = scanRecord;
			ScanManager.this.timestamp = timestamp;
			try {
				byte[] scanData = ByteUtils.findTlvValue(scanRecord, (byte) 0xff);
				if (ExtendedBeacon.isExtendedBeacon(scanData) || BridgeBeacon.isBridgeBeacon(scanData)) {
					ScanManager.this.lastSeen = timestamp;
					if (firstSeen == 0) {
						firstSeen = timestamp;
					}
					onBeaconFound.invokeAll();
				}
			} catch (Exception e) {
				Diagnostics.logException(TAG, e);
			}
		}
	};

	public final Event<ScanManager> onBeaconFound = new Event<ScanManager>(this);
	public final Event<ScanManager> onStop = new Event<ScanManager>(this);
	public final Event<ScanManager> onDeviceListChanged = new Event<ScanManager>(this);
	public final Event<ScanManager> onError = new Event<ScanManager>(this);
	public final Event<ScanManager> onBluetoothOn = new Event<ScanManager>(this);

	private ProgressDialog progressDialog;
	private AlertDialog settingsDialog;
	private BluetoothMonitor bluetoothState = BluetoothMonitor.getInstance();
	private PackageWatcher storage;
	private boolean awaitingPowerOn;

	private HashSet<Object> owners = new HashSet<>();
	private long previousSeen;
	private long firstSeen = 0;

	private final Event.Observer<BluetoothMonitor> bluetoothStateObserver = new Event.Observer<BluetoothMonitor>(this) {

		@Override
		public void action(final BluetoothMonitor sender, final Object... args) {
			// args[0] carries the new adapter state as an Integer.
			int state = (Integer) args[0];
			Diagnostics.writeLog(
					Log.INFO, TAG,
					running + " ble state: " + state);
			if (state == BluetoothAdapter.STATE_OFF) {
				if (awaitingPowerOn) {
					awaitingPowerOn = false;
					restartTask.cancel();
					Scheduler.schedule(10000, restartTask);
				} else {
					// If scanning was on when the adapter went off, startScan finds it disabled
					// and asks the monitor to enable it; running stays false until the STATE_ON
					// branch starts the scan again.
					if (running) {
						running = false;
						Diagnostics.writeLog(Log.INFO, TAG, "start scanning after off");
						startScan();
					}
				}
			} else if (state == BluetoothAdapter.STATE_ON) {
				dismissProgress();
				dismissBluetoothDialog();
				watchdog.cancel();
				// Stopping first clears the scanner's listener; otherwise Scanner.start would see
				// the old listener and return true without starting a scan on the re-enabled
				// adapter.
				stopScan();
				startScan();
				onBluetoothOn.invokeAll();
			}
		}
	};

	/**
	 * When run, shows the settings dialog if Bluetooth is still off, and closes the progress
	 * dialog either way.
	 */
	private final Scheduler.Callback watchdog = new Scheduler.Callback() {

		@Override
		public void execute() {
			if (!bluetoothState.isEnabled()) {
				Diagnostics.writeLog(Log.ERROR, TAG, "ble watchdog expire");
				showBluetoothDialog();
			}
			dismissProgress();
		}
	};

	/**
	 * Scheduled ten seconds after an OFF state that arrives while awaitingPowerOn is set, to try
	 * the scan again.
	 */
	private final Scheduler.Callback restartTask = new Scheduler.Callback() {

		@Override
		public void execute() {
			startScan();
		}
	};

	private ScanManager() {
		this.bluetoothState.stateChanged.attachObserver(bluetoothStateObserver);
		this.storage = PackageWatcher.getInstance();
	}

	public static ScanManager getInstance() {
		if (instance == null) {
			instance = new ScanManager();
		}
		refCount++;
		return instance;
	}

	public boolean isRunning() {
		return running;
	}
	
	public BluetoothDevice getDevice() {
		return device;
	}

	public short getRssi() {
		return rssi;
	}

	public byte[] getScanRecord() {
		return scanRecord;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isThrottled() {
		return scanner.isThrottled();
	}

	/**
	 * Example: owner A makes the set size 1 and starts the scan; owner B added while running gets
	 * false although scanning goes on; any owner added after a failed start retries, since running
	 * is false. The HashSet holds a repeated owner once.
	 */
	public boolean acquire(final Object owner) {
		owners.add(owner);
		if (owners.size() == 1 || !running) {
			return startScan();
		}
		return false;
	}

	/**
	 * Removing an unknown owner stops the scan only when the set is already empty.
	 */
	public void removeOwner(final Object owner) {
		owners.remove(owner);
		if (owners.isEmpty()) {
			stopScan();
		}
	}

	public boolean forceStart(String source) {
		Diagnostics.writeLog(Log.DEBUG, TAG, "forceStartDiscovery, " + source);
		return startScan();
	}

	/**
	 * Keeps the last beacon time in previousSeen and clears firstSeen, so the next beacon sets a
	 * new first time.
	 */
	public void forceStop() {
		Diagnostics.writeLog(Log.DEBUG, TAG, "forceStopDiscovery");
		stopScan();
		previousSeen = lastSeen;
		firstSeen = 0;
	}

	/**
	 * Returns false while the adapter is off; the scan then starts from the STATE_ON handler once
	 * the monitor reports the adapter on.
	 */
	protected boolean startScan() {
		running = false;
		if (bluetoothState.isEnabled()) {
			running = scanner.start(scanListener);
		} else {
			Diagnostics.writeLog(Log.INFO, TAG, "enable adapter");
			bluetoothState.enable();
		}

		return running;
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private void showBluetoothDialog() {
		// Built once and reused; the system alert window type lets it show from the application
		// context, which is not an Activity.
		if (settingsDialog == null) {
			final Context context = AppContextHolder.getContext();
			settingsDialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
					.setMessage("The application failed to turn on Bluetooth.\n" +
							"Please enable Bluetooth in Settings")
					.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent enableBtIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
							enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(enableBtIntent);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
			settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		if (!settingsDialog.isShowing()) {
			settingsDialog.show();
		}
	}

	private void dismissBluetoothDialog() {
		if (settingsDialog != null) {
			if (settingsDialog.isShowing()) {
				settingsDialog.dismiss();
			}
		}
	}

	protected void stopScan() {
		scanner.stop();
		running = false;
	}

	public long getPostponeMillis(boolean isUserInitiatedScan,
			String source,
			boolean fakeBonus) {
		// Only scans that are not user-initiated, on API 24 and later, are checked against the
		// throttle window; the result is the milliseconds left, or -1 when no wait applies.
		if (Build.VERSION.SDK_INT >= 24 && !isUserInitiatedScan) {
			return ((ThrottledScanner) scanner).getPostponeMillis(fakeBonus, source);
		}

		return -1;
	}
	
	@Override
	public void release(Object owner) {
		// A release with no outstanding getInstance is only logged.
		if (refCount == 0) {
			Diagnostics.logException(new Exception("release called on a released object"));
		} else {
			super.release(owner);
			onBeaconFound.detachObservers(owner);
			onStop.detachObservers(owner);
			onDeviceListChanged.detachObservers(owner);
			onError.detachObservers(owner);
			onBluetoothOn.detachObservers(owner);
			// The last release stops and releases the scanner, lets go of the Bluetooth and
			// package monitors, and clears instance so getInstance builds a new manager.
			if (--refCount == 0) {
				super.release(this);
				scanner.release(this);
				bluetoothState.release(this);
				storage.release(this);
				instance = null;
			}
		}
	}
}
