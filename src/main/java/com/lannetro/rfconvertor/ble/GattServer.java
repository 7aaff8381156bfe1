/*
 * Serves as the GATT server side of a BLE exchange with one device. accept opens the server, adds
 * the service and asks controller to connect, and controller's connectionEvent then moves the
 * server between CONNECTING, CONNECTED and DISCONNECTED. Outgoing data goes out as notifications
 * of at most 20 bytes on the data characteristic, each next chunk sent once the previous
 * notification is confirmed, under a send timer that scales with the bytes left. Characteristic
 * writes fill a buffer of the length set by expectData until it is full or the receive timer
 * fires. Results reach the caller through the BleGattBase.Callback given to accept, and callbacks
 * and timers run under the instance lock.
 */
package com.lannetro.rfconvertor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.text.MessageFormat;

import org.jetbrains.annotations.Contract;

/**
 * A BLE Server<br/>
 * You MUST call release() when done with the object.
 */
public final class GattServer extends BleGattBase {
	
	private static final String TAG = "g";

	/**
	 * Shared by every getInstance caller until refCount falls back to zero in release.
	 */
	private static GattServer instance;
	
//	[Fields]
	//Consts
	private enum ServerState {DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING};
	
	/**
	 * Runs after each connection result from controller, and treats a non-null gatt as connected.
	 * SUCCESS is reported only for the step out of CONNECTING. On loss, the server is reopened
	 * with a new callback so writes from the old link are dropped. A requested disconnect is then
	 * reported through onDisconnected, and any other loss goes through abort.
	 */
	private final Event.Observer<GattClient> connectionObserver = new Event.Observer<GattClient>(this){
	    @Override
		public void action(GattClient controller, Object... params){
	    	synchronized (GattServer.this) {
				boolean isConnected = controller.getGatt() != null;
				ServerState currentState = state;
	    		if (isConnected) {
	    			state = ServerState.CONNECTED;			
					if(currentState == ServerState.CONNECTING){
						Diagnostics.writeLog(Log.DEBUG, TAG, "connect success");
						callback.onConnectionStateChanged(new TraceEvent<Result>(GattServer.this, Result.SUCCESS));
					}
				}
				else {
					// State becomes DISCONNECTED before abort runs, so abort takes its delivery
					// branch instead of calling cleanup.
					state = ServerState.DISCONNECTED;
					if(server != null) {
						server.close();
						server = null;
						Diagnostics.writeLog(Log.DEBUG, TAG, "open server after close");
						server = bluetoothManager.openGattServer(
								AppContextHolder.getContext(),
								createServerCallback());
					}
					
					if(currentState == ServerState.DISCONNECTING){
						Diagnostics.writeLog(Log.DEBUG, TAG, "disconnect callback");
						callback.onDisconnected();
					}
					else{
						abort(Result.DISCONNECTED, null);
					}
				}						       		
	    	}
	    }
	};

	//Members
	@Nullable private BluetoothGattServerCallback serverCallback;
	private final BluetoothManager bluetoothManager;
	private BluetoothGattServer server;
	private ServerState state;
	/**
	 * Set by a successful accept; every result below is delivered through it.
	 */
	private BleGattBase.Callback callback;
	/**
	 * Bytes of the current send, or null when none is in progress. sentOffset indexes the next
	 * byte to notify, and ackCount is the highest offset already confirmed.
	 */
	private byte[] outgoing;
	private int sentOffset;
	private int ackCount;
	/**
	 * Receive buffer sized by expectData and filled at receivedIndex; null when no receive is
	 * expected. receiveWindow is the timeout rearmed after each partial write.
	 */
	private byte[] incoming;
	private int receivedIndex;
	private long receiveWindow;
	/**
	 * First failure recorded by abort; later aborts keep it until accept clears it.
	 */
	private TraceEvent<BleGattBase.Result> pendingResult;
	private long lastSendTime;
	private BluetoothDevice device;


