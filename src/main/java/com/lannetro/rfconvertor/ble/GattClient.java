/*
 * Manages one shared BLE central link to a single device, counted by getInstance and release.
 * connect opens the GATT link and arms timeoutTask with a delay taken from the persisted
 * AdaptiveTimeout. Platform callbacks are filtered against the current gattCallback and then
 * handled by onConnectionChange and onRssiRead under the instance lock. Outcomes are recorded by
 * notifyResult and announced through connectionEvent, whose observers can read the link back
 * through getGatt and isConnected. When autoReconnect is set, a failed first connect is retried
 * through reconnectTask, and each successful connect time feeds the saved adaptive timeout.
 */
package com.lannetro.rfconvertor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lannetro.rfconvertor.ble.BleGattBase.Result;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;
import com.lannetro.rfconvertor.ble.settings.AdaptiveTimeout;

import org.jetbrains.annotations.Contract;

/**
 * A BLE central device.<br/>
 * You must call "release" when you done with this object.
 */
public final class GattClient extends ReleasableObject {
	
	private static final String TAG = "f";

	/**
	 * Shared by every getInstance caller until refCount falls back to zero in release.
	 */
	private static GattClient instance;

	@Contract(pure = true)
	public boolean isConnected(){
		return state == ConnectionState.CONNECTED;
	}

	@Contract(pure = true)
	public BluetoothGatt getGatt() {
		return gatt;
	}

	//Consts
	private enum ConnectionState {DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING};

	/**
	 * Fires when a connect or disconnect did not finish in time. While CONNECTING, the timeout is
	 * charged to the adaptive timeout and saved. While CONNECTING or DISCONNECTING, the link is
	 * forced closed and TIMEOUT is reported. In any other state disconnect is called with a
	 * TIMEOUT result, which acts only when CONNECTED.
	 */
	private final Scheduler.Callback timeoutTask = new Scheduler.Callback(){
	    @Override
		public void run(){
	    	synchronized (GattClient.this) {
	    		if(isCancelled())
	    			return;
				Diagnostics.writeLog(Log.ERROR, TAG, "timeout, state: " + state);
				if(state == ConnectionState.DISCONNECTING ||  state == ConnectionState.CONNECTING){
					if(state == ConnectionState.CONNECTING){
						saved.adaptiveTimeout.handleTimeout();
						saved.saveState();
					}
					// closeGatt follows the disconnect request and clears gattCallback, so a late
					// disconnect callback from this link is ignored as stale.
					gatt.disconnect();
					closeGatt(gatt);
					notifyResult(new TraceEvent<Result>(GattClient.this, Result.TIMEOUT, "disconnected with timeout"));
				}
				else
					disconnect(new TraceEvent<Result>(GattClient.this, Result.TIMEOUT, "state: " + state));
	    	}
	    }
	};

	/**
	 * Polls RSSI. When readRemoteRssi refuses the request, it tries again after 50 ms; an accepted
	 * read schedules its next poll from onRssiRead.
	 */
	private final Scheduler.Callback rssiTask = new Scheduler.Callback(){
	    @Override
		public void run(){
			synchronized (GattClient.this) {
				if(isCancelled())
					return;
				if(!gatt.readRemoteRssi()){
					Scheduler.schedule(50L, this);
				}
			}
		}
	};

	/**
	 * Runs a retry scheduled by onConnectionChange after a failed first connect. It rearms the
	 * connect timeout, gets a fresh BluetoothDevice from the default adapter by the kept address,
	 * and installs a new gattCallback before connectGatt, so callbacks from the earlier attempt
	 * count as stale.
	 */
	private final Scheduler.Callback reconnectTask = new Scheduler.Callback(){
		@Override
		public void run(){
			Scheduler.schedule(saved.adaptiveTimeout.computeNextTimeout(), timeoutTask);
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());
			gattCallback = createGattCallback();
			// TRANSPORT_LE forces an LE link on API 23 and later; older APIs lack that overload.
			if(Build.VERSION.SDK_INT >= 23) {
				gatt = device.connectGatt(AppContextHolder.getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
			} else {
				gatt = device.connectGatt(AppContextHolder.getContext(), false, gattCallback);
			}
		}
	};

	//Properties
	public final Event<GattClient> connectionEvent = new Event<GattClient>(this);

	//Members
	public BluetoothGatt gatt;
	private BluetoothDevice device;
	private BluetoothGattCallback gattCallback;
	private TraceEvent<Result> connectResult;
	private ConnectionState state = ConnectionState.DISCONNECTED;
	/**
	 * Reconnect attempts after a failed first connect; connect resets it to 0, and retrying stops
	 * once it reaches 3.
	 */
	private int retries;
	private int rssi;
	/**
	 * Result to report for a disconnect in progress. Only the first caller's value is kept, and
	 * notifyResult reports it in place of whatever result ends the disconnect.
	 */
	private TraceEvent<Result> disconnectResult;
	/**
	 * Set only by connect, so times logged after a retry, and the time passed to updateTimeout,
	 * include all earlier attempts.
	 */
	private long connectStartTime;
	private boolean autoReconnect;

