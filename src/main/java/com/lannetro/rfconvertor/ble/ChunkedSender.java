/*
 * Runs one request and reply exchange with a BLE peer as a reference-counted singleton state
 * machine over the shared GattServer link. The request is a 20-byte header plus payload, cut into
 * packets of one index byte and 19 payload bytes and sent in blocks of up to 256 packets. After
 * each block the peer returns a MISSING_PACKETS header: a zero count acknowledges the block, and a
 * list of indices is answered with a MISSING_PACKETS_RESPONSE. After the last block the controller
 * reads the reply's DATA header and receives the reply block by block, marking indices in
 * chunkFlags, asking for gaps with a range-encoded list and acknowledging with a zero-count
 * header. Callbacks of the latest connect generation drive every transition through currentState
 * and share the buffers, counters and flags held in instance fields, and results are posted to
 * finish, which fires onStateChanged or onDataReceived.
 */
package com.lannetro.rfconvertor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lannetro.rfconvertor.ble.device.BleConnection;
import com.lannetro.rfconvertor.types.ResultCode;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.connectivity.WakeLockManager;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A class to handle send / receive of data.
 * Creates the gatt connection and sends / receives data.
 */
@SuppressWarnings("ALL")
public class ChunkedSender extends BleConnection {
    /**
     * Scratch list for the outgoing 20-byte DATA header; it is static, so every instance shares
     * it, and prepareData clears it at the start of each call.
     */
    private static final ArrayList<Byte> packetBuffer = new ArrayList<>();
    public static boolean active;
    /**
     * Handed out by getInstance; release sets it back to null when refCount reaches zero, so the
     * next getInstance builds a new instance with a fresh GattServer reference.
     */
    private static ChunkedSender instance;
    /**
     * Number of getInstance calls not yet matched by release; the count rises on every call,
     * including the one that creates the instance.
     */
    private static int refCount;
    private static boolean allPacketsReceived;
    private Scheduler.Callback timer;
    /**
     * Bytes handed to the connection on the next write: a block of data packets (with the header
     * first in block 0), a missing-packets list or ack, or a missing-packets response, depending
     * on the phase.
     */
    private byte[] chunkBuffer;
    /**
     * Byte count announced by the most recent header read: the reply length for DATA, the id count
     * for MISSING_PACKETS, the resend length for MISSING_PACKETS_RESPONSE.
     */
    private int expectedLength;
    // the reply's length from its DATA header; a MISSING_PACKETS_RESPONSE header sets only expectedLength
    private int replyLength;
    /**
     * Every send, expectData and receive timeout of this class goes through this shared server
     * object.
     */
    private GattServer connection;

    /**
     * The phone hosts the service through the GattServer; the timer runs a deferred interrupt.
     */
    private ChunkedSender() {
        this.connection = GattServer.getInstance();
        // Scheduled from interrupt when the delay since the last write has not yet passed;
        // sendInterrupt cancels it so a pending run cannot send a second interrupt.
        this.timer = new Scheduler.Callback() {
            @Override
            public void run() {
                interrupt(false);
            }
        };
    }

    /**
     * Obtain the instance; each call must be matched by one release.
     */
    public static ChunkedSender getInstance() {
        if (instance == null) {
            instance = new ChunkedSender();
        }
        refCount++;
        return instance;
    }

    /**
     * Requests an interrupt of the peer. In WAIT_RES it either defers until interruptDelay has
     * passed since the last write, or sends interruptPacket once and marks notifying. In states
     * after READY it sets writeAcked, so the interrupt goes out when WAIT_RES is entered (see
     * setState and advanceChunk). At or before READY in the enum order it answers BUSY.
     */
    @Override
    public TraceEvent<ResultCode> interrupt(boolean force) {
        long deltaT = System.currentTimeMillis() - lastDataTime; // for logging
        if (currentState == ControllerState.WAIT_RES) {
            long deltaE = System.currentTimeMillis() - lastWriteTime;
            // Example: with interruptDelay 500 and a write 200 ms ago, the timer is scheduled 300
            // ms out and calls back here, where the send branch is then taken.
            if (deltaE < interruptDelay) {
                Scheduler.schedule(interruptDelay - deltaE, timer);
                return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
            } else {
                // An interrupt is already out, so nothing is sent again.
                if (notifying) {
                    return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
                }

                // Cleared before the state changes, so returning to WAIT_RES after the interrupt
                // write does not trigger interrupt again through setState.
                writeAcked = false;
                Diagnostics.writeLog(Log.DEBUG, TAG, "INTERRUPT: time: " + deltaT);
                setState(ControllerState.WRITE_INTERRUPT, 1000);
                sendInterrupt();
                connection.startReceiveTimeout(timeoutMillis); // for interrupt handling
                notifying = true;
                return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
            }
        }
        else if (currentState.ordinal() > ControllerState.READY.ordinal()) {
            // Remembers the request; entering WAIT_RES later runs interrupt again with this flag
            // set.
            writeAcked = true;
        } else
            return new TraceEvent<ResultCode>(this, ResultCode.BUSY, "state: " + currentState.name());

        return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
    }

    @Override
    public StateTimings getTimings() {
        return this.timings;
    }

    /**
     * True once every block of the request has been acknowledged and the controller moved on to
     * wait for the reply; connect resets it.
     */
    @Override
    public boolean isBridgeReady() {
        return this.requestWritten;
    }

    @Override
    public boolean isWaiting() {
        return this.waiting;
    }

    @Override
    public boolean isAborted() {
        return this.aborted;
    }