	// construction
	private GattServer() {
		// The server is opened at construction, so accept normally only has to add the service.
		Context context = AppContextHolder.getContext();
		bluetoothManager = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE));
		controller.connectionEvent.attachObserver(connectionObserver);
		server = bluetoothManager.openGattServer(
				context,
				createServerCallback());

		state = ServerState.DISCONNECTED;
	}

	@NonNull
	@Contract(pure = true)
	private BluetoothGattServerCallback createServerCallback() {
		// The new callback is stored in serverCallback before it is returned, and each handler
		// first checks that it is still current, so opening a new server silences the old one's
		// callbacks. Each write's value is passed whole to onDataReceived.
		serverCallback = new BluetoothGattServerCallback() {
			@Override
			public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
					BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
					int offset, byte[] value) {
				synchronized (GattServer.this) {
					if (serverCallback != this)
						return;

					onDataReceived(value);
				}
			}

			@Override
			public void onNotificationSent(BluetoothDevice device, int status)
			{
				synchronized (GattServer.this) {
					if (serverCallback != this)
						return;

					// The delta since the last chunk is only logged. The confirmation is passed on
					// as sentOffset, the end of the chunk just sent.
					long delta = System.currentTimeMillis() - lastSendTime;
					Diagnostics.writeLog(Log.VERBOSE, TAG, "onNotificationSent , delta:" + delta);
					onNotified(status, sentOffset);
				}
			}
		};
		return serverCallback;
	}

	@NonNull
	@Contract(pure = true)
	public TraceEvent<BleGattBase.Result> accept(@NonNull  BluetoothDevice device, @NonNull BleGattBase.Callback callback, boolean autoReconnect){
		synchronized (this) {
			Diagnostics.writeLog(Log.DEBUG, TAG, "server state: " + state);
			if(state == ServerState.DISCONNECTED) {
				try {
					Context context = AppContextHolder.getContext();

					if(server == null)
						server = bluetoothManager.openGattServer(
								context,
								createServerCallback());

					Diagnostics.writeLog(Log.DEBUG, TAG, "open gatt server");

					if (server.addService(bleService)) {
						Diagnostics.writeLog(Log.DEBUG, TAG, "add service");
						TraceEvent<Result> connectResult = controller.connect(device, 5000L, autoReconnect);
						// A refused connect comes back as FAILURE wrapping controller's result,
						// and state stays DISCONNECTED.
						if (connectResult.type == Result.SUCCESS) {
							this.callback = callback;
							this.pendingResult = null;
							this.outgoing = null;
							this.incoming = null;
							this.device = device;

							state = ServerState.CONNECTING;
							return new TraceEvent<Result>(this, Result.SUCCESS);
						} else
							return new TraceEvent<Result>(this, Result.FAILURE, connectResult);
					}
					
					server.close();
					server = bluetoothManager.openGattServer(
							context,
							createServerCallback());

					if (server.addService(bleService)) {
						Diagnostics.writeLog(Log.DEBUG, TAG, "retry add service");
						TraceEvent<Result> connectResult = controller.connect(device, 5000L, autoReconnect);
						if (connectResult.type == Result.SUCCESS) {
							this.callback = callback;
							this.pendingResult = null;
							this.outgoing = null;
							this.incoming = null;
							this.device = device;

							state = ServerState.CONNECTING;
							return new TraceEvent<Result>(this, Result.SUCCESS);
						} else
							return new TraceEvent<Result>(this, Result.FAILURE, connectResult);
					}
				} catch (Exception ex) {
					Diagnostics.logException(TAG, "", ex);
				}

				return new TraceEvent<Result>(this, Result.FAILURE, "unable to add service");
			} else {
				return new TraceEvent<Result>(this, Result.BUSY, "already connected: " + state);
			}
		}
	}

	//Current ref. counting
	private static int refCount = 0;

	/**
	 * Obtain this object.
	 * @return Service instance.
	 */
	public static GattServer getInstance(){
		// Each call adds a reference that must be matched by a release.
		if(instance == null) {
			instance = new GattServer();
		}
		++refCount;

		return instance;
	}

	@Override
	public void cleanup() {
		controller.closeCurrentGatt();
		state = ServerState.DISCONNECTED;
	}

	/**
	 * Release this object.
	 * When the client no longer holds a reference to this instance, it should call this method.
	 * @param consumer Releasing object for observers.
	 */
	@Override
	public void release(@Nullable Object consumer){
		// The last release closes the server and drops the singleton.
		if(refCount == 0)
			Diagnostics.logException(new Exception("release called on a released object"));
		else {
			super.release(consumer);

			--refCount;
			if(refCount == 0){
				super.release(this);
				if(server != null)
					server.close();
				instance = null;
			}
		}
	}

