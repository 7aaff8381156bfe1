/*
 * Runs a request/response exchange with a BLE peer over one GATT characteristic, as a
 * reference-counted singleton state machine. connect or sendData packs the request into a 20-byte
 * header and indexed chunks of up to 19 payload bytes, in blocks of at most 256. Each chunk is
 * written only after the previous write's callback. Peer notifications then drive the flow: a
 * missing-chunk list triggers resends or the next block, and a DATA header starts reading a
 * chunked reply, which is gap-checked, acknowledged and reassembled into pendingBytes. Most state
 * changes go through setState, which also schedules timeoutTask, and GATT callbacks run under the
 * controller's lock and are dropped unless they come from the newest callback. Outcomes reach
 * listeners through handleResult and deliverResult.
 */
package com.lannetro.rfconvertor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import com.lannetro.rfconvertor.ble.device.BleConnection;
import com.lannetro.rfconvertor.ble.settings.BleUuids;
import com.lannetro.rfconvertor.types.ResultCode;
import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.connectivity.BluetoothMonitor;
import com.lannetro.tools.connectivity.Scheduler;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 BLE GATT 特征值分块收发数据的单例控制器
 */
public class BleTransferController extends BleConnection {
    /**
     * 单 例
     */
    private static BleTransferController instance;

    /**
     * 数据头缓存
     */
    private static final ArrayList<Byte> packetBuffer = new ArrayList<Byte>();

    /**
     * Handle from the latest connectGatt call. It is set to null whenever it is closed, which
     * stops the RSSI polling in rssiTask and makes isActive report false.
     */
    private BluetoothGatt gatt;

    /**
     * The characteristic looked up through BleUuids. Every packet write and the interrupt write go
     * through it, so setupCharacteristic or handleServicesDiscovered must set it before any
     * WRITE_* state is entered.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Reconnect attempts after a failed connect. connect resets it, and handleConnectionState caps
     * it at three and only counts it when busy is set.
     */
    private int connectRetries;

    /**
     * 蓝牙管理器
     */
    private BluetoothMonitor bluetoothMonitor;

    /**
     * Copy of the short request id passed to connect; here it only appears in the disconnect log
     * line.
     */
    private int requestId;

    /**
     * 超时任务：按当前状态处理超时
     */
    private final Scheduler.Callback timeoutTask = new Scheduler.Callback() {
        @Override
        public void run() {
            Diagnostics.writeLog(Log.ERROR, TAG, "TIMEOUT" + " state: " + currentState.name());

            // Read-side stalls resend the missing-id request. missingRounds counts attempts 0..5, so
            // a transfer gets six tries before it fails.
            if (currentState == ControllerState.READ_CHUNK || currentState == ControllerState.READ_MISS_RES || currentState == ControllerState.WAIT_MISS_RES) {
                if (missingRounds <= 5) {
                    missingRounds++;
                    // prepareMissingPackets rebuilds the send queue from chunkFlags, so the
                    // request written from key -1 lists every chunk still unflagged in the current
                    // block, in the range form of computeMissingRanges.
                    prepareMissingPackets();

                    setState(ControllerState.WRITE_MISS, 1000);
                    writeNextPacket(characteristic);
                } else {
                    handleResult(new TraceEvent<ResultCode>(BleTransferController.this, ResultCode.MAX_ATTEMPTS_REACHED, "state: " + currentState.name()));
                }

                return;
            } else if (currentState == ControllerState.CONNECTING) {
                // A connect timeout is added to the persisted connection statistics as a timeout
                // sample and passed to the connect timer's timeout handling. It then falls through
                // to the TIMEOUT result below.
                timings.mark(currentState);

                bleState.timeoutTimes.add(timings.connectingTime);

                failedConnects++;

                bleState.connectTimer.handleTimeout();
                bleState.saveState();
            }

            timings.mark(currentState);

            // If the final acknowledgement was being written, the reply is already complete in
            // pendingBytes, so a lost write callback still counts as success. The bytes move to
            // outgoingBytes, and deliverResult with isSuccess false also returns the state to
            // READY. When paused is set this shortcut is skipped and the timeout is reported as an
            // error.
            if (currentState == ControllerState.WRITE_ACK && missingIds.size() == 0 && !paused) {
                final ArrayList<Byte> snapshot = new ArrayList<Byte>(pendingBytes);

                pendingBytes.clear();

                pendingAck = false;
                outgoingBytes.clear();
                outgoingBytes.addAll(snapshot);
                deliverResult(new TraceEvent<ResultCode>(BleTransferController.this, ResultCode.SUCCESS), false);
            } else {
                handleResult(new TraceEvent<ResultCode>(BleTransferController.this, ResultCode.TIMEOUT, "state: " + currentState.name()));
            }
        }
    };

    /**
     * Polls RSSI while a handle exists. A refused read request is retried here after 50 ms, and
     * each successful result schedules the next read from onRssiRead. Polling therefore stops once
     * gatt becomes null or a read reports a failing status.
     */
    private final Scheduler.Callback rssiTask = new Scheduler.Callback() {
        @Override
        public void run() {
            try {
                if (gatt != null && !gatt.readRemoteRssi()) {
                    Scheduler.schedule(50, this);
                }
            } catch (Exception e) {
                Diagnostics.logException(TAG, "", e);
            }
        }
    };