	//--saved state
	private SavedState saved = new SavedState(TAG);

	/**
	 * Persists the adaptive connect timeout through BinarySerialized under the id TAG.
	 */
	private static final class SavedState extends BinarySerialized {
		public SavedState(String id) {
			super(id);
		}
		public AdaptiveTimeout adaptiveTimeout;
	}

	private GattClient(){
		// If no saved state can be read, the adaptive timeout starts from 3500 ms and is saved at
		// once.
		if(!saved.readState()) {
			saved.adaptiveTimeout = new AdaptiveTimeout(3500L);
			saved.saveState();
		}
	}

	//Current ref. counting
	private static int refCount = 0;
	/**
	 * Obtain instance.
	 * @return The instance.
	 */
	@NonNull
	public static GattClient getInstance(){
		// Every call, including the one that creates the instance, adds a reference that must be
		// matched by a release.
		if(instance == null) {
			instance = new GattClient();
		}
		++refCount;

		return instance;
	}

	/**
	 * Release and de-reference this instance.
	 * @param consumer Releasing object for observers.
	 */
	@Override
	public void release(Object consumer){
		// Each release detaches the consumer's observers. The last one closes any open link and
		// drops the singleton, so the next getInstance builds a new one that reloads the saved
		// state.
		if(refCount == 0)
			Diagnostics.logException(new Exception("release called on a released object"));
		else {
			super.release(consumer);
			connectionEvent.detachObservers(consumer);

			--refCount;
			if(refCount == 0){
				super.release(this);
				closeCurrentGatt();
				instance = null;
			}
		}
	}

	//Methods
	@NonNull
	@Contract(pure = true)
	public TraceEvent<Result> connect(@NonNull BluetoothDevice device, long connectionTimeout, boolean autoReconnect){
		Diagnostics.writeLog(Log.DEBUG, TAG, "~~ connecting, state: " + state);
		// A new connect is accepted when idle or when it targets the address already in use; any
		// other device gets BUSY, and the link it replaces is closed. The connect timeout comes from
		// the adaptive timeout.
		if(state == ConnectionState.DISCONNECTED || this.device.getAddress().equals(device.getAddress())) {
			// The previous link is closed first, which also cancels pending RSSI and retry tasks
			// and makes the old callback stale.
			closeGatt(gatt);
			this.device = device;
			gattCallback = createGattCallback();
			retries = 0;
			rssi = 0;
			this.autoReconnect = autoReconnect;

			Context context = AppContextHolder.getContext();

			connectStartTime = System.currentTimeMillis();
			Diagnostics.writeLog(Log.DEBUG, TAG, "connecting, time: " + connectStartTime);

			if (Build.VERSION.SDK_INT >= 23) {
				gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
			} else {
				gatt = device.connectGatt(context, false, gattCallback);
			}

			// SUCCESS here only means the attempt started; the outcome arrives later through
			// connectionEvent.
			Scheduler.schedule(saved.adaptiveTimeout.computeNextTimeout(), timeoutTask);
			state = ConnectionState.CONNECTING;
			return new TraceEvent<Result>(this, Result.SUCCESS);
		}
		else{
			return new TraceEvent<Result>(this, Result.BUSY, "already connected to: " + this.device.getAddress());
		}
	}

	/**
	 * Disconnect from device.
	 * @param disconnectResult Result of disconnection.
	 */
	private void disconnect(@NonNull TraceEvent<Result> disconnectResult){
		// RSSI polling stops before the lock is taken. A call while already DISCONNECTING or
		// DISCONNECTED does nothing. Otherwise a 3000 ms timer guards the platform's disconnect
		// callback; if it fires, timeoutTask closes the link itself.
		rssiTask.cancel();

		synchronized (this) {
			switch (state) {
				case DISCONNECTING:
				case DISCONNECTED:
					break;
				default:
					if (this.disconnectResult == null)
						this.disconnectResult = disconnectResult;

					state = ConnectionState.DISCONNECTING;
					Diagnostics.writeLog(Log.ERROR, TAG, "disconnect, state: " + state);
					gatt.disconnect();
					Scheduler.schedule(3000L, timeoutTask);
					break;
			}
		}
	}