    /**
     * Starts one exchange and is accepted only in READY. It resets the per-exchange flags and
     * builds the packets from data. It then either writes at once over an already connected GATT
     * link or opens a new connection, whose result arrives in onConnectResult.
     */
    @Override
    public TraceEvent<ResultCode> connect(BluetoothDevice device, List<Byte> data, int command, short packetId, long timeout, boolean keepScanning, boolean isBusy) {

        if (this.currentState != ControllerState.READY) {
            // A CONNECTING state without a ready server is reset to READY so the next call can
            // start over; this call still reports BUSY.
            if (!connection.isReady() && this.currentState == ControllerState.CONNECTING)
                this.currentState = ControllerState.READY;
            return new TraceEvent<ResultCode>(this, ResultCode.BUSY);
        }

        // clear state
        this.holdWrite = false;
        this.notifying = false;
        // Starting at -1 makes a first reply update counter of 0 count as in sequence in
        // parseDataHeader.
        this.retries = -1;
        this.waiting = false;
        this.aborted = false;
        this.requestWritten = false;
        this.scanning = false;
        this.keepScanning = keepScanning;
        this.writeAcked = false;
        this.busy = isBusy;

        // Empties the bytes delivered by an earlier exchange before this one begins.
        this.outgoingBytes.clear();
        this.prepareData(data, command, packetId);
        // Built per exchange from the current retry and timeout settings and the payload size; the
        // callbacks record each completed state into it.
        this.timings = new StateTimings(this.bleState.maxRetries, this.bleState.timeoutSeconds, data.size());
        this.timings.record(this.currentState);

        this.waitTimeout = timeout;

        boolean handled = false;
        // check if connection exist already
        if (connection.isReady() &&
                connection.controller.getGatt() != null) {

            BluetoothDevice connectedDevice = connection.controller.getGatt().getDevice();
            // The GATT device is already connected, so the write starts without a connect and the
            // earlier callback generation stays in force.
            if (bluetoothManager.getConnectionState(connectedDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                this.lastDataTime = System.currentTimeMillis();
                this.lastActivityTime = lastDataTime;
                this.writeKey = -1;
                this.missingRounds = 0;
                this.pendingBytes.clear();
                handled = true;
                setState(ControllerState.WRITE_CHUNK, 1000);
                this.writeCurrentChunk();
            }
        }

        // handle communication setup
        if (!handled) {
            this.averageSpeed = 0;
            Diagnostics.writeLog(Log.DEBUG, TAG, "send connect");
            this.lastDataTime = System.currentTimeMillis();
            setState(ControllerState.CONNECTING, 5000);

            // Each connect gets a new callback generation, so events from callbacks of earlier
            // connects are ignored.
            NoOpCallback callback = createCallback();

            TraceEvent<BleGattBase.Result> resp = connection.accept(device, callback, this.busy);
            // On Lollipop and later, scanning is stopped while connecting unless the caller asked
            // to keep it; onConnectResult restarts it after a successful connect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !this.keepScanning) {
                scanManager.forceStop();
                Diagnostics.writeLog(Log.DEBUG, TAG, "force stop");
            }
            // if an error occurred
            if (resp.type != BleGattBase.Result.SUCCESS) {
                return new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_CONNECT, resp);
            }
        }
        return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
    }

    /**
     * Replaces the prepared packets. While CONNECTING it clears holdWrite so onConnectResult
     * writes right away; in HOLD_WRITE it starts the write, posted through Environment.postAsync
     * instead of run inline. In other states only the buffers change.
     */
    @Override
    public void sendData(ArrayList<Byte> data, int command, short packetId, long timeout) {
        this.waitTimeout = timeout;
        this.prepareData(data, command, packetId);

        if (this.currentState == ControllerState.CONNECTING) {
            this.holdWrite = false;
        }
        else if (this.currentState == ControllerState.HOLD_WRITE) {
            setState(ControllerState.WRITE_CHUNK, 1000);
            Environment.postAsync(new Runnable() {
                @Override
                public void run() {
                    writeCurrentChunk();
                }
            });
        }
    }

    @Override
    public boolean isActive() {
        // Reports the GATT server's readiness, not whether an exchange is in progress.
        return this.connection.isReady();
    }

    @Override
    public void onMessage(String msg) {
        // Treated as a disconnect: the server connection is cleaned up and onTimeout listeners
        // fire, while currentState is left unchanged here.
        Diagnostics.writeLog(Log.DEBUG, TAG, "disconnect ," + msg);
        this.connection.cleanup();
        this.onTimeout.invokeAll();
    }

    /**
     * Builds buffer as the 20-byte header followed by the payload, then loads block 0. chunkedSize
     * adds one index byte per 19 payload bytes: 50 bytes give 50 + 3 = 53, so writeBlockCount is
     * 1, since a block carries at most 256 × 20 = 5120 bytes. The header's size field carries
     * chunkedSize, which leaves out the header itself. Empty data leaves buffer null and
     * packetsToWrite at 0.
     */
    private void prepareData(List<Byte> data, int command, short packetId) {
        packetBuffer.clear();

        this.packetsToWrite = 0;
        this.buffer = null;
        if (data.isEmpty()) return;

        int dataSize = data.size();
        int chunkedSize = dataSize + (int) Math.ceil(dataSize / 19.0);
        this.packetsToWrite = (int) Math.ceil(chunkedSize / 20.0);
        this.writeBlockCount = (int) Math.ceil(chunkedSize / 5120.0);

        // Header is 20 bytes:
        // first byte for identifying the message type.
        // next 3 bytes to indicate the data size in bytes.
        // the next 2 bytes are zeroed.
        // the next 4 bytes carry the command.
        // the next 2 bytes are for the packet id.
        // the remaining 8 bytes are zeroed.
        ByteSerializer.writeLong(PacketType.DATA.ordinal(), 1, this.packetBuffer);
        ByteSerializer.writeLong(chunkedSize, 3, this.packetBuffer);
        ByteSerializer.writeLong(0L, 1, this.packetBuffer);
        ByteSerializer.writeLong(0L, 1, this.packetBuffer);
        ByteSerializer.writeLong(command, 4, this.packetBuffer);
        ByteSerializer.writeLong(packetId, 2, this.packetBuffer);
        ByteSerializer.writeLong(0L, 1, this.packetBuffer); // unused
        ByteSerializer.writeLong(0L, 7, this.packetBuffer); // unused
        // copy the packet to the bytes
        this.incomingBytes.clear();
        this.incomingBytes.addAll(this.packetBuffer);

        int header = 0;
        // Header at bytes 0 to 19, payload from byte 20 on.
        this.buffer = new byte[data.size() + 20];

        // set the header
        for (int i = 0, p = this.packetBuffer.size(); i < p; i++)
            this.buffer[header++] = this.packetBuffer.get(i);

        for (int i = 0, p = data.size(); i < p; i++)
            this.buffer[20 + i] = data.get(i);

        // start with 0.
        this.offset = 0;
        loadChunk(this.offset);
    }

    /**
     * A zero count turns this header into an acknowledgement: buildMissingList sends it alone when
     * a block arrived complete.
     */
    private byte[] buildMissingPacketsHeader(int missingCount) {
        byte[] missingHeader = new byte[20];
        // packet identifier - missing packets request.
        ByteSerializer.writeLongAt(PacketType.MISSING_PACKETS.ordinal(), 1, 0, missingHeader);
        ByteSerializer.writeLongAt(missingCount, 1, 1, missingHeader);
        ByteSerializer.writeLongAt(0L, 18, 2, missingHeader); // unused
        return missingHeader;
    }

    /**
     * Load the chunk at the given index into the chunk buffer.
     *
     * @param index - chunk index.
     */
    private void loadChunk(int index) {
        // A block covers 256 packets of 19 payload bytes, that is 4864 buffer bytes, and takes
        // 5120 bytes on the wire. A shorter tail takes the bytes left plus one index byte per 19.
        // Block 0 also carries the raw 20-byte header first. Example: 50 payload bytes make a
        // 70-byte buffer; 50 + 3 = 53 packet bytes plus 20 gives 73, filled by packets of 20, 20
        // and 13 bytes.
        this.sentChunks.clear();
        int start = 20 /* header size */ + (index * 4864);
        int partLength = buffer.length - start;
        int remaining;
        if (partLength > 4864) {
            remaining = 5120;
        }
        else
            remaining = (int) (partLength + Math.ceil(partLength * 1.0 / 19.0));
        if (index == 0)
            remaining += 20 /* header */;

        this.chunkBuffer = new byte[remaining];

        int key, offset;
        offset = key = 0;

        if (index == 0) {
            byte[] header = new byte[20];
            System.arraycopy(this.buffer, 0, header, 0, 20);
            System.arraycopy(header, 0, this.chunkBuffer, key, 20);
            // Key -1 keeps the header apart from the indexed packets, whose keys start at 0 in
            // every block.
            this.sentChunks.put(-1, header);
            offset += 20;
        }

        while (start < buffer.length) {
            byte[] packet = buildChunkPacket(key, start);
            System.arraycopy(packet, 0, this.chunkBuffer, offset, packet.length);
            // Only the last packet of the buffer can be shorter than 20 bytes, so stepping by 20
            // keeps the block's byte count exact.
            offset += 20;
            this.sentChunks.put(key, packet);
            key += 1;
            start += 19;
            // Packet indices are one byte on the wire, so a block stops after 256 packets and the
            // next block restarts its keys at 0.
            if (key == 256 /* max packets per chunk */)
                break;
        }
        // The count of indexed packets in this block, without the header.
        this.packetsToWrite = key;
    }

    /**
     * Copy a partial array of bytes from the buffer
     * while adding the index number to the first byte.
     *
     * @param index  - the packet id to apply.
     * @param source - the offset in the buffer to read from.
     * @return - the copied array.
     */
    private byte[] buildChunkPacket(int index, int source) {
        // 20 bytes when 19 or more remain, otherwise the remaining bytes plus the index byte; 12
        // left gives 13.
        int length = buffer.length - source >= 19 ? 20 : this.buffer.length + 1 - source;
        byte[] data = new byte[length];
        ByteSerializer.writeLongAt(index, 1, 0, data);
        System.arraycopy(this.buffer, source, data, 1, length - 1);
        return data;
    }


    /**
     * Receiver side, after a block or a resend arrived. It derives the range-encoded list of
     * still-missing indices from chunkFlags. chunkBuffer then becomes the MISSING_PACKETS header
     * plus the ids, one byte each, with the ids also kept in sentChunks in packets of at most 20.
     * With nothing missing, chunkBuffer is just the zero-count header, which handleReceivedPackets
     * sends as the ack.
     */
    private void buildMissingList() {
        ArrayList<Byte> data = new ArrayList<>();
        this.sentChunks.clear();

        updateMissingList(true);

        // create the header first, then append the data per missing packet.
        byte[] header = this.buildMissingPacketsHeader(this.missingIds.size());
        // chunkBuffer must already hold at least 20 bytes for this copy; it is replaced as a whole
        // at the end of the method.
        System.arraycopy(header, 0, this.chunkBuffer, 0, 20);
        this.sentChunks.put(-1, header);

        data.addAll(CryptoUtils.toByteList(header));

        int allocated, index;
        allocated = index = 0;

        // 20 bytes limit per packet, each byte is a missing packet index.
        while (allocated < this.missingIds.size()) {
            byte[] packet = new byte[Math.min(20, this.missingIds.size() - allocated)];
            for (int i = 0; i < packet.length; i++) {
                int chunk = this.missingIds.get(allocated + i);
                ByteSerializer.writeLongAt(chunk, 1, i, packet);
                data.add((byte) chunk);
            }
            allocated += packet.length;
            this.sentChunks.put(index++, packet);
        }

        this.writeKey = -1;
        this.packetsToWrite = index;
        this.chunkBuffer = CryptoUtils.toByteArray(data);
    }

    /**
     * Sender side, after missingIds was expanded. chunkBuffer becomes a MISSING_PACKETS_RESPONSE
     * header followed by the stored packet for each requested index, taken from the current
     * block's sentChunks. The 2-byte length counts 20 bytes for each id but the last, plus the
     * real length of the last id's packet: ids 3, 4, 7 with packet 7 of 13 bytes give 2 × 20 + 13
     * = 53.
     */
    private void buildMissingPacketsResponse() {
        ArrayList<Byte> data = new ArrayList<>();

        // packet identifier - missing packets request response.
        byte[] header = new byte[20];
        ByteSerializer.writeLongAt(PacketType.MISSING_PACKETS_RESPONSE.ordinal(), 1, 0, header);

        int payload = 0;
        if (this.missingIds.size() > 0) {
            int index = this.missingIds.size() - 1;
            int chunk = this.missingIds.get(index);
            byte[] last = this.sentChunks.get(chunk);
            payload = index * 20/*packet size*/ + last.length;
        }
        ByteSerializer.writeLongAt(payload, 2, 1, header);
        ByteSerializer.writeLongAt(0L, 17, 3, header); // unused

        // The response header takes key -1, replacing the request header stored there for block 0.
        this.sentChunks.put(-1, header);

        data.addAll(CryptoUtils.toByteList(header));
        for (int i = 0, p = this.missingIds.size(); i < p; i++) {
            int chunk = this.missingIds.get(i);
            data.addAll(CryptoUtils.toByteList(this.sentChunks.get(chunk)));
        }

        this.chunkBuffer = CryptoUtils.toByteArray(data);
    }

    /**
     * Update the list of missing packets.
     *
     * @param init - rebuild the list from the received flags instead of expanding the ranges.
     */
    private void updateMissingList(boolean init) {
        // In the list, an id followed by a smaller id marks the inclusive range between them,
        // written high then low; ids in rising order stand alone. Expanding [0, 1, 5, 3, 7]: at i
        // = 3 the pair 5, 3 becomes 3, 5, and 4 is inserted between, giving [0, 1, 3, 4, 5, 7].
        if (!init) {
            int i = 1;
            while (i < this.missingIds.size()) {
                int before = this.missingIds.get(i - 1);
                int after = this.missingIds.get(i);
                if (before > after) {
                    this.missingIds.set(i - 1, after);
                    this.missingIds.set(i, before);
                    int a, b;
                    a = after;
                    b = before;
                    for (int z = 0; z < (b - a) - 1 /* without the swapped ones */; z++) {
                        this.missingIds.add(i + z, a + z + 1);
                    }
                    // Lands just after b, so the next comparison is between b and the id that
                    // follows it.
                    i += (b - a);
                    continue;
                }
                i++;
            }
        } else {
            // Ids before the first received packet are listed one by one. Each later gap is added
            // as its end, then its start (a single id for a gap of one), and a gap reaching the
            // end is closed after the loop. Flags F F T F F F T F give [0, 1, 5, 3, 7]. With no
            // flag set and more than one flag, the result is [length - 1, 0]; with all set, it is
            // empty.
            this.missingIds.clear();
            boolean started = false;
            boolean startedZeroes = false;
            int rangeStart = 0;
            int i = 0;
            for (i = 0; i < this.chunkFlags.length; i++) {
                // the first trues
                if (this.chunkFlags[i] && !started) {
                    // Reached only at the first received packet; every index before it is missing.
                    for (int j = 0; j < i; j++) {
                        this.missingIds.add(j);
                    }
                    started = true;
                    startedZeroes = false;
                }
                // the first missing packet.
                else if (!this.chunkFlags[i] && !startedZeroes) {
                    rangeStart = i;
                    startedZeroes = true;
                }
                // the last true
                else if (this.chunkFlags[i] && startedZeroes) {
                    int rangeEnd = i - 1;
                    this.missingIds.add(rangeEnd);
                    if (rangeStart != rangeEnd)
                        this.missingIds.add(rangeStart);
                    startedZeroes = false;
                }
            }
            // The open gap runs to the last flag, since i equals chunkFlags.length here.
            if (startedZeroes) {
                int rangeEnd = i - 1;
                this.missingIds.add(rangeEnd);
                if (rangeStart != rangeEnd)
                    this.missingIds.add(rangeStart);
            }
        }
    }

    /**
     * Ends the exchange with the given result; finish runs later through Environment.post and
     * moves the controller back to READY.
     */
    private void notifyAsync(TraceEvent<ResultCode> result) {
        Environment.post(new Runnable() {
            @Override
            public void run() {
                finish(result, false);
            }
        });
    }

    /**
     * When received is true, it reports data through onDataReceived and leaves the state alone,
     * which the paused path uses while it keeps listening in WAIT_RES. Otherwise READY is set and
     * onStateChanged fires.
     */
    private void finish(TraceEvent<ResultCode> result, boolean received) {
        // for logging
        this.resultEvent = result;
        this.previousState = this.currentState;

        if (received) {
            this.onDataReceived.invokeAll();
        } else {
            setState(ControllerState.READY, -1);
            this.onStateChanged.invokeAll();
        }
    }


    /**
     * Logs each change with the time since the last state change and since the last data. Entering
     * WAIT_RES stamps lastWriteTime, which interrupt measures its delay from, and runs a pending
     * interrupt when writeAcked is set; a reconnectTime of -1 suppresses that call.
     */
    @Override
    protected void setState(ControllerState newState, long reconnectTime) {
        if (this.currentState != newState) {
            this.previousState = this.currentState;

            long deltaT = System.currentTimeMillis() - this.lastActivityTime;
            this.lastActivityTime = System.currentTimeMillis();
            long sinceData = System.currentTimeMillis() - this.lastDataTime;
            Diagnostics.writeLog(Log.DEBUG, TAG, "# BT state: " + newState + ", " +
                    "delta: " + deltaT + ", " +
                    "time: " + sinceData);
        }

        // Assigned even when unchanged, so entering WAIT_RES again still refreshes lastWriteTime.
        this.currentState = newState;
        if (this.currentState == ControllerState.WAIT_RES)
            this.lastWriteTime = System.currentTimeMillis();

        if (reconnectTime != -1 && this.currentState == ControllerState.WAIT_RES &&
                this.writeAcked) {
            interrupt(false);
        }
    }

    /**
     * Byte 0 of a 20-byte header is the ordinal of a PacketType. An ordinal outside the enum
     * throws from values(), and any type other than the three handled throws INVALID_MESSAGE;
     * onReadResult turns both into UNABLE_TO_READ. packetType stays set for handleAckResponse.
     */
    private void dispatchMessage(byte[] header) throws Exception {
        int index = (int) ByteSerializer.readLongLE(header, 1, 0);
        this.packetType = PacketType.values()[index];
        Diagnostics.writeLog(Log.DEBUG, TAG, "PARSE HEADER: " + this.packetType.name());

        switch (packetType) {
            case DATA:
                this.parseDataHeader(header);
                break;

            case MISSING_PACKETS:
                this.parseMissingPacketsHeader(header);
                break;
            case MISSING_PACKETS_RESPONSE:
                this.parseMissingPacketsResponse(header);
                break;
            default:
                throw new Exception(ResultCode.INVALID_MESSAGE.name());
        }
    }

    /**
     * Reads the reply's DATA header: bytes 1 to 3 hold the payload length, byte 4 a retry count,
     * byte 5 a timeout in seconds, byte 12 the paused bits and byte 13 an update counter. The
     * header bytes go into pendingBytes first, so the delivered reply starts with them. For
     * sizing, 6000 bytes are ceil(6000 / 20) = 300 packets in ceil(300 / 256) = 2 blocks, so the
     * first block's flags hold 256 entries.
     */
    private int parseDataHeader(byte[] buffer) throws Exception {
        ArrayList<Byte> message = CryptoUtils.toByteList(buffer);
        this.pendingBytes.addAll(message);

        // store the packets size.
        this.expectedLength = this.replyLength = (int) ByteSerializer.readLongLE(buffer, 3, 1);

        boolean modified = false;
        int retries = (int) ByteSerializer.readLongLE(buffer, 1, 4);
        // A retry count from the peer is taken only within 3 to 7 and then persisted; other values
        // keep the stored setting.
        if (bleState.maxRetries != retries && retries >= 3 && retries <= 7) {
            bleState.maxRetries = retries;
            modified = true;
        }
        int timeout = (int) ByteSerializer.readLongLE(buffer, 1, 5);
        this.paused = ByteSerializer.extractBits((byte) ByteSerializer.readLongLE(buffer, 1, 12), 2, 1) == 1;

        // Timeouts are accepted only between 7 and 60 seconds.
        if (bleState.timeoutSeconds != timeout && timeout >= 7 && timeout <= 60) {
            bleState.timeoutSeconds = timeout;
            modified = true;
        }
        if (modified) bleState.saveState();

        this.chunkIndex = (int) Math.ceil(this.expectedLength / 20.0);
        this.chunkCount = this.chunkIndex;
        Diagnostics.writeLog(Log.DEBUG, TAG, "PACKETS TO READ: " + this.chunkCount);

        readBlockCount = (int) Math.ceil(this.chunkIndex / 256.0);
        if (readBlockCount > 1) this.chunkCount = 256;
        this.chunkFlags = new boolean[this.chunkCount];
        int update = (int) ByteSerializer.readLongLE(buffer, 1, 13);
        Diagnostics.logDebug(" update is: " + update);

        // the update counter is a single byte, so 255 wraps back to 0.
        if (this.retries + 1 == update || (this.retries == 255 && update == 0)) {
        } else
            this.waiting = true;

        // Kept for the next header's comparison: after connect it is -1, so a counter of 0 is in
        // sequence, while a jump from 0 to 2 sets waiting, which only connect clears.
        this.retries = update;
        this.aborted = true;

        return 14;
    }

    /**
     * Sender side: byte 1 gives how many id bytes follow, stored in expectedLength, and chunkIndex
     * gets the number of 20-byte id packets. advanceChunk uses chunkIndex to choose between
     * reading the list and moving to the next block. A zero count is the peer's acknowledgement
     * and is logged at debug level; a non-zero count is logged as an error.
     */
    private void parseMissingPacketsHeader(byte[] buffer) throws Exception {
        // the count is a single byte.
        int total = expectedLength = (int) ByteSerializer.readLongLE(buffer, 1, 1);
        chunkIndex = (int) Math.ceil(total / 20.0);
        receivedCount = 0;
        readBlockCount = 1;
        Diagnostics.writeLog((total == 0) ? Log.DEBUG : Log.ERROR, TAG, "MISSING PACKETS TO READ: " + total);
        Diagnostics.writeLog(Log.DEBUG, TAG, "PACKETS TO READ: " + chunkIndex);
        // Only a non-empty list is reported to onInterrupt listeners.
        if (chunkIndex > 0) {
            final int count = chunkIndex;
            this.onInterrupt.invokeOnMainThread("MISSING PACKETS TO WRITE TO FW: " + count);
        }
    }

    /**
     * Receiver side: bytes 1 and 2 give the length of the resent packets that follow. chunkFlags
     * is kept, so the resent packets fill the gaps of the current block by their own indices.
     */
    private void parseMissingPacketsResponse(byte[] buffer) throws Exception {
        // a total of 2 bytes.
        int total = (int) ByteSerializer.readLongLE(buffer, 2, 1);
        this.chunkCount = (int) Math.ceil(total / 20.0);
        Diagnostics.writeLog(Log.DEBUG, TAG, "PACKETS TO READ: " + this.chunkCount);
        this.expectedLength = total;
    }

    /**
     * Cancels any deferred interrupt first, then writes interruptPacket; a failed write ends the
     * exchange with UNABLE_TO_WRITE.
     */
    @Override
    protected void sendInterrupt() {
        this.timer.cancel();

        long deltaT = System.currentTimeMillis() - this.lastActivityTime;
        this.lastActivityTime = System.currentTimeMillis();
        long sinceData = System.currentTimeMillis() - this.lastDataTime;
        Diagnostics.writeLog(Log.DEBUG, TAG, "SEND INTERRUPT ," +
                "delta: " + deltaT + ", " +
                "time: " + sinceData);

        TraceEvent<BleGattBase.Result> resp = this.connection.send(this.interruptPacket);

        if (resp.type != BleGattBase.Result.SUCCESS)
            this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE));
    }

    /**
     * Every write state sends the same chunkBuffer, whose content the caller built for that phase,
     * and hands the whole buffer to the connection at once. Any other state ends the exchange with
     * UNABLE_TO_WRITE. The write result arrives in onWriteResult.
     */
    private void writeCurrentChunk() {
        byte[] data;
        switch (this.currentState) {
            case WRITE_CHUNK:
                data = this.chunkBuffer;
                break;
            case WRITE_ACK:
                data = this.chunkBuffer;
                break;
            case WRITE_MISS:
                data = this.chunkBuffer;
                break;
            case WRITE_MISS_RES:
                data = this.chunkBuffer;
                break;
            default:
                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE, "bleState: " + this.currentState.name()));
                return;
        }

        TraceEvent<BleGattBase.Result> resp = this.connection.send(data);
        if (resp.type != BleGattBase.Result.SUCCESS)
            this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE, resp));
    }

    /**
     * Sender side, after a MISSING_PACKETS header. A non-zero chunkIndex means the peer listed
     * missing packets, which are read next in READ_MISS. Zero acknowledges the block: the next
     * block is loaded and sent. After the last block, the controller instead waits in WAIT_RES for
     * the 20-byte reply header and sends an interrupt first if one was requested.
     */
    private void advanceChunk() {
        this.missingIds.clear();

        if (this.chunkIndex > 0) {
            setState(ControllerState.READ_MISS, 200);
            this.connection.expectData(this.expectedLength, 200);
        } else {
            // start fresh
            this.offset++;
            this.missingRounds = 0;
            this.writeKey = 0;

            // load the next pages
            if (this.offset < this.writeBlockCount) {
                this.loadChunk(this.offset);

                setState(ControllerState.WRITE_CHUNK, 1000);
                // Sent directly instead of through writeCurrentChunk; the state was set to
                // WRITE_CHUNK just before, so onWriteResult then waits for the next ack.
                this.connection.send(chunkBuffer);
            } else {
                // Counters start from 0 again for the reply phase.
                this.offset = 0;
                this.writeKey = 0;

                // after sending the commands, listen for the response
                Diagnostics.writeLog(Log.DEBUG, TAG, "mDataWasSent: true");
                this.requestWritten = true;
                setState(ControllerState.WAIT_RES, this.waitTimeout);
                this.connection.expectData(20, this.waitTimeout);

                if (this.writeAcked) interrupt(false);
            }
        }
    }

    /**
     * Rejects an index outside the current block's flags, or one already received, which
     * handleReceivedPackets treats as a bad packet. Otherwise it marks the packet and keeps it
     * with its index byte.
     */
    private boolean storePacket(byte[] buffer, int index) throws Exception {
        if (index < 0 || index >= this.chunkFlags.length || this.chunkFlags[index])
            return false;

        this.chunkFlags[index] = true;
        this.receivedChunks.put(index, buffer);
        return true;
    }

    /**
     * Appends the block's payload to pendingBytes in index order, dropping each packet's index
     * byte. It is called only after buildMissingList found nothing missing, so every flag is set
     * here.
     */
    private void collectReceivedPackets() {
        for (int i = 0; i < this.chunkFlags.length; i++) {
            if (this.chunkFlags[i]) {
                byte[] buffer = this.receivedChunks.get(i);
                if (buffer == null) {
                    Diagnostics.writeLog(Log.ERROR, TAG, "NULL PACKET");
                }
                for (int z = 1; z < buffer.length; z++) {
                    this.pendingBytes.add(buffer[z]);
                }
            }
        }
        this.receivedChunks.clear();
    }

    /**
     * Routes a 20-byte header read in WAIT_ACK, WAIT_RES or WAIT_MISS_RES by its type.
     * MISSING_PACKETS continues the send side through advanceChunk. DATA starts reading the
     * reply's first block of at most 5120 bytes. MISSING_PACKETS_RESPONSE reads the resent
     * packets, whose length the header gave.
     */
    private void handleAckResponse(byte[] data) throws Exception {
        this.dispatchMessage(data);
        int size;
        TraceEvent<BleGattBase.Result> resp;
        if (this.packetType == PacketType.MISSING_PACKETS) {
            this.advanceChunk();
        }
        else if (this.packetType == PacketType.DATA) {
            // Reply blocks are counted from 0 in offset, the same field the send side used for its
            // blocks.
            this.offset = 0;
            this.receivedCount = 0;

            setState(ControllerState.READ_CHUNK, 200);
            resp = this.connection.expectData(Math.min(expectedLength, 5120), 200);
            if (resp.type != BleGattBase.Result.SUCCESS)
                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "action: " + this.currentState.name()));
        } else if (this.packetType == PacketType.MISSING_PACKETS_RESPONSE) {
            this.receivedCount = 0;

            setState(ControllerState.READ_MISS_RES, 200);
            size = expectedLength;
            resp = this.connection.expectData(size, 200);
            if (resp.type != BleGattBase.Result.SUCCESS)
                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "action: " + this.currentState.name()));
        }
    }

    /**
     * Sender side: each byte is one id from the peer's range-encoded list. After expansion, the
     * requested packets of the current block are built into a response and written in
     * WRITE_MISS_RES; the peer's next header then arrives in WAIT_ACK. It returns false without
     * sending once missingRounds exceeds 5, which is on the seventh request for the same block,
     * since advanceChunk resets the count when a block is acknowledged.
     */
    private boolean handleMissingPacketsReceived(byte[] data) {
        for (int i = 0, p = data.length; i < p; i++) {
            int index = (int) ByteSerializer.readLongLE(data, 1, i);
            this.missingIds.add(index);
        }

        if (this.missingRounds > 5) return false;
        this.updateMissingList(false);

        this.missingRounds++;
        this.buildMissingPacketsResponse();
        this.writeKey = -1;
        this.receivedCount = 0;
        this.packetsToWrite = this.missingIds.size();
        setState(ControllerState.WRITE_MISS_RES, 1000);
        this.writeCurrentChunk();
        return true;
    }

    // drops the packets that contain only zero bytes.
    private byte[] compactPackets(byte[] buffer) {
        // Used after a read timeout: slices of 20 bytes that are all zero are removed, so they are
        // not read as packet 0 and, once 0 is stored, rejected as a duplicate.
        int iterations = buffer.length;
        int size = 0;
        ArrayList<Byte> data = new ArrayList<>();
        for (int i = 0; i < iterations; i += 20) {
            size = Math.min(iterations - i, 20);
            byte[] packet = new byte[size];
            System.arraycopy(buffer, i, packet, 0, size);
            int count = 0;
            for (int z = 0; z < packet.length; z++)
                if (packet[z] == 0) count++;

            if (count < packet.length)
                data.addAll(CryptoUtils.toByteList(packet));
        }

        return CryptoUtils.toByteArray(data);
    }

    /**
     * Receiver side, for a block or a resend. It splits the data into 20-byte packets, stores each
     * by its unsigned index byte and stops with BAD_PACKET on the first rejected packet. It then
     * either asks for the missing packets in WRITE_MISS or, when the block is complete, moves its
     * payload into pendingBytes and sends the ack in WRITE_ACK.
     */
    private void handleReceivedPackets(byte[] data) throws Exception {
        int iterations = data.length;
        int size = 0;

        for (int i = 0; i < iterations; i += 20) {
            size = Math.min(iterations - i, 20);
            byte[] buffer = new byte[size];

            System.arraycopy(data, i, buffer, 0, size);
            // the packet index is an unsigned byte.
            int index = buffer[0] & 0xFF;
            boolean result = storePacket(buffer, index);
            if (!result) {
                WakeLockManager watchdog = WakeLockManager.obtain();
                watchdog.acquireFor(200);
                watchdog.release(this);
                Diagnostics.writeLog(Log.ERROR, TAG, "offset: " + i
                        + "\nindex: " + index
                        + ", \npacket: " + CryptoUtils.toHex(buffer)
                        + ", \ndata: " + CryptoUtils.toHex(data));

                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.BAD_PACKET));
                return;
            }
        }
        allPacketsReceived = true;
        this.buildMissingList();
        int missingPackets = this.missingIds.size();
        if (missingPackets > 0) {
            // Up to six requests are made across the whole reply, because nothing resets
            // missingRounds between reply blocks, and the timeout path in onReadResult uses the
            // same limit.
            if (this.missingRounds <= 5) {
                this.missingRounds++;
                setState(ControllerState.WRITE_MISS, 1000);
                this.writeCurrentChunk();
            } else {
                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.MAX_ATTEMPTS_REACHED));
            }
            return;
        }
        // all received packets are now being collected and added to the pending bytes.
        this.collectReceivedPackets();

        // Sizes the next block: 300 packets leave 300 - 256 = 44 for block 1, and longer replies
        // are capped at 256; new flags are allocated only while blocks remain.
        this.offset++;
        this.chunkCount = this.chunkIndex - (this.offset * 256);
        if (this.chunkCount > 256)
            this.chunkCount = 256;

        if (this.offset < this.readBlockCount) {
            this.chunkFlags = new boolean[this.chunkCount];
        }
        // chunkBuffer holds the zero-count MISSING_PACKETS header from buildMissingList, which
        // acknowledges the block.
        setState(ControllerState.WRITE_ACK, 1000);
        this.writeCurrentChunk();
    }

    /**
     * Each call starts a new generation in lastIndex, and a callback forwards events only while
     * its generation is the latest, so events from an earlier connect are dropped. Connect, write
     * and read events run their handlers under the ChunkedSender lock, while a disconnect goes
     * straight to notifyAsync.
     */
    private final NoOpCallback createCallback() {
        this.lastIndex++;
        return new NoOpCallback(lastIndex) {
            @Override
            public void onConnectionStateChanged(@NonNull TraceEvent<BleGattBase.Result> resp) {
                if (this.generation == lastIndex) {
                    super.onConnectionStateChanged(resp);
                    synchronized (ChunkedSender.this) {
                        ChunkedSender.this.onConnectResult(resp);
                    }
                }
            }

            @Override
            public void onWriteComplete(@NonNull TraceEvent<BleGattBase.Result> resp) {
                if (this.generation == lastIndex) {
                    super.onWriteComplete(resp);

                    synchronized (ChunkedSender.this) {
                        ChunkedSender.this.onWriteResult(resp);
                    }
                }
            }

            @Override
            public void onReadComplete(@NonNull TraceEvent<BleGattBase.Result> resp, @Nullable byte[] b) {
                if (this.generation == lastIndex) {
                    super.onReadComplete(resp, b);

                    synchronized (ChunkedSender.this) {
                        ChunkedSender.this.onReadResult(resp, b);
                    }
                }
            }

            @Override
            public void onDisconnected() {
                if (this.generation == lastIndex) {
                    super.onDisconnected();
                    TraceEvent<ResultCode> result = new TraceEvent<ResultCode>(
                            ChunkedSender.this, ResultCode.DISCONNECTED, ChunkedSender.this.currentState.name());
                    ChunkedSender.this.notifyAsync(result);
                }
            }
        };

    }


    /**
     * In CONNECTING, a success begins writing block 0, or parks the controller in HOLD_WRITE until
     * sendData when holdWrite is set, and then restarts the scanning that connect stopped. In
     * other states only DISCONNECTED matters: while READY or DISCONNECTING the controller settles
     * to READY silently, otherwise the exchange ends with DISCONNECTED.
     */
    private void onConnectResult(TraceEvent<BleGattBase.Result> resp) {

        switch (this.currentState) {

            case CONNECTING:
                if (resp.type == BleGattBase.Result.SUCCESS) {
                    // connected
                    this.lastActivityTime = System.currentTimeMillis();
                    this.timings.record(this.currentState);

                    this.writeKey = -1;
                    this.missingRounds = 0;
                    this.pendingBytes.clear();
                    if (!this.holdWrite) {
                        setState(ControllerState.WRITE_CHUNK, 1000);
                        this.writeCurrentChunk();
                    } else {
                        // Set directly instead of through setState, so this change is not logged.
                        this.currentState = ControllerState.HOLD_WRITE;
                    }

                    Environment.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !keepScanning) {
                                scanManager.forceStart("after connect");
                                Diagnostics.writeLog(Log.DEBUG, TAG, "force start");
                            }
                        }
                    });
                } else {
                    this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_CONNECT, resp));
                }
                break;

            default:
                if (resp.type == BleGattBase.Result.DISCONNECTED) {
                    Diagnostics.writeLog(Log.ERROR, TAG, "disconnected");
                    if (this.currentState == ControllerState.READY ||
                            this.currentState == ControllerState.DISCONNECTING) {
                        setState(ControllerState.READY, -1);
                        return;
                    }
                    TraceEvent<ResultCode> result = new TraceEvent<ResultCode>(
                            this, ResultCode.DISCONNECTED, MessageFormat.format("result: {0}", resp.type.name()) + " , state: " + this.currentState.name());
                    this.notifyAsync(result);
                }
                break;
        }
    }

    /**
     * Continues the protocol after a write completes.
     *
     * @param resp - the write result.
     */
    private void onWriteResult(TraceEvent<BleGattBase.Result> resp) {

        // Each successful write decides the next read. After a block or a missing-packets
        // response, the peer's 20-byte header is awaited in WAIT_ACK; after a missing list, the
        // resend header in WAIT_MISS_RES; after an ack, the next reply block or delivery; after an
        // interrupt, the state held before it. A failed write ends the exchange with
        // UNABLE_TO_WRITE.
        if (resp.type == BleGattBase.Result.SUCCESS) {
            this.timings.record(this.currentState);
            TraceEvent<BleGattBase.Result> readResult;
            switch (this.currentState) {

                // when the write completes, wait for the ack.
                case WRITE_MISS_RES:
                    setState(ControllerState.WAIT_ACK, 1000);
                    readResult = this.connection.expectData(20, 1000);
                    if (readResult.type != BleGattBase.Result.SUCCESS) {
                        this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "state: " + this.currentState.name(), resp));
                    }
                    break;
                case WRITE_CHUNK:
                    setState(ControllerState.WAIT_ACK, 1000);
                    readResult = this.connection.expectData(20, 1000);
                    if (readResult.type != BleGattBase.Result.SUCCESS) {
                        this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "state: " + this.currentState.name(), resp));
                    }
                    break;
                case WRITE_MISS:
                    this.receivedCount = 0;
                    setState(ControllerState.WAIT_MISS_RES, 200);
                    readResult = this.connection.expectData(20, 1000);
                    if (readResult.type != BleGattBase.Result.SUCCESS)
                        this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "state: " + this.currentState.name(), resp));
                    break;
                case WRITE_ACK:
                    // the ack was sent, read the next chunk or deliver the data.
                    if (this.offset < this.readBlockCount) {
                        setState(ControllerState.READ_CHUNK, 200);
                        // Reads the remaining reply bytes for this block: replyLength 6000 at
                        // offset 1 reads min(6000 - 5120, 5120) = 880 bytes. replyLength is used
                        // because a MISSING_PACKETS_RESPONSE header overwrites expectedLength.
                        readResult = this.connection.expectData(Math.min(replyLength - this.offset * 5120, 5120), 200);
                        if (readResult.type != BleGattBase.Result.SUCCESS)
                            this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "state: " + this.currentState.name(), resp));
                    } else {
                        // With the paused bit from the DATA header, the reply is delivered through
                        // onDataReceived while the controller stays in WAIT_RES reading the next
                        // header, sending a requested interrupt first. Otherwise the exchange
                        // finishes and returns to READY.
                        if (this.paused) {
                            if (writeAcked) {
                                if (!notifying) {
                                    writeAcked = false;
                                    Diagnostics.writeLog(Log.DEBUG, TAG, "INTERRUPT: time: " + this.lastActivityTime);
                                    setState(ControllerState.WAIT_RES, this.timeoutMillis);
                                    sendInterrupt();
                                    connection.startReceiveTimeout(timeoutMillis); // for interrupt handling
                                }

                            } else
                                setState(ControllerState.WAIT_RES, this.waitTimeout);

                            readResult = this.connection.expectData(20, this.waitTimeout);
                            if (readResult.type != BleGattBase.Result.SUCCESS)
                                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "state: " + this.currentState.name(), resp));
                            // Copied before pendingBytes is cleared, because the posted runnable
                            // runs later and the next reply may already be adding to pendingBytes.
                            final ArrayList<Byte> data = new ArrayList<>(pendingBytes);
                            pendingBytes.clear();

                            Environment.post(new Runnable() {
                                @Override
                                public void run() {
                                    outgoingBytes.clear();
                                    outgoingBytes.addAll(data);
                                    finish(new TraceEvent<ResultCode>(ChunkedSender.this, ResultCode.SUCCESS), true);
                                }
                            });

                        } else {
                            final ArrayList<Byte> data = new ArrayList<>(pendingBytes);
                            pendingBytes.clear();
                            Environment.post(new Runnable() {
                                @Override
                                public void run() {
                                    outgoingBytes.clear();
                                    outgoingBytes.addAll(data);
                                    finish(new TraceEvent<ResultCode>(ChunkedSender.this, ResultCode.SUCCESS), false);
                                }
                            });
                        }
                    }
                    break;
                case WRITE_INTERRUPT:
                    // Goes back to the state interrupt left, which was WAIT_RES; writeAcked was
                    // cleared there, so setState sends no further interrupt.
                    setState(this.previousState, this.timeoutMillis);
                    break;
            }

        } else
            this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE, "state: " + this.currentState.name(), resp));
    }

    /**
     * A successful read is routed by state: headers go to handleAckResponse, a missing-packets
     * list to handleMissingPacketsReceived, packet data to handleReceivedPackets. On a timeout in
     * WAIT_MISS_RES, READ_CHUNK or READ_MISS_RES, the bytes that arrived are compacted and handled
     * as received packets, so the gaps are asked for again. Any other timeout or failure, or an
     * exception from the handlers, ends the exchange with UNABLE_TO_READ.
     */
    private void onReadResult(TraceEvent<BleGattBase.Result> resp, @Nullable byte[] data) {

        if (resp.type == BleGattBase.Result.SUCCESS) {
            try {
                this.timings.record(this.currentState);
                switch (this.currentState) {
                    case WAIT_ACK:
                    case WAIT_RES:
                    case WAIT_MISS_RES:
                        this.handleAckResponse(data);
                        break;

                    case READ_MISS:
                        if (!this.handleMissingPacketsReceived(data))
                            this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.MAX_ATTEMPTS_REACHED, "state: " + this.currentState.name()));
                        break;

                    case READ_CHUNK:
                    case READ_MISS_RES:
                        this.handleReceivedPackets(data);
                        break;
                }
            } catch (Exception e) {
                Diagnostics.logException(TAG, "", e);
                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, e.toString(), resp));
            }
        } else if (resp.type == BleGattBase.Result.TIMEOUT) {
            try {
                switch (this.currentState) {
                    case WAIT_MISS_RES:
                    case READ_CHUNK:
                    case READ_MISS_RES:
                        // After the sixth round, a timeout ends with MAX_ATTEMPTS_REACHED instead
                        // of asking again.
                        if (this.missingRounds <= 5) {
                            data = this.compactPackets(data);
                            this.handleReceivedPackets(data);
                        } else
                            this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.MAX_ATTEMPTS_REACHED, "state: " + this.currentState.name()));
                        break;
                    default:
                        this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "state: " + this.currentState.name(), resp));
                        break;
                }
            } catch (Exception e) {
                Diagnostics.logException(TAG, "", e);
                this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, e.toString(), resp));
            }
        } else
            this.notifyAsync(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_READ, "state: " + this.currentState.name(), resp));
    }

    /**
     * Releases one holder; the last release also releases the instance itself and its GattServer
     * and clears the singleton. An unmatched release is logged and ignored, which keeps refCount
     * from going below zero.
     */
    @Override
    public void release(Object holder) {
        if (ChunkedSender.refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(holder);

        ChunkedSender.refCount--;
        if (ChunkedSender.refCount == 0) {
            super.release(this);
            this.connection.release(this);
            ChunkedSender.instance = null;
        }
    }

    /**
     * Empty BleGattBase.Callback carrying the generation number that the callbacks built in
     * createCallback compare against lastIndex.
     */
    private static class NoOpCallback implements BleGattBase.Callback {
        public final int generation;

        public NoOpCallback(int generation) {
            this.generation = generation;
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onConnectionStateChanged(@NonNull TraceEvent<BleGattBase.Result> resp) {
        }

        @Override
        public void onWriteComplete(@NonNull TraceEvent<BleGattBase.Result> resp) {
        }

        @Override
        public void onReadComplete(@NonNull TraceEvent<BleGattBase.Result> resp, @Nullable byte[] b) {
        }
    }
}