//	[Methods]
	private final Scheduler.Callback notifyTimeout = new Scheduler.Callback(){
	    @Override
		public void run(){
	    	synchronized (GattServer.this) {
	    		if(!isCancelled())
	    			onNotified(BluetoothGatt.GATT_SUCCESS, sentOffset);
	    	}
	    }
	};
	
	/**
	 * Ends the receive with TIMEOUT, handing the partly filled buffer to the callback.
	 */
	private final Scheduler.Callback receiveTimeout = new Scheduler.Callback(){
	    @Override
		public void run(){
	    	synchronized (GattServer.this) {
	    		if (!isCancelled())
	    			onReceiveDone(new TraceEvent<Result>(GattServer.this, Result.TIMEOUT));
	    	}
	    }
	};

	/**
	 * Ends the send with TIMEOUT; sendNextChunk rearms it after each chunk.
	 */
	private final Scheduler.Callback sendTimeout = new Scheduler.Callback(){
	    @Override
		public void run(){
	    	synchronized (GattServer.this) {
	    		if (!isCancelled())
	    			finishSend(new TraceEvent<Result>(GattServer.this, Result.TIMEOUT));
	    	}
	    }
	};

	/**
	 * Arms the receive timer outside the lock and leaves incoming as it is; if no receive is
	 * pending when it fires, onReceiveDone does nothing.
	 */
	public void startReceiveTimeout(long timeout) {
		Scheduler.schedule(timeout, receiveTimeout);
	}
	
	/**
	 * Sets up a single receive of exactly dataLength bytes. A second call before the first
	 * completes returns BUSY, and a timeout of 0 or less arms no timer; each write that does not
	 * complete the receive arms it again.
	 */
	@NonNull
	@Contract(pure = true)
	public TraceEvent<Result> expectData(int dataLength, long timeout){
		synchronized (this) {
			if (state == ServerState.CONNECTED) {
				if (incoming == null) {
					// A negative dataLength throws here. A dataLength of 0 can only end by
					// timeout, since onDataReceived copies only when bytes fit.
					incoming = new byte[dataLength];
					receivedIndex = 0;
					receiveWindow = timeout;
					if (timeout > 0)
						Scheduler.schedule(timeout, receiveTimeout);
					return new TraceEvent<Result>(this, Result.SUCCESS);
				} else
					return new TraceEvent<Result>(this, Result.BUSY, MessageFormat.format("received: {0} of {1}", incoming.length - receivedIndex, incoming.length));
			} else
				return new TraceEvent<Result>(this, Result.FAILURE, "not connected to device");
		}
	}

	@NonNull
	@Contract(pure = true)
	public TraceEvent<Result> send(@NonNull byte[] data){
		synchronized (this) {
			if (state == ServerState.CONNECTED) {
				if(outgoing != null) {
					byte[] newBuffer =  new byte[(outgoing.length - sentOffset) + data.length];
					System.arraycopy(outgoing, sentOffset, newBuffer, 0, newBuffer.length - data.length);
					System.arraycopy(data, 0, newBuffer, newBuffer.length - data.length, data.length);
					outgoing = newBuffer;
				}
				else {
					outgoing = new byte[data.length];
					System.arraycopy(data, 0, outgoing, 0, data.length);
				}

				sentOffset = 0;
				// ackCount is reset along with sentOffset, so the next confirmation, which carries
				// the new sentOffset, passes the value > ackCount test.
				ackCount = 0;
				sendNextChunk();
				// Allows 30 ms per whole 20-byte chunk plus 300 ms. 100 bytes give 5 * 30 + 300 =
				// 450 ms, and 45 bytes give 360 ms since the division truncates. A refused first
				// notify has already ended the send.
				if (outgoing != null)
					Scheduler.schedule(((outgoing.length/20) * 30L) + 300L, sendTimeout);
				return new TraceEvent<Result>(this, Result.SUCCESS);
			} else
				return new TraceEvent<Result>(this, Result.FAILURE, "not connected to device");
		}
	}

	/**
	 * value is the confirmed offset; a value not above ackCount is a repeat and is ignored. On
	 * success the next chunk goes out, or the send completes once sentOffset reaches the end. Any
	 * other status ends the send with COMMUNICATION_ERROR.
	 */
	private void onNotified(int status, int value){
		if(outgoing != null) {
			if (value > ackCount) {
				ackCount = value;

				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (outgoing.length > sentOffset) {
						sendNextChunk();
					} else {
						finishSend(new TraceEvent<Result>(GattServer.this, Result.SUCCESS));
					}
				} else {
					finishSend(new TraceEvent<Result>(this, Result.COMMUNICATION_ERROR, "status: " + status));
				}
			}
		}
	}
	
	/**
	 * Writes arriving with no receive pending are dropped, and bytes beyond the expected length
	 * are cut off. Example: with 50 bytes expected and 45 stored, a 20-byte write copies 5 and
	 * completes the receive.
	 */
	private void onDataReceived(@NonNull byte[] data){
		if(incoming != null) {
			Diagnostics.writeLog(Log.DEBUG, "READ_PACKET", CryptoUtils.toHex(data));
			int toCopy = Math.min(data.length, incoming.length - receivedIndex);
			if (toCopy > 0) {
				System.arraycopy(data, 0, incoming, receivedIndex, toCopy);
				receivedIndex += toCopy;
				Diagnostics.writeLog(Log.DEBUG, TAG, "mReceivedData.length: " + incoming.length + ", mReceivedDataIndex: " + receivedIndex);
				if (incoming.length == receivedIndex) {
					Diagnostics.writeLog(Log.DEBUG, TAG, "~~ Done!");
					onReceiveDone(new TraceEvent<Result>(this, Result.SUCCESS));
				} else if (receiveWindow > 0)
					Scheduler.schedule(receiveWindow, receiveTimeout);
			}
		}
	}
	
	/**
	 * Sends at most 20 bytes per notification and advances sentOffset before sending. A refused or
	 * throwing notify ends the send with COMMUNICATION_ERROR. Otherwise the send timer is rearmed
	 * from the bytes still left; 60 bytes left give 3 * 30 + 300 = 390 ms.
	 */
	private void sendNextChunk(){
		lastSendTime = System.currentTimeMillis();
		synchronized (this) {
			if (state == ServerState.CONNECTED && outgoing != null) {
				int toSendThisTime = Math.min(20, outgoing.length - sentOffset);
				if (toSendThisTime > 0) {
					byte[] chunk = new byte[toSendThisTime];
					System.arraycopy(outgoing, sentOffset, chunk, 0, toSendThisTime);
					sentOffset += toSendThisTime;
					dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					dataCharacteristic.setValue(chunk);
					boolean result = false;
					try {
						Diagnostics.writeLog(Log.DEBUG, "WRITE_PACKET", CryptoUtils.toHex(chunk));
						// A false confirm flag sends a notification rather than an indication.
						result = server.notifyCharacteristicChanged(device, dataCharacteristic, false);
					} catch (Exception ex) {
						Diagnostics.logException(TAG, "", ex);
					}
					if (!result) {
						Diagnostics.writeLog(Log.ERROR, TAG, "unable to send");
						finishSend(new TraceEvent<Result>(this, Result.COMMUNICATION_ERROR, "unable to send"));
					} else
						Scheduler.schedule((((outgoing.length - sentOffset)/20) * 30L) + 300L, sendTimeout);
				}
			}
		}
	}

	/**
	 * incoming is cleared before the callback so the callback may call expectData again. A
	 * TIMEOUT leaves the server open, as its caller goes on over the link (it asks for what is
	 * missing). On any other failure the server is reopened, making the old callback stale so late
	 * writes from the failed exchange are ignored.
	 */
	private void onReceiveDone(@NonNull TraceEvent<Result> result){
		if(this.incoming != null) {
			byte[] data = this.incoming;
			this.incoming = null;
			receiveTimeout.cancel();
			if(result.type == Result.SUCCESS)
				Diagnostics.writeLog(Log.DEBUG, TAG, "## receive: " + CryptoUtils.toHex(data));
			else
				Diagnostics.writeLog(Log.ERROR, TAG, "## receive result: " + result.toString());
			// The buffer is passed as it is, so on TIMEOUT it holds the receivedIndex bytes that
			// arrived, followed by zeros.
			callback.onReadComplete(result, data);
			if (result.type != Result.SUCCESS && result.type != Result.TIMEOUT) {
				server.close();
				server = null;
				server = bluetoothManager.openGattServer(AppContextHolder.getContext(), createServerCallback());
			}
		}
	}
	
	/**
	 * Same pattern for sends: outgoing is cleared before onWriteComplete, and the server is reopened on
	 * failure.
	 */
	private void finishSend(@NonNull TraceEvent<Result> result){
		if(outgoing != null) {
			outgoing = null;
			notifyTimeout.cancel();
			sendTimeout.cancel();
			callback.onWriteComplete(result);
			if (result.type != BleGattBase.Result.SUCCESS) {
				server.close();
				server = null;
				server = bluetoothManager.openGattServer(AppContextHolder.getContext(), createServerCallback());
			}
		}
	}

	/**
	 * Called when the link drops without a requested disconnect. While the state is not
	 * DISCONNECTED, it only closes controller's link through cleanup. Once DISCONNECTED, it hands
	 * the stored result to any pending receive and send, and then reports it as the connection
	 * state. Since that result is DISCONNECTED, each pending transfer also reopens the server.
	 */
	private void abort(@NonNull Result result, @Nullable String e){
		if(pendingResult == null)
			pendingResult = new TraceEvent<Result>(this, result, e);
		if(state != ServerState.DISCONNECTED) {
			Diagnostics.writeLog(Log.DEBUG, TAG, "interrupt disconnect");
			cleanup();
		}
		else {
			onReceiveDone(pendingResult);
			finishSend(pendingResult);
			Diagnostics.writeLog(Log.DEBUG, TAG, "interrupt connection");
			callback.onConnectionStateChanged(pendingResult);
		}
	}
}
