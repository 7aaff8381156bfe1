package com.lannetro.rfconvertor.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lannetro.rfconvertor.scan.ble.ScanManager;
import com.lannetro.rfconvertor.ble.BleTransferController;
import com.lannetro.rfconvertor.ble.records.RecordStore;
import com.lannetro.rfconvertor.ble.settings.AdaptiveTimeout;
import com.lannetro.rfconvertor.types.ResultCode;
import com.lannetro.tools.connectivity.BluetoothMonitor;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;
import com.lannetro.tools.model.TraceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A generic class to manage BLE communication with remote devices.
 */
public abstract class BleConnection extends ReleasableObject {

    //
    // Constants
    //
    /**
     * The log tag to be used in logging messages of this class.
     */
    protected static final String TAG = "a";

    /**
     * The state tag to be used when saving the internal state of this class.
     */
    protected static final String BLE_STATE_TAG = BleTransferController.class.getSimpleName() + ".BleState";

    /**
     * The least time (in milliseconds) between the last write and an interrupt.
     */
    protected static long interruptDelay = 10;

    /**
     * The timeout (in milliseconds) for BLE operations.
     */
    protected static long timeoutMillis = 3000;

    /**
     * Inform the remote accessory that the current operation is interrupted.
     */
    protected static final byte[] interruptPacket = new byte[]{
            (byte) PacketType.INTERRUPT.ordinal(), 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    //
    // State
    //
    /**
     * Holds the current {@link ControllerState} object value.
     */
    protected ControllerState currentState;

    /**
     * Holds the previous {@link ControllerState} object value.
     */
    protected ControllerState previousState;

    /**
     * {@link TraceEvent} instance used to report the results of the last operation.
     */
    protected TraceEvent<ResultCode> resultEvent;

    /**
     * The progress of the current operation.
     */
    protected double progress;

    /**
     * Successful connects less the GATT closes in onMessage.
     */
    public static int openGattCount = 0;

    /**
     * Outgoing bytes.
     */
    protected final ArrayList<Byte> outgoingBytes;

    /**
     * {@link ArrayList}{@link Byte} instance used to keep pending bytes.
     */
    protected ArrayList<Byte> pendingBytes;

    /**
     * {@link ArrayList}{@link Byte} instance used to keep incoming bytes.
     */
    protected ArrayList<Byte> incomingBytes;

    //
    // Bridge state
    //
    /**
     * A {@link HashMap} instance holding sent data chunks.
     */
    protected HashMap<Integer, byte[]> sentChunks;

    /**
     * A {@link HashMap} instance holding received data chunks.
     */
    protected HashMap<Integer, byte[]> receivedChunks;

    /**
     * Chunk indexes that are missing.
     */
    protected ArrayList<Integer> missingIds;

    /**
     * The last segment index.
     */
    protected int lastIndex;

    /**
     * When true, scanning is neither stopped for a connect nor restarted by restartScan.
     */
    protected boolean keepScanning;

    /**
     * Set once the whole request is written; isBridgeReady returns it.
     */
    protected boolean requestWritten;

    /**
     * setPaused writes this field: while set, a link that comes up holds its write (HOLD_WRITE)
     * until sendData. The paused field below is a separate flag.
     */
    protected boolean holdWrite;

    protected int failedConnects;

    /**
     * Keeps track of all times spent in different states.
     */
    protected StateTimings timings;

    //
    // Preferences
    //
    /**
     * Holds a reference to an instance of {@link RecordStore}.
     */
    protected final RecordStore bridgeHelper;

    /**
     * The system {@link BluetoothManager}.
     */
    protected final BluetoothManager bluetoothManager;

    /**
     * The persisted state of the controller.
     */
    protected final PersistedState bleState;

    /**
     * The {@link ScanManager} that is stopped for a connect and started again after it.
     */
    protected ScanManager scanManager;

    //
    // State handling
    //
    /**
     * Enumerates the states of the object.
     */
    public enum ControllerState {
        /**
         * StateTimings.recordStateChange switches on these constants; states it does not list only
         * restart the enter time.
         */
        UNKNOWN,
        READY,
        SCANNING,
        CONNECTING,
        DISCOVER_SERVICES,
        DISCOVER_CHARACTERISTIC,
        WRITE_CHUNK,
        WAIT_ACK,
        READ_MISS,
        WRITE_MISS_RES,
        WAIT_RES,
        READ_CHUNK,
        WRITE_MISS,
        WAIT_MISS_RES,
        READ_MISS_RES,
        WRITE_ACK,
        WRITE_INTERRUPT,
        DISCONNECTING,
        CONNECTED,
        HOLD_WRITE
    }

    /**
     * The persisted state of the controller.
     */
    public static final class PersistedState extends BinarySerialized {
        public int maxRetries;
        public int timeoutSeconds;
        public AdaptiveTimeout connectTimer;
        public ArrayList<Long> connectTimes;
        public ArrayList<Long> timeoutTimes;
        /**
         * Set to true only when defaults are first seeded; the constructor itself never reads it.
         */
        public boolean initialized;

        public PersistedState(String tag) {
            super(tag);
        }
    }

    //
    // Packet handling
    //
    /**
     * Enumerates the types of packets.
     */
    public enum PacketType {
        /**
         * Ordinals are sent as the packet type byte, as interruptPacket shows with INTERRUPT
         * giving a first byte of 4. Constants must not be reordered or inserted before existing
         * ones.
         */
        UNKNOWN,
        /**
         * By the same ordinal rule, DATA is sent as type byte 1, MISSING_PACKETS as 2 and
         * MISSING_PACKETS_RESPONSE as 3.
         */
        DATA,
        MISSING_PACKETS,
        MISSING_PACKETS_RESPONSE,
        INTERRUPT,
    }

    //
    // Debugging
    //
    private final Event.Observer<BluetoothMonitor> bluetoothObserver = new Event.Observer(this) {
        @Override
        public void action(Object sender, Object[] args) {
            // call main action with the correct casting
            onEvent((BluetoothMonitor) sender, args);
        }

        // Expects args[0] to be a boxed adapter state; an empty array or a non-Integer throws
        // here.
        public void onEvent(BluetoothMonitor monitor, Object... o) {
            // react
            int what = (int) o[0];
            // Only STATE_TURNING_OFF reacts, so the exchange is interrupted before the adapter goes
            // down; other transitions are ignored.
            if (what == BluetoothAdapter.STATE_TURNING_OFF) {
                Diagnostics.writeLog(Log.VERBOSE, TAG, "bluetooth turnning off");
                // Not forced, so by the contract of interrupt the call is not postponed, even if
                // the last write came less than interruptDelay ms ago.
                BleConnection.this.interrupt(false);
            }
        }
    };

    //
    // Event
    //
    public Event<BleConnection> onStateChanged = new Event<>(this);
    public Event<BleConnection> onDataReceived = new Event<>(this);
    public Event<BleConnection> onWriteDone = new Event<>(this);
    public Event<BleConnection> onError = new Event<>(this);
    public Event<BleConnection> onTimeout = new Event<>(this);
    public Event<BleConnection> onDisconnect = new Event<>(this);
    public Event<BleConnection> onMissingPackets = new Event<>(this);
    public Event<BleConnection> onInterrupt = new Event<>(this);

    protected boolean waiting;

    protected boolean scanning;

    protected boolean connecting;

    protected long lastReadTime;

    protected long lastActivityTime;

    protected long lastWriteTime;

    protected boolean aborted;

    protected boolean paused;

    protected long lastDataTime;

    /**
     * Holds a reference to an intance of {@link BluetoothMonitor}.
     */
    private BluetoothMonitor bluetoothState;

    /**
     * default constructor
     **/
    protected BleConnection() {
        // init values
        averageSpeed = 0;
        scanning = false;
        connecting = false;
        lastReadTime = 0;
        lastActivityTime = 0;
        lastWriteTime = 0;
        paused = false;
        lastDataTime = 0;
        waiting = false;
        aborted = false;

        // init vars
        bridgeHelper = RecordStore.getInstance();
        // AppContextHolder must already hold the application context when any controller is
        // constructed. The manager is then fixed for the instance's life.
        bluetoothManager = (BluetoothManager) AppContextHolder.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // BLE_STATE_TAG is built from BleTransferController's simple name, giving
        // "BleTransferController.BleState", so every subclass shares one stored state.
        bleState = new PersistedState(BleConnection.BLE_STATE_TAG);
        // When no state is read back, defaults are seeded and saved once. AdaptiveTimeout(5000)
        // starts default, timeout and maximum at 5000 ms.
        if (!bleState.readState()) {
            bleState.maxRetries = 0;
            bleState.timeoutSeconds = 0;
            bleState.connectTimer = new AdaptiveTimeout(5000);
            bleState.connectTimes = new ArrayList<>();
            bleState.timeoutTimes = new ArrayList<>();
            bleState.initialized = true;
            bleState.saveState();
        }
        // Zeroed on every construction, even after a successful read; only connectTimer and the time
        // lists carry over between instances.
        bleState.maxRetries = 0;
        bleState.timeoutSeconds = 0;
        // Saved again so the stored copy also holds the zeroed values; on a first run the state is
        // therefore written twice.
        bleState.saveState();
        // Handed back by scanManager.release(this) in release, the same way as bridgeHelper and
        // bluetoothState.
        scanManager = ScanManager.getInstance();
        outgoingBytes = new ArrayList<>();
        pendingBytes = new ArrayList<>();
        incomingBytes = new ArrayList<>();
        resultEvent = new TraceEvent<>(this, ResultCode.UNKNOWN);
        // Both start at READY, so neither getter returns null before a subclass sets a state.
        currentState = ControllerState.READY;
        previousState = ControllerState.READY;
        // Initial capacities only; the maps and list grow past them.
        sentChunks = new HashMap<>(0x101);
        receivedChunks = new HashMap<>(0x100);
        missingIds = new ArrayList<>(0x100);
        lastIndex = 0;
        keepScanning = false;
        requestWritten = false;
        holdWrite = false;
        bluetoothState = BluetoothMonitor.getInstance();
        // From here on a TURNING_OFF event calls the subclass's interrupt, possibly before the
        // subclass constructor has finished.
        bluetoothState.stateChanged.attachObserver(bluetoothObserver);
        failedConnects = 0;
    }

    //
    // Internal
    //
    /**
     * Sets controller settings.
     *
     * @param interruptDelay The least time between the last write and an interrupt.
     * @param timeout        How long an interrupted exchange waits for the converter.
     */
    public void setTimeouts(int interruptDelay, int timeout) {
        // These are static fields, so the values apply to every instance, including ones already
        // created.
        BleConnection.interruptDelay = interruptDelay;
        BleConnection.timeoutMillis = timeout;
    }

    /**
     * Handle incoming messages.
     *
     * @param message The message to process.
     */
    public abstract void onMessage(String message);

    //
    // Interface
    //
    /**
     * Starts an operation with the specified device.
     */
    public abstract TraceEvent<ResultCode> connect(BluetoothDevice device, List<Byte> request, int command, short requestId, long timeout, boolean keepScanning, boolean busy);

    /**
     * Sends the specified bytes.
     *
     * @param bytes The bytes to send.
     */
    public abstract void sendData(ArrayList<Byte> bytes, int command, short requestId, long timeout);

    /**
     * Interrupts the running exchange.
     *
     * @param force true to postpone an interrupt that comes too soon after the last write.
     */
    public abstract TraceEvent<ResultCode> interrupt(boolean force);

    /**
     * Writes the interrupt packet.
     */
    protected abstract void sendInterrupt();

    //
    // State handling
    //
    /**
     * Handle state changes.
     *
     * @param state The state to set.
     * @param time  The time value passed with this state change.
     */
    protected abstract void setState(ControllerState state, long time);

    public abstract boolean isActive();

    //
    // Properties
    //
    /**
     * @return The current state.
     */
    public ControllerState getCurrentState() {
        return currentState;
    }

    /**
     * @return The previous state.
     */
    public ControllerState getPreviousState() {
        return previousState;
    }

    /**
     * @return The progress.
     */
    public double getProgress() {
        return this.progress;
    }

    /**
     * @return The incoming bytes.
     */
    public ArrayList<Byte> getIncomingBytes() {
        // Returns the live list, not a copy. The field is not final, so if a subclass replaces it,
        // earlier callers keep the old list.
        return incomingBytes;
    }

    /**
     * @return The result event.
     */
    public TraceEvent<ResultCode> getResultEvent() {
        return this.resultEvent;
    }

    /**
     * @return The outgoing bytes.
     */
    public ArrayList<Byte> getOutgoingBytes() {
        // Returns the live list. The field is final, so every call on this instance yields the
        // same list object.
        return outgoingBytes;
    }

    /**
     * Starts scanning again.
     *
     * @param message The source named in the scan log.
     */
    public void restartScan(String message) {

        // only in API >= 21
        if (Build.VERSION.SDK_INT >= 21 && !keepScanning) {
            scanManager.forceStart("bridge controller, " + message);
        }
    }

    /**
     * @param paused The value to set.
     */
    public void setPaused(boolean paused) {
        this.holdWrite = paused;
    }

    /**
     * @return The state timings.
     */
    public StateTimings getTimings() {
        // Null unless a subclass assigns timings; nothing in this class creates it.
        return timings;
    }

    /**
     * Keeps track of the time spent in the different states.
     */
    public static class StateTimings {
        /**
         * Each recordStateChange charges the time since the previous call to the state passed in,
         * then restarts the clock.
         */
        public long readChunkTime;
        public long stateEnterTime;
        public int maxRetries;
        public int maxMissing;
        public int maxWrites;
        /**
         * Holds a moment, unlike the other time fields, which hold summed durations.
         */
        public long readyTime;
        public long connectingTime;
        public long discoverTime;
        public long writeTime;
        public long waitAckTime;
        public long waitResTime;
        public long writeAckTime;

        /**
         * readChunkTime and stateEnterTime are not cleared here and start at 0.
         */
        public StateTimings(int maxRetries, int maxMissing, int maxWrites) {
            // set properties
            this.maxRetries = maxRetries;
            this.maxMissing = maxMissing;
            this.maxWrites = maxWrites;
            // clear
            readyTime = 0;
            connectingTime = 0;
            discoverTime = 0;
            writeTime = 0;
            waitAckTime = 0;
            waitResTime = 0;
            writeAckTime = 0;
        }

        /**
         * Milliseconds since READY was last recorded.
         */
        public long getReadyDuration() {
            return System.currentTimeMillis() - readyTime;
        }

        /**
         * Example: with stateEnterTime at 1000, a call with WAIT_ACK at 1250 adds 250 to
         * waitAckTime and moves stateEnterTime to 1250.
         */
        protected void recordStateChange(ControllerState state) {
            // calc state time
            switch (state) {
                // READY stamps a moment instead of accumulating; getReadyDuration measures from
                // it.
                case READY:
                    readyTime = System.currentTimeMillis();
                    break;
                case CONNECTING:
                    connectingTime += System.currentTimeMillis() - stateEnterTime;
                    break;
                case DISCOVER_SERVICES:
                    discoverTime += System.currentTimeMillis() - stateEnterTime;
                    break;
                // Both write states share writeTime; both read states below share readChunkTime.
                case WRITE_CHUNK:
                case WRITE_MISS_RES:
                    writeTime += System.currentTimeMillis() - stateEnterTime;
                    break;
                case WAIT_ACK:
                    waitAckTime += System.currentTimeMillis() - stateEnterTime;
                    break;
                case WAIT_RES:
                    waitResTime += System.currentTimeMillis() - stateEnterTime;
                    break;
                case READ_CHUNK:
                case READ_MISS_RES:
                    readChunkTime += System.currentTimeMillis() - stateEnterTime;
                    break;
                case WRITE_ACK:
                    writeAckTime += System.currentTimeMillis() - stateEnterTime;
                    break;
                default:
                    break;
            }
            // set enter time
            stateEnterTime = System.currentTimeMillis();
        }

        /**
         * mark and record behave the same; both only forward to recordStateChange.
         */
        public void mark(ControllerState state) {
            recordStateChange(state);
        }

        public void record(ControllerState state) {
            recordStateChange(state);
        }
    }

    /**
     * @return The connected flag.
     */
    public boolean isBridgeReady() {
        // Reports requestWritten, not the adapter or GATT state.
        return requestWritten;
    }

    /**
     * @return The waiting flag.
     */
    public boolean isWaiting() {
        return waiting;
    }

    /**
     * @return The aborted flag.
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Closes the controller.
     *
     * @param token the observer instance.
     */
    @Override
    public void release(Object token) {
        // call parent
        super.release(token);

        // detach from events
        onStateChanged.detachObservers(token);
        // Every Event field must be detached here with the same token, or that token's observers
        // stay attached after release.
        onDataReceived.detachObservers(token);
        onWriteDone.detachObservers(token);
        onError.detachObservers(token);
        onTimeout.detachObservers(token);
        onDisconnect.detachObservers(token);
        onMissingPackets.detachObservers(token);
        onInterrupt.detachObservers(token);

        // the objects held since construction go back once, with the last release
        if (token == this) {
            bridgeHelper.release(this);
            scanManager.release(this);
            bluetoothState.release(this);
        }
    }

    /**
     * Static: shared by every controller instance and left intact by release.
     */
    protected static HashSet<Integer> pendingIds = new HashSet<>();
    protected boolean[] chunkFlags;
    protected int receivedCount;
    protected int writeKey;
    protected double averageSpeed;
    protected int writeBlockCount;
    protected int chunkCount;
    protected int packetsToWrite;
    protected int retries;
    protected int chunkIndex;
    protected boolean notifying;
    protected int offset;
    protected PacketType packetType;
    protected byte[] buffer;
    protected int missingRounds;
    protected int readBlockCount;
    protected boolean writeAcked;
    protected boolean busy;
    protected long waitTimeout;
}