    private BluetoothDevice device;
    /**
     * Cleared at connect and whenever a finished reply is handed to outgoingBytes.
     */
    private boolean pendingAck;
    /**
     * Retry path for a failed connect, scheduled 60 ms after the error by handleConnectionState.
     * It resolves the device again from its address and creates a fresh callback, which raises the
     * sequence number so late events from the failed attempt are dropped. Its CONNECTING deadline
     * is the plain connect timer, without the doubling used in connect.
     */
    private final Scheduler.Callback connectTask = new Scheduler.Callback() {
        @Override
        public void run() {
            setState(ControllerState.CONNECTING, bleState.connectTimer.timeout);

            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());

            GattCallbackWrapper callback = createGattCallback();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = device.connectGatt(AppContextHolder.getContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(AppContextHolder.getContext(), false, callback);
            }
        }
    };

    /**
     * Deferred interrupt, scheduled by interrupt(true) when interruptDelay has not yet passed
     * since WAIT_RES began. sendInterrupt cancels it, so it cannot fire after an interrupt has
     * already gone out.
     */
    private Scheduler.Callback interruptTask = new Scheduler.Callback() {
        @Override
        public void run() {
            interrupt(false);
        }
    };

    /**
     * Number of getInstance calls not yet matched by release; the singleton is torn down when it
     * falls back to zero.
     */
    private static int refCount;

    /**
     * 私有构造器
     */
    private BleTransferController() {
        this.bluetoothMonitor = BluetoothMonitor.getInstance();
    }

    /**
     * 获取单例并增加引用计数
     */
    public static BleTransferController getInstance() {
        if (instance == null) {
            instance = new BleTransferController();
        }

        // Every call counts as a reference, even when the existing instance is returned, so each
        // getInstance needs exactly one release.
        refCount++;

        return instance;
    }

    /**
     * 中断当前传输（等待结果时发送中断包）
     */
    @Override
    public TraceEvent<ResultCode> interrupt(boolean force) {
        // Sends the interrupt packet at most once per transfer, tracked by notifying, which
        // connect resets; delta is only logged. Depending on the state, the branches below send at
        // once, retry after a delay, defer through writeAcked, or fail a transfer that is still
        // connecting.
        long delta = System.currentTimeMillis() - lastDataTime;

        if (currentState == ControllerState.WAIT_RES) {
            if (force) {
                long writeDelta = System.currentTimeMillis() - lastWriteTime;

                // Example: with interruptDelay 300 and WAIT_RES entered 120 ms ago, interruptTask
                // is scheduled in 180 ms and the call still reports SUCCESS.
                if (writeDelta < interruptDelay) {
                    Scheduler.schedule(interruptDelay - writeDelta, interruptTask);

                    return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
                }

                if (!notifying) {
                    // writeAcked is cleared before setState so that setState does not call back
                    // into interrupt(). notifying allows only one interrupt per transfer.
                    writeAcked = false;

                    Diagnostics.writeLog(Log.DEBUG, TAG, "INTERRUPT: " + "time: " + delta);

                    setState(ControllerState.WAIT_RES, timeoutMillis);

                    sendInterrupt();

                    notifying = true;
                }
            } else if (!notifying) {
                writeAcked = false;

                Diagnostics.writeLog(Log.DEBUG, TAG, "INTERRUPT: " + "time: " + delta);

                setState(ControllerState.WAIT_RES, timeoutMillis);

                sendInterrupt();

                notifying = true;
            }

            return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
        }

        // These comparisons rely on the declaration order of ControllerState. Any state declared
        // after READY counts as an active transfer, and anything up to READY answers BUSY.
        if (currentState.ordinal() > ControllerState.READY.ordinal()) {
            if (!force) {
                if (currentState.ordinal() > ControllerState.DISCOVER_SERVICES.ordinal() && currentState.ordinal() <= ControllerState.WAIT_RES.ordinal()) {
                    // States ordered after DISCOVER_SERVICES and before WAIT_RES send the
                    // interrupt right away. They keep their state and have their timeout
                    // rescheduled with timeoutMillis.
                    if (!notifying) {
                        writeAcked = false;

                        Diagnostics.writeLog(Log.DEBUG, TAG, "INTERRUPT: " + "time: " + delta);

                        setState(currentState, timeoutMillis);

                        sendInterrupt();

                        notifying = true;
                    }
                } else if (currentState.ordinal() > ControllerState.WAIT_RES.ordinal()) {
                    if (!notifying) {
                        // Past WAIT_RES the interrupt is only flagged. setState sends it the next
                        // time WAIT_RES is entered with a deadline, and handleMissingDone or
                        // handleWriteResult send it when the transfer reaches that point.
                        writeAcked = true;
                    }
                } else {
                    // While still connecting or discovering services, the handle is closed and the
                    // transfer ends with FAIL, which also puts the state back to READY at once.
                    onMessage("quick interrupt during connection");

                    handleResult(new TraceEvent<ResultCode>(this, ResultCode.FAIL));
                }
            } else {
                // A forced interrupt outside WAIT_RES is deferred the same way, through
                // writeAcked.
                writeAcked = true;
            }

            return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
        } else {
            return new TraceEvent<ResultCode>(this, ResultCode.BUSY, "state: " + currentState.name());
        }
    }

    /**
     * Starts a transfer and is only accepted in READY. Every per-transfer flag is reset first, and
     * retries is set to -1 so that a first DATA header carrying sequence 0 counts as in order. A
     * handle that is still connected is reused through setupCharacteristic, which skips connecting
     * and discovery. Otherwise a new connectGatt is issued with twice the learned connect timeout,
     * doubled again when bridgeHelper reports extended mode; for example, a 5000 ms timer gives
     * 10000 ms, or 20000 ms extended.
     */
    @Override
    public TraceEvent<ResultCode> connect(BluetoothDevice device, List<Byte> request, int id, short requestId, long timeout, boolean keepScanning, boolean busy) {
        if (currentState != ControllerState.READY) {
            return new TraceEvent<ResultCode>(this, ResultCode.BUSY, "state: " + currentState.name());
        }

        this.holdWrite = false;
        this.pendingAck = false;
        this.notifying = false;

        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());

        this.connectRetries = 0;
        this.retries = -1;
        this.waiting = false;
        this.aborted = false;
        this.requestWritten = false;
        this.scanning = false;
        this.keepScanning = keepScanning;
        this.writeAcked = false;
        this.busy = busy;

        this.requestId = requestId;

        outgoingBytes.clear();

        prepareData(request, id, requestId);

        timings = new StateTimings(bleState.maxRetries, bleState.timeoutSeconds, request.size());
        timings.mark(currentState);

        waitTimeout = timeout;

        boolean connected = false;

        if (gatt != null) {
            BluetoothDevice bluetoothDevice = gatt.getDevice();
            int connectState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);

            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                lastDataTime = System.currentTimeMillis();
                lastActivityTime = lastDataTime;

                setupCharacteristic(gatt);

                connected = true;
            }
        }

        if (!connected) {
            averageSpeed = 0;
            progress = 0;

            GattCallbackWrapper callback = createGattCallback();

            lastDataTime = System.currentTimeMillis();

            long timeoutMillis = bleState.connectTimer.timeout * 2;

            if (bridgeHelper.isExtended()) {
                timeoutMillis *= 2;
            }

            setState(ControllerState.CONNECTING, timeoutMillis);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = this.device.connectGatt(AppContextHolder.getContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = this.device.connectGatt(AppContextHolder.getContext(), false, callback);
            }

            // Unless the caller asked to keep scanning, the scan is stopped while connecting;
            // handleConnectionState restarts it after a successful connect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !keepScanning) {
                scanManager.forceStop();
            }
        }

        return new TraceEvent<ResultCode>(this, ResultCode.SUCCESS);
    }

    /**
     * Replaces the prepared packets for the current link. In HOLD_WRITE writing starts at once
     * from writeKey -1, which handleServicesDiscovered set before parking, so the header goes
     * first. In other states only the prepared data changes.
     */
    @Override
    public void sendData(ArrayList<Byte> request, int id, short requestId, long timeout) {
        waitTimeout = timeout;

        prepareData(request, id, requestId);

        // While still connecting, clearing holdWrite lets writing start right after service
        // discovery.
        if (currentState == ControllerState.CONNECTING || currentState == ControllerState.DISCOVER_SERVICES) {
            holdWrite = false;
        } else if (currentState == ControllerState.HOLD_WRITE) {
            setState(ControllerState.WRITE_CHUNK, 1000);

            writeNextPacket(characteristic);
        }
    }

    /**
     * Asks the system BluetoothManager whether the GATT profile is connected for the handle's
     * device, independent of the controller state; with no handle the answer is false.
     */
    @Override
    public boolean isActive() {
        if (gatt != null) {
            BluetoothDevice bluetoothDevice = gatt.getDevice();
            int connectState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);

            return connectState == BluetoothProfile.STATE_CONNECTED;
        }

        return false;
    }

    /**
     * Closes and forgets the GATT handle, logging the message as the reason. openGattCount is
     * decremented to balance the increment made on a successful connect.
     */
    @Override
    public void onMessage(String message) {
        try {
            if (gatt != null) {
                Diagnostics.writeLog(Log.ERROR, TAG, "close Gatt, " + message);

                gatt.close();

                openGattCount--;

                gatt = null;
            }
        } catch (Exception e) {
            Diagnostics.logException(TAG, "", e);
        }
    }

    /**
     * 准备需要发送的数据
     *
     * @param request   请求数据
     * @param requestId 当前请求的ID
     * @param reportId  报告ID
     */
    private void prepareData(List<Byte> request, int requestId, short reportId) {
        // Clears the shared header list and the packet plan. An empty request leaves buffer null,
        // which handleServicesDiscovered treats as nothing to send, reporting success right after
        // discovery.
        packetBuffer.clear();

        packetsToWrite = 0;
        buffer = null;

        if (request.isEmpty()) {
            return;
        }

        // dataLen counts the payload plus one index byte per 19-byte chunk. Example: 100 bytes
        // need ceil(100/19) = 6 chunks, so dataLen is 106, packetsToWrite is ceil(106/20) = 6 and
        // writeBlockCount is ceil(106/5120) = 1. buildChunkPackets later replaces packetsToWrite
        // with its own chunk count.
        int dataLen = request.size();

        // one byte for each packet
        dataLen += Math.ceil(request.size() / 19.0);
        // determines packets to send
        packetsToWrite = (int) Math.ceil(dataLen / 20d);
        // define data packet block
        writeBlockCount = (int) Math.ceil(dataLen / 5120.0);

        // header: 20 bytes

        // one byte for packet type
        ByteSerializer.writeLong(PacketType.DATA.ordinal(), 1, packetBuffer);
        // three bytes: full length
        ByteSerializer.writeLong(dataLen, 3, packetBuffer);
        // Bytes 4 and 5 are zero here; in an incoming DATA header, parseDataHeader reads these
        // positions as the retry count and the timeout.
        ByteSerializer.writeLong(0, 1, packetBuffer);
        ByteSerializer.writeLong(0, 1, packetBuffer);
        // four bytes request id
        ByteSerializer.writeLong(requestId, 4, packetBuffer);
        // two bytes report id
        ByteSerializer.writeLong(reportId, 2, packetBuffer);
        // Byte 12 is the flag byte that parseDataHeader checks for paused, and byte 13 starts the
        // seven zero bytes, where incoming headers carry their sequence number. The header totals
        // 1+3+1+1+4+2+1+7 = 20 bytes.
        ByteSerializer.writeLong(0, 1, packetBuffer);
        ByteSerializer.writeLong(0, 7, packetBuffer);

        incomingBytes.clear();
        incomingBytes.addAll(packetBuffer);

        buffer = new byte[request.size() + 20];

        for (int i = 0; i < packetBuffer.size(); i++) {
            buffer[i] = packetBuffer.get(i);
        }

        //首先是Header, 20个字节
        //Data从20个字节开始
        for (int j = 0; j < request.size(); j++) {
            buffer[j + 20] = request.get(j);
        }

        // Block 0 is built immediately. Later blocks are built by handleMissingDone once the peer
        // reports nothing missing in the previous one.
        offset = 0;
        buildChunkPackets(offset);
    }

    /**
     * Builds the header announcing resent chunks: a type byte, then a two-byte length that counts
     * 20 bytes for each resent chunk except the last, which counts its real size. Example:
     * resending chunks 2, 5 and 9, with chunk 9 being 20 bytes long, gives 2*20+20 = 60, which
     * parseMissingResponseHeader turns back into ceil(60/20) = 3 packets. The result replaces
     * whatever is stored at key -1.
     */
    private void buildMissingResponse() {
        int lastLength = 0;
        byte packet[] = new byte[20];

        ByteSerializer.writeLongAt(PacketType.MISSING_PACKETS_RESPONSE.ordinal(), 1, 0, packet);

        if (missingIds.size() > 0) {
            int lastIndex = missingIds.size() - 1;
            int lastId = missingIds.get(lastIndex);

            lastLength = lastIndex * 20 + sentChunks.get(lastId).length;
        }

        ByteSerializer.writeLongAt(lastLength, 2, 1, packet);
        ByteSerializer.writeLongAt(0, 17, 3, packet);

        sentChunks.put(-1, packet);
    }

    /**
     * Header for a missing-chunk list: a type byte, then the number of listed ids in one byte. The
     * receiver divides that number by 20 to know how many id packets follow.
     */
    private byte[] buildMissingRequest(int count) {
        byte packet[] = new byte[20];

        ByteSerializer.writeLongAt(PacketType.MISSING_PACKETS.ordinal(), 1, 0, packet);
        ByteSerializer.writeLongAt(count, 1, 1, packet);
        ByteSerializer.writeLongAt(0, 18, 2, packet);

        return packet;
    }

    private void buildChunkPackets(int offset) {
        sentChunks.clear();

        int chunkIndex = 0;
        // Each block spans 256 chunks of 19 payload bytes, so blocks start 4864 bytes apart after
        // the 20-byte header. Example: a 100-byte request (buffer length 120) yields chunks
        // starting at 20, 39, 58, 77, 96 and 115; the last one is 6 bytes long, and packetsToWrite
        // becomes 6.
        int offsetIndex = 4864 * offset + 20;

        // Only block 0 carries the header under key -1. Later blocks start writing at key 0
        // because handleMissingDone sets writeKey to 0.
        if (offset == 0) {
            byte[] packet = new byte[20];

            System.arraycopy(buffer, 0, packet, 0, packet.length);

            sentChunks.put(-1, packet);
        }

        int index = 0;

        // Index bytes restart at 0 in each block and stop at 255, so one byte always suffices and
        // the peer tracks chunk flags per block.
        while (offsetIndex < buffer.length) {
            byte[] packet = buildPacket(index, offsetIndex);

            sentChunks.put(chunkIndex, packet);

            index++;

            offsetIndex += 19;
            chunkIndex++;

            if (chunkIndex == 256) {
                break;
            }
        }

        // From here packetsToWrite is the number of chunk keys 0..n-1 in this block. The header write
        // at -1 comes on top of that.
        packetsToWrite = chunkIndex;
    }

    private byte[] buildPacket(int lastIndex, int offsetIndex) {
        int length;
        byte[] pack;

        // A full packet is the index byte plus 19 data bytes. A shorter tail gives remainder+1
        // bytes; for example, 5 bytes left make a 6-byte packet.
        if (buffer.length - offsetIndex >= 19) {
            length = 20;
        } else {
            length = buffer.length + 1 - offsetIndex;
        }

        pack = new byte[length];

        ByteSerializer.writeLongAt(lastIndex, 1, 0, pack);
        System.arraycopy(buffer, offsetIndex, pack, 1, pack.length - 1);

        return pack;
    }

    /**
     * Replaces the send queue with a missing-chunk request for the current read block: a header at
     * key -1 with the id count, then the ids, up to 20 one-byte ids per packet. Example: 45 listed
     * ids give packets of 20, 20 and 5 ids, and packetsToWrite 3. With nothing missing only the
     * count-0 header remains and packetsToWrite is 0; advanceChunk sends exactly that header as
     * the block acknowledgement.
     */
    private void prepareMissingPackets() {
        sentChunks.clear();

        computeMissingRanges(true);

        int chunkIndex = 0;
        int offsetIndex = 0;
        byte[] packet = buildMissingRequest(missingIds.size());

        sentChunks.put(-1, packet);

        while (offsetIndex < missingIds.size()) {
            int length = missingIds.size() - offsetIndex;

            if (length > 20) {
                length = 20;
            }

            packet = new byte[length];

            for (int i = 0; i < packet.length; i++) {
                ByteSerializer.writeLongAt(missingIds.get(offsetIndex + i), 1, i, packet);
            }

            offsetIndex += packet.length;

            sentChunks.put(chunkIndex, packet);

            chunkIndex++;
        }

        writeKey = -1;
        packetsToWrite = chunkIndex;
    }

    /**
     * Converts between the compact list sent over the air and a full list. With parity true the
     * list is built from chunkFlags: each chunk before the first received one is listed singly,
     * and each later gap is written as its last id followed by its first id, or as one id when the
     * gap is a single chunk. Example: flags T,T,F,F,T,F,T give [3, 2, 5], and seven chunks with
     * none received give [6, 0].
     */
    private void computeMissingRanges(boolean parity) {
        if (!parity) {
            int i = 1;

            // With parity false the compact form is expanded: a descending pair is swapped and the
            // ids between are inserted, while ascending neighbours stay as they are. Example: [9,
            // 4] becomes [4, 5, 6, 7, 8, 9], and [3, 2, 5] becomes [2, 3, 5].
            while (i < missingIds.size()) {
                int idPrev = missingIds.get(i - 1);
                int idCurrent = missingIds.get(i);

                if (idPrev > idCurrent) {
                    missingIds.set(i - 1, idCurrent);
                    missingIds.set(i, idPrev);

                    for (int j = 0; j < idPrev - idCurrent - 1; j++) {
                        missingIds.add(i + j, idCurrent + j + 1);
                    }

                    i += idPrev - idCurrent;
                } else {
                    i++;
                }
            }
        } else {
            missingIds.clear();

            // toAdd records that a received chunk has been seen, skip that a gap is open, and
            // second holds the first id of the open gap.
            int first = -1;
            int second = -1;

            boolean toAdd = false;
            boolean skip = false;

            int i = 0;

            for (; i < chunkFlags.length; i++) {
                if (chunkFlags[i] && !toAdd) {
                    for (int j = 0; j < i; j++) {
                        missingIds.add(j);
                    }

                    skip = false;
                    toAdd = true;
                } else if (!chunkFlags[i] && !skip) {
                    skip = true;
                    second = i;
                } else if (chunkFlags[i] && skip) {
                    skip = false;
                    first = i - 1;
                    missingIds.add(first);

                    if (second != first) {
                        missingIds.add(second);
                    }
                }
            }

            // A gap that runs to the end of the block is closed here, with the last index as its
            // end.
            if (skip) {
                first = i - 1;
                missingIds.add(first);

                if (second != first) {
                    missingIds.add(second);
                }
            }
        }
    }

    /**
     * 处理结果
     */
    private void handleResult(final TraceEvent<ResultCode> event) {
        // A failure moves the state to READY at once, before the posted delivery runs.
        // Notifications and write callbacks arriving in between are then dropped by their state
        // checks, and connect is accepted again.
        if (event.type != ResultCode.SUCCESS) {
            previousState = currentState;
            currentState = ControllerState.READY;
        }

        Environment.post(new Runnable() {
            @Override
            public void run() {
                deliverResult(event, false);
            }
        });
    }

    /**
     * 异步消息响应
     */
    private void deliverResult(TraceEvent<ResultCode> event, boolean isSuccess) {
        // isSuccess true is only used for a paused reply, which stays in WAIT_RES and fires
        // onDataReceived. Every other outcome returns to READY, cancelling the timeout, and fires
        // onStateChanged. resultEvent is set first, so listeners can read it.
        this.resultEvent = event;

        if (isSuccess) {
            onDataReceived.invokeAll();
        } else {
            setState(ControllerState.READY, -1);
            onStateChanged.invokeAll();
        }
    }

    /**
     * 设置状态和超时时间
     */
    @Override
    protected void setState(ControllerState state, long timeout) {
        // Only real transitions are logged and refresh lastActivityTime. The state, the WAIT_RES
        // write time and the timeout are applied on every call, so calling it with the current
        // state just schedules timeoutTask again, as the write loop and advanceChunk do.
        if (currentState != state) {
            previousState = currentState;

            long delta = System.currentTimeMillis() - lastActivityTime;
            lastActivityTime = System.currentTimeMillis();
            long time = System.currentTimeMillis() - lastDataTime;

            Diagnostics.writeLog(Log.DEBUG, TAG, "# BT state: " + state + ", delta: " + delta + ", timeout: " + timeout);
        }

        currentState = state;

        // The interrupt delay in interrupt() is measured from this moment.
        if (currentState == ControllerState.WAIT_RES) {
            lastWriteTime = System.currentTimeMillis();
        }

        // A timeout of -1 means no deadline and cancels timeoutTask. Entering WAIT_RES with a
        // deadline while writeAcked is set sends the interrupt deferred earlier by interrupt.
        if (timeout != -1) {
            if (currentState == ControllerState.WAIT_RES && writeAcked) {
                interrupt(false);
            }

            Scheduler.schedule(timeout, timeoutTask);
        } else {
            timeoutTask.cancel();
        }
    }

    /**
     * The first byte indexes PacketType. A type with no branch below throws INVALID_MESSAGE, while
     * a byte beyond the enum throws an index error, which handleReadPacket reports as
     * UNABLE_TO_PARSE_CHARACTERISTIC.
     */
    private void parseHeader(byte[] buffer) throws Exception {
        packetType = PacketType.values()[(int) ByteSerializer.readLongLE(buffer, 1, 0)];

        Diagnostics.writeLog(Log.DEBUG, TAG, "PARSE HEADER: " + packetType.name());

        switch (packetType) {
            case DATA:
                parseDataHeader(buffer);
                break;
            case MISSING_PACKETS:
                parseMissingHeader(buffer);
                break;
            case MISSING_PACKETS_RESPONSE:
                parseMissingResponseHeader(buffer);
                break;
            default:
                throw new Exception(ResultCode.INVALID_MESSAGE.name());
        }
    }

    private int parseDataHeader(byte[] pack) throws Exception {
        ArrayList<Byte> array = CryptoUtils.toByteList(pack);

        // The raw header is kept at the front of pendingBytes, ahead of the payload that
        // reassemblePayload appends, so a delivered reply starts with its header.
        pendingBytes.addAll(array);

        int length = (int) ByteSerializer.readLongLE(pack, 3, 1);
        int maxRetries = (int) ByteSerializer.readLongLE(pack, 1, 4);
        boolean changed = false;

        // The peer may retune the persisted settings: retries only within 3..7 and timeout seconds
        // only within 7..60. saveState runs once if either changed.
        if (bleState.maxRetries != maxRetries && maxRetries >= 3 && maxRetries <= 7) {
            bleState.maxRetries = maxRetries;

            changed = true;
        }

        int timeout = (int) ByteSerializer.readLongLE(pack, 1, 5);
        int stopped = (int) ByteSerializer.readLongLE(pack, 1, 12);

        // The bit that extractBits takes from byte 12 sets paused. When it is set, a finished
        // reply leaves the link in WAIT_RES instead of returning to READY.
        paused = ByteSerializer.extractBits((byte) stopped, 2, 1) == 1;

        if (bleState.timeoutSeconds != timeout && timeout >= 7 && timeout <= 60) {
            bleState.timeoutSeconds = timeout;

            changed = true;
        }

        if (changed == true) {
            bleState.saveState();
        }

        // chunkIndex holds the reply's total chunk count. Example: length 6000 gives 300 chunks in
        // readBlockCount 2 blocks, so this block expects 256; advanceChunk later sets the second
        // block to 300 - 256 = 44.
        chunkIndex = (int) Math.ceil(length / 20.0);

        readBlockCount = (int) Math.ceil(chunkIndex / 256.0);

        chunkCount = chunkIndex;

        if (readBlockCount > 1) {
            chunkCount = 256;
        }

        chunkFlags = new boolean[chunkCount];

        Diagnostics.writeLog(Log.DEBUG, TAG, "state: " + currentState.name() + ", " + "PACKETS TO READ: " + chunkCount);

        int update = (int) ByteSerializer.readLongLE(pack, 1, 13);

        Diagnostics.logDebug(" update is: " + update);

        // The sequence byte at 13 must be one more than the previous header's, with 0xFF wrapping
        // to 0, so after connect a header carrying 0 is in order. A break only sets waiting, and
        // the reply is still read.
        boolean validSequence = retries + 1 == update || (retries == 0xFF) && (update == 0);

        if (!validSequence) {
            // sequence number does not follow the previous one
            waiting = true;
        }

        retries = update;
        aborted = true;

        return 14;
    }

    private void parseMissingHeader(byte[] buffer) throws Exception {
        int length = (int) ByteSerializer.readLongLE(buffer, 1, 1);

        // Byte 1 is the number of ids the peer lists, so chunkIndex becomes the number of id
        // packets that follow at 20 ids each: 45 ids mean 3 packets, and 0 ids mean the peer holds
        // the whole block.
        chunkIndex = (int) Math.ceil(length / 20.0);
        receivedCount = 0;

        readBlockCount = 1;

        Diagnostics.writeLog(Log.DEBUG, TAG, "state: " + currentState.name() + ", " + "MISSING PACKETS TO READ: " + length);
        Diagnostics.writeLog(Log.DEBUG, TAG, "state: " + currentState.name() + ", " + "PACKETS TO READ: " + chunkIndex);

        if (chunkIndex > 0) {
            int count = chunkIndex;
        }
    }

    /**
     * Reads the two-byte length written by buildMissingResponse and sets chunkCount to the number
     * of resent chunks, so advanceChunk counts only those before checking the flags again.
     */
    private void parseMissingResponseHeader(byte[] buffer) throws Exception {
        int length = (int) ByteSerializer.readLongLE(buffer, 2, 1);

        chunkCount = (int) Math.ceil(length / 20.0);

        Diagnostics.writeLog(Log.DEBUG, TAG, "state: " + currentState.name() + ", " + "PACKET TO READ: " + chunkCount);
    }

    @Override
    protected void sendInterrupt() {
        // Cancelling interruptTask first keeps a scheduled deferred interrupt from firing after
        // this one; a refused write ends the transfer with UNABLE_TO_WRITE.
        interruptTask.cancel();

        long delta = System.currentTimeMillis() - lastActivityTime;
        lastActivityTime = System.currentTimeMillis();
        long time = System.currentTimeMillis() - lastDataTime;

        Diagnostics.writeLog(Log.DEBUG, TAG, "SEND INTERRUPT" + " ,delta: " + delta + ", time: " + time);

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(interruptPacket);

        boolean status = gatt.writeCharacteristic(characteristic);

        if (!status) {
            handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE));
        }
    }

    /**
     * 写入当前状态的下一个数据包
     */
    private void writeNextPacket(BluetoothGattCharacteristic characteristic) {
        // Writes the packet at key writeKey. -1 is the header or control packet, 0 and up are
        // chunks. A missing key in the WRITE_CHUNK, WRITE_MISS and WRITE_ACK cases ends the burst
        // in WAIT_ACK.
        byte[] pack;

        switch (currentState) {
            case WRITE_CHUNK:
                pack = sentChunks.get(writeKey);

                if (pack == null) {
                    setState(ControllerState.WAIT_ACK, 1000);

                    return;
                }

                break;
            case WRITE_MISS:
                pack = sentChunks.get(writeKey);

                if (pack == null) {
                    setState(ControllerState.WAIT_ACK, 1000);

                    return;
                }

                break;
            case WRITE_MISS_RES:
                // In WRITE_MISS_RES writeKey indexes missingIds, so only the requested chunks are
                // resent.
                if (writeKey == -1) {
                    pack = sentChunks.get(writeKey);
                } else {
                    pack = sentChunks.get(missingIds.get(writeKey));
                }

                break;
            case WRITE_ACK:
                pack = sentChunks.get(writeKey);

                if (pack == null) {
                    setState(ControllerState.WAIT_ACK, 1000);

                    return;
                }

                break;
            // In any other state nothing is written and the transfer ends with UNABLE_TO_WRITE.
            default:
                handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE));

                return;
        }

        Diagnostics.writeLog(Log.DEBUG, "WRITE_PACKET", "action: " + currentState.name() + ", packet: " + CryptoUtils.toHex(pack));

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(pack);

        // The next packet waits for this write's callback in handleWriteResult; a write the stack
        // refuses to queue ends the transfer.
        boolean status = gatt.writeCharacteristic(characteristic);

        if (!status) {
            handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE));
        }
    }

    /**
     * Callback that carries the value of lastIndex at its creation; the handlers built in
     * createGattCallback compare it with the current lastIndex.
     */
    private static class GattCallbackWrapper extends BluetoothGattCallback {
        public final int sequence;

        public GattCallbackWrapper(int sequence) {
            this.sequence = sequence;
        }
    }

    private final GattCallbackWrapper createGattCallback() {
        //每次创建回调时递增序号，只处理最新回调的事件
        lastIndex++;

        // Each handler locks the controller and then drops the event unless it came from the
        // newest callback. A handle replaced by connectTask or by connect therefore cannot drive
        // the state machine.
        return new GattCallbackWrapper(lastIndex) {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                synchronized (BleTransferController.this) {
                    Diagnostics.writeLog(status == BluetoothGatt.GATT_SUCCESS ? Log.DEBUG : Log.ERROR, TAG, MessageFormat.format("# status: {0}, new state: {1}, action: {2}", status, newState, currentState.name()));

                    if (this.sequence == lastIndex) {
                        handleConnectionState(gatt, status, newState);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                synchronized (BleTransferController.this) {
                    Diagnostics.writeLog(Log.INFO, TAG, "onServicesDiscovered" + " ,state: " + currentState);

                    if (this.sequence == lastIndex) {
                        handleServicesDiscovered(gatt, status);
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                synchronized (BleTransferController.this) {
                    Diagnostics.writeLog(Log.INFO, TAG, "onCharacteristicChanged" + " ,state: " + currentState);

                    if (this.sequence == lastIndex) {
                        byte[] pack = characteristic.getValue();

                        handleReadPacket(pack);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                synchronized (BleTransferController.this) {
                    Diagnostics.writeLog(Log.INFO, TAG, "onCharacteristicWrite" + " ,state: " + currentState);

                    if (this.sequence == lastIndex) {
                        handleWriteResult(characteristic, status);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                synchronized (BleTransferController.this) {
                    if (this.sequence == lastIndex) {
                        // 读取结果不使用
                    }
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                synchronized (BleTransferController.this) {
                    if (this.sequence == lastIndex) {
                        onRssiRead(rssi, status);
                    }
                }
            }
        };
    }

    /**
     * 处理连接状态
     */
    private void handleConnectionState(BluetoothGatt gatt, int status, int newState) {
        switch (currentState) {
            case CONNECTING:
                timings.mark(currentState);

                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    failedConnects = 0;
                    openGattCount++;

                    // Connect duration is measured from lastActivityTime, which was last refreshed
                    // when the state changed to CONNECTING. It is recorded, passed to
                    // connectTimer.updateTimeout and saved.
                    long connecting = System.currentTimeMillis() - lastActivityTime;

                    bleState.connectTimes.add(connecting);
                    bleState.connectTimer.updateTimeout(connecting);
                    bleState.saveState();

                    lastActivityTime = System.currentTimeMillis();

                    Diagnostics.writeLog(Log.DEBUG, TAG, "#### CONNECTING TIME: " + connecting + " msec.");

                    // HIGH connection priority is requested on Lollipop and later; a refusal is
                    // only logged, and the transfer continues.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        boolean priority = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                        if (!priority) {
                            Diagnostics.writeLog(Log.ERROR, TAG, "failed request connection priority");
                        }
                    }

                    progress = 0;

                    // Discovery gets 3500 ms. If the request is refused the transfer fails at
                    // once, but RSSI polling and the scan restart below are still started.
                    if (!gatt.discoverServices()) {
                        handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_DISCOVER_SERVICES));
                    } else {
                        setState(ControllerState.DISCOVER_SERVICES, 3500);
                    }

                    if (!gatt.readRemoteRssi()) {
                        Scheduler.schedule(50, rssiTask);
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
                    if (gatt != null) {
                        gatt.close();
                    }

                    // Cancelling the timer keeps the CONNECTING timeout from also firing;
                    // connectTask sets a new deadline when it retries.
                    timeoutTask.cancel();

                    // A failed connect is retried only for busy transfers, at most three times,
                    // each through connectTask 60 ms later. Otherwise the failure is counted, the
                    // connecting time is stored as a timeout sample and UNABLE_TO_CONNECT is
                    // reported. onMissingPackets fires after either outcome.
                    if (connectRetries < 3 && busy) {
                        Diagnostics.writeLog(Log.ERROR, TAG, "GATT ERROR");

                        connectRetries++;

                        Scheduler.schedule(60, connectTask);
                    } else {
                        Diagnostics.writeLog(Log.ERROR, TAG, "close gatt");

                        this.gatt = null;
                        this.progress = 0;

                        failedConnects++;

                        bleState.timeoutTimes.add(timings.connectingTime);

                        String message = MessageFormat.format("status: {0}, new state: {1}", status, newState);

                        handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_CONNECT, message));
                    }

                    onMissingPackets.invokeOnMainThread();
                }

                break;
            default:
                // Outside CONNECTING only disconnects matter. A drop while idle, while
                // disconnecting, or during the final acknowledgement with nothing missing is not
                // an error. For an unpaused acknowledgement the write is treated as completed so
                // the reply is delivered; otherwise the state just returns to READY. Any other
                // state reports DISCONNECTED.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Diagnostics.writeLog(Log.ERROR, TAG, "#### DISCONNECTED" + ", state: " + currentState.name() + ", requset id: " + requestId);

                    if (gatt != null) {
                        gatt.close();
                    }

                    Diagnostics.writeLog(Log.ERROR, TAG, "close gatt");

                    this.gatt = null;

                    if (currentState == ControllerState.READY || currentState == ControllerState.DISCONNECTING || (currentState == ControllerState.WRITE_ACK && missingIds.size() == 0)) {
                        if (currentState == ControllerState.WRITE_ACK && !paused) {
                            handleWriteResult(characteristic, BluetoothGatt.GATT_SUCCESS);

                            return;
                        }

                        setState(ControllerState.READY, -1);
                    } else {
                        String message = MessageFormat.format("status: {0}, new state: {1}", status, newState) + " , state: " + currentState.name();

                        handleResult(new TraceEvent<ResultCode>(this, ResultCode.DISCONNECTED, message));
                    }
                } else {
                    Diagnostics.writeLog(Log.ERROR, TAG, "unhandle state: " + newState + ", action: " + currentState);
                }

                break;
        }
    }

    /**
     * Used when reusing a live connection. writeKey -1 makes the header go first.
     */
    private void setupCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BleUuids.serviceUuid);

        if (service != null) {
            characteristic = service.getCharacteristic(BleUuids.characteristicUuid);

            if (characteristic != null) {
                boolean status = gatt.setCharacteristicNotification(characteristic, true);

                // holdWrite and an empty request are not checked here: writing always starts at
                // once in WRITE_CHUNK.
                if (status) {
                    writeKey = -1;
                    missingRounds = 0;

                    pendingBytes.clear();

                    setState(ControllerState.WRITE_CHUNK, 1000);

                    writeNextPacket(characteristic);
                } else {
                    handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_SET_CHARACTERISTIC_NOTIFICATION));
                }
            } else {
                handleResult(new TraceEvent<ResultCode>(this, ResultCode.CHARACTERISTIC_NOT_FOUND));
            }
        } else {
            handleResult(new TraceEvent<ResultCode>(this, ResultCode.SERVICE_NOT_FOUND));
        }
    }

    /**
     * 处理服务发现
     */
    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only handled while DISCOVER_SERVICES is current, so a discovery result that arrives
        // after a failure or a state change is ignored.
        if (currentState == ControllerState.DISCOVER_SERVICES) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.getServices();

                BluetoothGattService service = gatt.getService(BleUuids.serviceUuid);

                if (service != null) {
                    long delta = System.currentTimeMillis() - lastActivityTime;

                    Diagnostics.writeLog(Log.DEBUG, TAG, "#### DISCOVERING TIME: " + delta + " msec.");

                    timings.mark(currentState);

                    characteristic = service.getCharacteristic(BleUuids.characteristicUuid);

                    if (characteristic != null) {
                        boolean notificationEnabled = gatt.setCharacteristicNotification(characteristic, true);

                        if (notificationEnabled) {
                            // With nothing to send, success is delivered, which returns the
                            // controller to READY with the connection left open.
                            if (buffer == null) {
                                Environment.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        deliverResult(new TraceEvent<ResultCode>(BleTransferController.this, ResultCode.SUCCESS), false);
                                    }
                                });
                            } else {
                                writeKey = -1;
                                missingRounds = 0;

                                pendingBytes.clear();

                                if (!holdWrite) {
                                    setState(ControllerState.WRITE_CHUNK, 1000);

                                    writeNextPacket(characteristic);
                                } else {
                                    // HOLD_WRITE has no deadline, and the state is assigned
                                    // without setState; the transfer stays parked until sendData
                                    // starts it.
                                    currentState = ControllerState.HOLD_WRITE;

                                    timeoutTask.cancel();
                                }
                            }
                        } else {
                            handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_SET_CHARACTERISTIC_NOTIFICATION));
                        }
                    } else {
                        handleResult(new TraceEvent<ResultCode>(this, ResultCode.CHARACTERISTIC_NOT_FOUND));
                    }
                } else {
                    handleResult(new TraceEvent<ResultCode>(this, ResultCode.SERVICE_NOT_FOUND));
                }
            } else {
                handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_DISCOVER_SERVICES, "status: " + status));
            }
        }
    }

    private void handleReadPacket(byte[] pack) {
        // Notifications are accepted only in reading or waiting states; anything else is logged
        // and dropped.
        if (currentState != ControllerState.READ_CHUNK && currentState != ControllerState.READ_MISS && currentState != ControllerState.READ_MISS_RES && currentState != ControllerState.WAIT_ACK && currentState != ControllerState.WAIT_RES && currentState != ControllerState.WAIT_MISS_RES && currentState != ControllerState.WRITE_INTERRUPT) {
            Diagnostics.writeLog(Log.DEBUG, "READ_PACKET", "wrong action: " + currentState.name() + ", packet: " + CryptoUtils.toHex(pack));

            return;
        }

        try {
            if (pack != null) {
                timings.mark(currentState);

                Diagnostics.writeLog(Log.DEBUG, "READ_PACKET", "action: " + currentState.name() + ", packet: " + CryptoUtils.toHex(pack));

                // In a waiting state the packet is a header and picks the next step. A
                // missing-list header goes to handleMissingDone, a DATA header starts reading the
                // first block with a 200 ms per-packet deadline, and a resend header starts
                // reading the resent chunks.
                if (currentState == ControllerState.WAIT_ACK || currentState == ControllerState.WAIT_RES || currentState == ControllerState.WAIT_MISS_RES || currentState == ControllerState.WRITE_INTERRUPT) {
                    parseHeader(pack);

                    if (packetType == PacketType.MISSING_PACKETS) {
                        handleMissingDone(this.characteristic);
                    } else if (packetType == PacketType.DATA) {
                        offset = 0;
                        receivedCount = 0;
                        setState(ControllerState.READ_CHUNK, 200);
                    } else if (packetType == PacketType.MISSING_PACKETS_RESPONSE) {
                        receivedCount = 0;
                        setState(ControllerState.READ_MISS_RES, 200);
                    }
                } else {
                    // In reading states packetType still holds the last header's type. After a
                    // missing-list header every packet is a list of ids; otherwise its first byte
                    // is the chunk index within the current block.
                    if (packetType == PacketType.MISSING_PACKETS) {
                        if (!recordMissingPackets(pack)) {
                            handleResult(new TraceEvent<ResultCode>(this, ResultCode.BAD_PACKET));

                            return;
                        }

                        if (!retryMissing(this.characteristic)) {
                            handleResult(new TraceEvent<ResultCode>(this, ResultCode.MAX_ATTEMPTS_REACHED));
                        }
                    } else {
                        int id = (int) ByteSerializer.readLongLE(pack, 1, 0);

                        if (!storePacket(pack, id)) {
                            handleResult(new TraceEvent<ResultCode>(this, ResultCode.BAD_PACKET));

                            return;
                        }

                        advanceChunk(this.characteristic);
                    }
                }
            } else {
                handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_PARSE_CHARACTERISTIC));
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().equals(ResultCode.INVALID_MESSAGE.name())) {
                handleResult(new TraceEvent<ResultCode>(this, ResultCode.INVALID_MESSAGE, e.toString()));
            } else {
                handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_PARSE_CHARACTERISTIC, e.toString()));
            }
        }
    }

    private void handleWriteResult(BluetoothGattCharacteristic characteristic, int status) {
        // Write callbacks advance the flow only in writing states. writeKey starts at -1, so the
        // header or control packet is sent before chunk keys 0..packetsToWrite-1.
        if (currentState == ControllerState.WRITE_CHUNK || currentState == ControllerState.WRITE_MISS || currentState == ControllerState.WRITE_MISS_RES || currentState == ControllerState.WRITE_ACK || currentState == ControllerState.WRITE_INTERRUPT) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentState == ControllerState.WRITE_INTERRUPT) {
                    // When an interrupt write completes, the controller goes back to the state it
                    // had before.
                    setState(previousState, timeoutMillis);
                } else {
                    writeKey++;

                    // Writes continue one packet per completed write, until keys up to packetsToWrite
                    // - 1 are sent.
                    if (writeKey < packetsToWrite) {
                        setState(currentState, 1000);

                        writeNextPacket(characteristic);
                    } else {
                        // After a read block's acknowledgement, remaining blocks go back to
                        // READ_CHUNK. After the last block, the reply in pendingBytes is moved to
                        // outgoingBytes on the posted runnable and delivered.
                        if (currentState == ControllerState.WRITE_ACK) {
                            if (offset < readBlockCount) {
                                setState(ControllerState.READ_CHUNK, 200);
                            } else {
                                timings.mark(currentState);

                                // A paused reply keeps the link in WAIT_RES with waitTimeout as
                                // its deadline and is delivered through onDataReceived; a pending
                                // writeAcked turns that wait into an immediate interrupt. An
                                // unpaused reply ends the transfer in READY.
                                if (paused) {
                                    if (writeAcked) {
                                        if (!notifying) {
                                            writeAcked = false;

                                            Diagnostics.writeLog(Log.DEBUG, TAG, "INTERRUPT: " + "time: " + lastActivityTime);

                                            setState(ControllerState.WAIT_RES, timeoutMillis);

                                            sendInterrupt();

                                            notifying = true;
                                        } else {
                                            Diagnostics.writeLog(Log.ERROR, TAG, "BUG!!!");
                                        }
                                    } else {
                                        setState(ControllerState.WAIT_RES, waitTimeout);
                                    }

                                    // pendingBytes is copied and cleared here, on the callback
                                    // thread, so bytes appended afterwards cannot reach the
                                    // delivered copy.
                                    final ArrayList<Byte> snapshot = new ArrayList<Byte>(pendingBytes);

                                    pendingBytes.clear();

                                    Environment.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            outgoingBytes.clear();
                                            outgoingBytes.addAll(snapshot);

                                            deliverResult(new TraceEvent<ResultCode>(BleTransferController.this, ResultCode.SUCCESS), true);
                                        }
                                    });
                                } else {
                                    final ArrayList<Byte> snapshot = new ArrayList<Byte>(pendingBytes);

                                    pendingBytes.clear();

                                    pendingAck = false;

                                    setState(ControllerState.READY, -1);

                                    Environment.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            outgoingBytes.clear();
                                            outgoingBytes.addAll(snapshot);

                                            deliverResult(new TraceEvent<ResultCode>(BleTransferController.this, ResultCode.SUCCESS), false);
                                        }
                                    });
                                }
                            }
                        } else if (currentState == ControllerState.WRITE_MISS) {
                            //发送 Missing 包的时候
                            receivedCount = 0;
                            // Once the list is written, the peer should answer with a resend
                            // header. If it does not, timeoutTask sends the list again after 1000
                            // ms.
                            setState(ControllerState.WAIT_MISS_RES, 1000);
                        } else {
                            // After WRITE_CHUNK or WRITE_MISS_RES finishes, the controller waits
                            // for the peer's missing-list header.
                            requestWritten = true;
                            timings.mark(currentState);
                            setState(ControllerState.WAIT_ACK, 1000);
                        }
                    }
                }
            } else {
                String message = MessageFormat.format("status: {0}, index: {1}", status, writeKey);

                handleResult(new TraceEvent<ResultCode>(this, ResultCode.UNABLE_TO_WRITE, message));
            }
        } else if (notifying) {
            Diagnostics.writeLog(Log.DEBUG, TAG, "INTERRUPT SEND, state: " + currentState);
        }
    }

    private void handleMissingDone(BluetoothGattCharacteristic characteristic) {
        // Called for a missing-list header received while waiting. A non-zero count means id
        // packets follow and are read in READ_MISS. A zero count means the peer holds the whole
        // block, so the next block is built and written, or after the last block the controller
        // waits up to waitTimeout for the reply.
        missingIds.clear();

        if (chunkIndex > 0) {
            setState(ControllerState.READ_MISS, 200);
        } else {
            offset++;
            missingRounds = 0;

            writeKey = 0;

            if (offset < writeBlockCount) {
                buildChunkPackets(offset);

                setState(ControllerState.WRITE_CHUNK, 1000);

                writeNextPacket(characteristic);
            } else {
                offset = 0;
                writeKey = 0;

                setState(ControllerState.WAIT_RES, waitTimeout);

                // An interrupt requested during the upload is sent now that the whole request has
                // been confirmed.
                if (writeAcked) {
                    interrupt(false);
                }
            }
        }
    }

    private boolean retryMissing(BluetoothGattCharacteristic characteristic) {
        // Collects id packets until chunkIndex of them have arrived, each with a 200 ms deadline;
        // recordMissingPackets fills missingIds, which handleMissingDone cleared. The compact list
        // is then expanded, the resend header replaces key -1, and writeKey walks missingIds, so
        // packetsToWrite equals the number of ids to resend. A false result after six rounds
        // (missingRounds above 5) ends the transfer.
        receivedCount++;

        if (receivedCount < chunkIndex) {
            setState(ControllerState.READ_MISS, 200);

            return true;
        } else if (missingRounds > 5) {
            return false;
        }

        //处理不连续的 missing 2 8 3 5 6 8 not ordinal
        computeMissingRanges(false);

        missingRounds++;

        buildMissingResponse();

        writeKey = -1;

        receivedCount = 0;

        packetsToWrite = missingIds.size();

        setState(ControllerState.WRITE_MISS_RES, 1000);

        writeNextPacket(characteristic);

        return true;
    }

    private void advanceChunk(BluetoothGattCharacteristic characteristic) {
        // Counts accepted chunks against chunkCount, each arrival extending the 200 ms deadline;
        // an expired deadline goes straight to a missing-list request through timeoutTask. At the
        // full count, gaps are requested through WRITE_MISS. Otherwise the block is appended to
        // pendingBytes, and the count-0 header is written as the acknowledgement.
        receivedCount++;

        if (receivedCount < chunkCount) {
            setState(currentState, 200);
        } else {
            prepareMissingPackets();

            if (missingIds.size() > 0) {
                setState(ControllerState.WRITE_MISS, 1000);

                writeNextPacket(this.characteristic);
            } else {
                //将读取到的消息内容保存
                reassemblePayload();

                receivedCount = 0;

                missingRounds = 0;

                offset++;

                // Example: with 300 chunks in total, after block 0 offset is 1 and the next block
                // expects 300 - 256 = 44. The flags are reallocated only while blocks remain.
                chunkCount = chunkIndex - offset * 256;

                if (chunkCount > 256) {
                    chunkCount = 256;
                }

                if (offset < readBlockCount) {
                    chunkFlags = new boolean[chunkCount];
                }

                setState(ControllerState.WRITE_ACK, 1000);

                writeNextPacket(characteristic);
            }
        }
    }

    private boolean storePacket(byte[] pack, int id) throws Exception {
        // Rejects indexes outside the block and repeats of an already stored chunk; either one
        // makes handleReadPacket end the transfer with BAD_PACKET.
        if (id < 0 || id >= chunkFlags.length || chunkFlags[id]) {
            return false;
        }

        chunkFlags[id] = true;

        receivedChunks.put(id, pack);

        return true;
    }

    private void reassemblePayload() {
        // Appends chunks in index order, dropping each leading index byte, so pendingBytes becomes
        // the header followed by the payload of each block in turn.
        for (int i = 0; i < chunkFlags.length; i++) {
            if (chunkFlags[i]) {
                byte[] pack = receivedChunks.get(i);

                if (pack == null) {
                    Diagnostics.writeLog(Log.ERROR, TAG, "NULL PACKET");
                }

                for (int j = 1; j < pack.length; j++) {
                    pendingBytes.add(pack[j]);
                }
            }
        }

        receivedChunks.clear();
    }

    private boolean recordMissingPackets(byte[] pack) throws Exception {
        Diagnostics.writeLog(Log.DEBUG, TAG, "MISSING PACKET: " + CryptoUtils.toHex(pack));

        // Each byte of an id packet is one chunk id; an id with no entry in sentChunks rejects the
        // whole packet.
        for (int i = 0; i < pack.length; i++) {
            int id = (int) ByteSerializer.readLongLE(pack, 1, i);

            if (sentChunks.get(id) == null) {
                return false;
            }

            missingIds.add(id);
        }

        return true;
    }

    private void onRssiRead(int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The RSSI value is stored in progress, and each successful read schedules the next
            // one in 50 ms.
            this.progress = rssi;

            Scheduler.schedule(50, rssiTask);
        }
    }

    @Override
    public void release(Object handler) {
        // An extra release is logged as an exception and changes nothing.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {
            super.release(handler);

            refCount--;

            // The last reference releases the controller's own registration and the monitor's, and
            // drops the singleton so the next getInstance builds a fresh one.
            if (refCount == 0) {
                super.release(this);

                bluetoothMonitor.release(this);

                instance = null;
            }
        }
    }
}