	/**
	 * Clearing gattCallback makes any later callback from the closed connection be dropped as
	 * stale; a pending retry is dropped too.
	 */
	private void closeGatt(BluetoothGatt gatt){
		if(gatt != null) {
			gatt.close();
			Diagnostics.writeLog(Log.ERROR, TAG, "close gatt");
			this.gatt = null;
		}
		rssiTask.cancel();
		reconnectTask.cancel();
		// State is reset even when gatt is null, so a caller that needs the earlier state must
		// read it before calling; onConnectionChange copies it first.
		state = ConnectionState.DISCONNECTED;
		gattCallback = null;
		device = null;
	}

	public void closeCurrentGatt() {
		closeGatt(gatt);
	}

	/**
	 * Reached only through the current gattCallback, under the instance lock. Any reported change
	 * cancels the pending connect or disconnect timer.
	 */
	private void onConnectionChange(BluetoothGatt gatt, int status, int newState){
		Diagnostics.writeLog(status == BluetoothGatt.GATT_SUCCESS ? Log.DEBUG : Log.ERROR, TAG, "~~ connection with state: " + newState + ", status: " + status);
		timeoutTask.cancel();

		if(newState == BluetoothProfile.STATE_DISCONNECTED) {
			rssiTask.cancel();
			rssi = 0;
			// State and device are copied because closeGatt clears both, and the branch below and
			// the retry need the values from before the close.
			ConnectionState currentState = this.state;
			BluetoothDevice device = this.device;
			if(currentState != ConnectionState.DISCONNECTING){
				Diagnostics.writeLog(Log.ERROR, TAG, "disconnect, status: " + state);
			}
			closeGatt(gatt);

			long time = System.currentTimeMillis() - connectStartTime;
			Diagnostics.writeLog(status == BluetoothGatt.GATT_SUCCESS ? Log.DEBUG : Log.ERROR, TAG, "disconnected, time: " + time);
			if(currentState == ConnectionState.DISCONNECTING) {
				notifyResult(new TraceEvent<>(this, Result.SUCCESS));
			}else {
				if (currentState == ConnectionState.CONNECTING) {
					// never connected... retry...
					if (retries < 3 && autoReconnect) {
						++retries;
						this.device = device;
						this.state = ConnectionState.CONNECTING;
						timeoutTask.cancel();
						Scheduler.schedule(60L, reconnectTask);
						// do not send out event since we retry
						return;
					} else {
						// failed
						this.gatt = null;
						rssi = 0;
					}
				}

				// either disconnected or failed while connecting
				notifyResult(new TraceEvent<Result>(
						GattClient.this, Result.DISCONNECTED, "disconnected: " + status));
			}
		}
		else if(newState == BluetoothProfile.STATE_CONNECTED){
			long time = System.currentTimeMillis() - connectStartTime;
			Diagnostics.writeLog(Log.DEBUG, TAG, "connected, time: " + time);

			// The measured time includes any retries. It feeds the adaptive timeout and is saved,
			// so later connects start from it.
			this.state = ConnectionState.CONNECTED;
			saved.adaptiveTimeout.updateTimeout(time);
			saved.saveState();

			if(Build.VERSION.SDK_INT >= 21) {
				gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
			}
			// The first RSSI read is issued directly; if it is refused, rssiTask tries again after
			// 50 ms.
			if(!gatt.readRemoteRssi()){
				Scheduler.schedule(50L, rssiTask);
			}
			notifyResult(new TraceEvent<>(this, Result.SUCCESS));
		}
		else
			Diagnostics.writeLog(Log.ERROR, TAG, "unhandle state: " + newState);
	}

	/**
	 * Only a successful read stores the value and schedules the next poll, so one failed read ends
	 * polling.
	 */
	private void onRssiRead(int rssi, int status){
		if(status == BluetoothGatt.GATT_SUCCESS) {
			this.rssi = rssi;

			Scheduler.schedule(50L, rssiTask);
		}
	}

	/**
	 * A pending disconnectResult takes precedence over the result passed in and is consumed. A
	 * timeout-driven disconnect therefore reports TIMEOUT even when the link later reports a
	 * normal close.
	 */
	private void notifyResult(@NonNull TraceEvent<Result> result){
		if(disconnectResult == null)
			connectResult = result;
		else{
			connectResult = disconnectResult;
			disconnectResult = null;
		}
		timeoutTask.cancel();

		connectionEvent.invokeAll();
	}


	@Contract(pure = true)
	@NonNull
	private BluetoothGattCallback createGattCallback(){
		return new BluetoothGattCallback(){
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				synchronized (GattClient.this) {
					if (this != gattCallback)
						return;//stale

					onConnectionChange(gatt, status, newState);
				}
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				synchronized (GattClient.this) {
					if (this != gattCallback)
						return;//stale

					onRssiRead(rssi, status);
				}
			}
		};
	}

}
