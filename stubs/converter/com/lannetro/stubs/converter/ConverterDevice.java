// Stand-in for the RF converter device (its BLE bridge and touch beacon) under Robolectric.
package com.lannetro.stubs.converter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lannetro.rfconvertor.ble.settings.BleUuids;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.utils.NativeUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * A converter on Robolectric's Bluetooth shadows (ble.md §3); several can be in range at once, each
 * answering on the links to its own address. It advertises through the LE
 * scanner's callbacks, accepts the GATT link, plays the converter's side of the DATA /
 * MISSING_PACKETS framing and has the commands answered by {@link ConverterCommands}. Tests
 * register {@link ShadowConverterGatt} and {@link ShadowConverterGattServer}, call {@link #start},
 * and drive the main looper.
 */
public class ConverterDevice {
    /** The converters in range, by address. */
    private static final HashMap<String, ConverterDevice> inRange = new HashMap<>();

    private static final int DATA = 1, MISSING = 2, MISSING_RESPONSE = 3, INTERRUPT = 4;
    /** Gap between two notifications (ms); the phone waits at most 200 ms for each. */
    private static final int PACE = 5;

    public final int id;
    public final BluetoothDevice device;
    public final ConverterCommands commands = new ConverterCommands();
    public long challenge;
    /** The bridge's flags, and whether the touch beacon advertises. */
    public boolean preconnectable = true, preloadable = true, touchBeacon = true;
    public int rssi = -50;
    /** Test hooks: lose the chunk with this number in the next request or reply that has it (and every resend of it); fail the next PIN check; answer later (ms); refuse the next notification of the phone's GATT server. */
    public int dropRequestChunk = -1, dropReplyChunk = -1;
    public boolean wrongPin, dropResentChunks, refuseNotification;
    public long replyDelay;
    /** INTERRUPT packets received. */
    public int interrupts;
    /** Packets received through the phone's GATT server (the reversed-roles link). */
    public int serverPackets;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random;
    private final BluetoothGattService service = new BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUuids.characteristicUuid,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private boolean advertising;
    // the link: the phone's GATT client, or the phone's GATT server once the phone sends through it
    private BluetoothGatt gatt;
    private BluetoothGattServer server;
    private BluetoothDevice phone;
    private int sequence;

    private enum State { IDLE, READ_BLOCK, READ_MISSING, WAIT_ACK, READ_IDS }
    private State state = State.IDLE;
    private int pending;
    // the request being received
    private final HashMap<Integer, byte[]> chunks = new HashMap<>();
    private final ArrayList<Byte> request = new ArrayList<>();
    private int totalChunks, block, blockChunks, chunkNumber;
    private boolean pinOk;
    // the reply being sent
    private final ArrayDeque<ArrayList<Byte>> replies = new ArrayDeque<>();
    private final ArrayList<byte[]> out = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();
    private byte[] header;
    private int outBlock;
    private boolean disconnectAfter;
    private Runnable pendingReply;

    private final Runnable blockTimeout = this::checkBlock, advertiser = this::advertiseEvery100ms;

    private ConverterDevice(int id, String address) {
        System.loadLibrary("native_utils");
        this.id = id;
        random = new Random(id);
        challenge = random.nextInt() & 0xFFFFFFFFL;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Puts a converter with this id and address in range, advertising; one started before at that address leaves. */
    public static ConverterDevice start(int id, String address) {
        ConverterDevice before = inRange.get(address);
        if (before != null) {
            before.stop();
        }
        ConverterDevice converter = new ConverterDevice(id, address);
        inRange.put(address, converter);
        converter.setAdvertising(true);
        return converter;
    }

    /** Takes the converter out of range: no advertising, no link. */
    public void stop() {
        setAdvertising(false);
        disconnect();
        inRange.remove(device.getAddress(), this);
    }

    /** The converter in range at the other end of a link to this device, or null. */
    static ConverterDevice at(BluetoothDevice remote) {
        return remote == null ? null : inRange.get(remote.getAddress());
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- advertising (ble.md §3.1)

    /** Off, the converter is out of range: no advertisements, and a connect is never answered. */
    public void setAdvertising(boolean on) {
        advertising = on;
        main.removeCallbacks(advertiser);
        if (on) {
            main.post(advertiser);
        }
    }

    private void advertiseEvery100ms() {
        advertise();
        main.postDelayed(advertiser, 100);
    }

    /** The BridgeBeacon: id, the address's low bytes, the current challenge, subId 0 and the flags. */
    public byte[] bridgeFrame() {
        byte[] f = new byte[20];
        f[0] = 2;
        ByteSerializer.writeLongAt(1, 2, 2, f);
        ByteSerializer.writeLongAt(id, 4, 4, f);
        ByteSerializer.writeLongAt(Long.parseLong(device.getAddress().replace(":", ""), 16), 4, 8, f);
        ByteSerializer.writeLongAt(challenge, 4, 12, f);
        f[16] = (byte) ((preconnectable ? 4 : 0) | (preloadable ? 8 : 0));
        return f;
    }

    /** The ExtendedBeacon of the touch beacon: the same id, tx power -59, touchBeacon and dataTransaction set. */
    public byte[] beaconFrame() {
        byte[] f = new byte[19];
        f[0] = 1;
        ByteSerializer.writeLongAt(1, 2, 2, f);
        ByteSerializer.writeLongAt(id, 4, 4, f);
        f[12] = -59;
        f[15] = 2 | 4;
        return f;
    }

    /** One advertisement of each frame to every running LE scan. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult bridge = scanResult(ByteBuffer.allocate(25).put(new byte[]{2, 1, 6, 0x15, (byte) 0xFF}).put(bridgeFrame()).array());
        ScanResult beacon = scanResult(ByteBuffer.allocate(21).put(new byte[]{0x14, (byte) 0xFF}).put(beaconFrame()).array());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, bridge);
            if (touchBeacon) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon);
            }
        }
    }

    private ScanResult scanResult(byte[] advertisement) {
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        return new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Each link ends with a new challenge, advertised at once. */
    public void rotateChallenge() {
        challenge = random.nextInt() & 0xFFFFFFFFL;
        if (advertising) {
            main.post(this::advertise);
        }
    }

    // ---- the link (ble.md §3.2, §3.7)

    private void onConnect(BluetoothGatt g) {
        if (!advertising) {
            return;
        }
        final ShadowBluetoothGatt shadow = Shadow.extract(g);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setRssi(rssi);
        gatt = g;
        server = null;
        reset();
        // the phone asks the BluetoothManager whether the link is still up before it reuses it
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // posted: the phone assigns its gatt field only after connectGatt returns
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Drops the link from the converter's side. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null) {
            ((ShadowBluetoothGatt) Shadow.extract(g)).notifyDisconnection(device.getAddress());
            onClosed(g);
        }
    }

    void onClosed(BluetoothGatt g) {
        if (g == gatt) {
            ArrayList<Object> links = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
            links.removeIf(link -> device.equals(ReflectionHelpers.callInstanceMethod(link, "device")));
            gatt = null;
            server = null;
            reset();
            rotateChallenge();
        }
    }

    void onGattWrite(BluetoothGatt g, byte[] packet) {
        if (g == gatt) {
            server = null;
            onPacket(packet);
        }
    }

    void onServerNotification(BluetoothGattServer s, BluetoothDevice to, byte[] packet) {
        if (gatt != null) {
            server = s;
            phone = to;
            serverPackets++;
            onPacket(packet);
        }
    }

    private void reset() {
        state = State.IDLE;
        chunks.clear();
        replies.clear();
        main.removeCallbacks(blockTimeout);
        if (pendingReply != null) {
            main.removeCallbacks(pendingReply);
            pendingReply = null;
        }
    }

    /** One notification every PACE ms, through whichever side of the link the phone uses, while that link lasts. */
    private void send(List<byte[]> packets) {
        final BluetoothGatt link = gatt;
        for (int i = 0; i < packets.size(); i++) {
            final byte[] p = packets.get(i);
            main.postDelayed(() -> {
                if (link == null || link != gatt) {
                    return;
                }
                if (server != null) {
                    BluetoothGattCharacteristic c = server.getService(BleUuids.serviceUuid).getCharacteristic(BleUuids.characteristicUuid);
                    ((ShadowBluetoothGattServer) Shadow.extract(server)).notifyOnCharacteristicWriteRequest(phone, 0, c, false, false, 0, p);
                } else {
                    characteristic.setValue(p);
                    ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic);
                }
            }, (long) (i + 1) * PACE);
        }
    }

    // ---- framing (ble.md §3.3, §3.4)

    private void onPacket(byte[] p) {
        int type = p[0] & 0xFF;
        switch (state) {
            case IDLE:
                if (type == DATA && p.length == 20) {
                    readHeader(p);
                } else if (type == INTERRUPT) {
                    onInterrupt();
                }
                break;
            case READ_BLOCK:
                if (chunkNumber++ == dropRequestChunk) {
                    dropRequestChunk = -1;
                } else {
                    chunks.put(p[0] & 0xFF, p);
                }
                main.removeCallbacks(blockTimeout);
                if (chunks.size() == blockChunks) {
                    checkBlock();
                } else {
                    main.postDelayed(blockTimeout, 100); // the phone's burst has ended
                }
                break;
            case READ_MISSING: // the MISSING_PACKETS_RESPONSE header, then the chunks it announces
                if (pending < 0) {
                    pending = (int) Math.ceil(ByteSerializer.readLongLE(p, 2, 1) / 20.0);
                } else {
                    if (!dropResentChunks) {
                        chunks.put(p[0] & 0xFF, p);
                    }
                    if (--pending == 0) {
                        checkBlock();
                    }
                }
                break;
            case WAIT_ACK:
                if (type == MISSING) {
                    ids.clear();
                    pending = (int) Math.ceil((p[1] & 0xFF) / 20.0);
                    if (pending > 0) {
                        state = State.READ_IDS;
                    } else if (++outBlock * 256 < out.size()) {
                        sendBlock();
                    } else {
                        nextReply();
                    }
                } else if (type == INTERRUPT) {
                    interrupts++;
                }
                break;
            case READ_IDS:
                for (byte b : p) {
                    ids.add(b & 0xFF);
                }
                if (--pending == 0) {
                    resend();
                }
                break;
        }
    }

    private void readHeader(byte[] p) {
        reset();
        long pin = ByteSerializer.readLongLE(p, 4, 6);
        pinOk = !wrongPin && pin == (NativeUtils.generatePin(challenge, id) & 0xFFFFFFFFL);
        wrongPin = false;
        sequence = 0; // the phone expects each request's replies to count from 0
        totalChunks = (int) Math.ceil(ByteSerializer.readLongLE(p, 3, 1) / 20.0);
        block = 0;
        chunkNumber = 0;
        request.clear();
        startBlock();
    }

    private void startBlock() {
        chunks.clear();
        blockChunks = Math.min(256, totalChunks - block * 256);
        state = State.READ_BLOCK;
    }

    /** At the end of a block: the ack (count 0), or the missing chunks' ids, a run of them as (last, first). */
    private void checkBlock() {
        main.removeCallbacks(blockTimeout);
        ArrayList<Integer> missing = new ArrayList<>();
        for (int i = 0; i < blockChunks; i++) {
            if (!chunks.containsKey(i)) {
                int first = i;
                while (i + 1 < blockChunks && !chunks.containsKey(i + 1)) {
                    i++;
                }
                missing.add(i);
                if (i != first) {
                    missing.add(first);
                }
            }
        }
        ArrayList<byte[]> packets = new ArrayList<>();
        packets.add(control(MISSING, missing.size(), 1));
        for (int i = 0; i < missing.size(); i += 20) {
            byte[] idPacket = new byte[Math.min(20, missing.size() - i)];
            for (int j = 0; j < idPacket.length; j++) {
                idPacket[j] = (byte) (int) missing.get(i + j);
            }
            packets.add(idPacket);
        }
        send(packets);
        if (!missing.isEmpty()) {
            state = State.READ_MISSING;
            pending = -1;
            return;
        }
        for (int i = 0; i < blockChunks; i++) {
            byte[] chunk = chunks.get(i);
            for (int j = 1; j < chunk.length; j++) {
                request.add(chunk[j]);
            }
        }
        if (++block * 256 < totalChunks) {
            startBlock();
            return;
        }
        state = State.IDLE;
        final List<ArrayList<Byte>> answer;
        if (pinOk) {
            answer = commands.answer(request);
            disconnectAfter = commands.disconnectAfter;
        } else {
            answer = new ArrayList<>();
            answer.add(ConverterCommands.error(ErrorCode.INVALID_PIN));
            disconnectAfter = false;
        }
        pendingReply = () -> {
            pendingReply = null;
            replies.addAll(answer);
            nextReply();
        };
        main.postDelayed(pendingReply, 2L * PACE + replyDelay);
    }

    /** An interrupt while the answer is still pending cuts the command short with FAIL. */
    private void onInterrupt() {
        interrupts++;
        if (pendingReply != null) {
            reset();
            replies.add(ConverterCommands.error(ErrorCode.FAIL));
            nextReply();
        }
    }

    /** Sends the next queued response: DATA header, then its chunks, 256 a block; all but the last are partial. */
    private void nextReply() {
        ArrayList<Byte> payload = replies.poll();
        if (payload == null) {
            state = State.IDLE;
            if (disconnectAfter) {
                disconnectAfter = false;
                final BluetoothGatt link = gatt;
                main.postDelayed(() -> {
                    if (link == gatt) {
                        disconnect();
                    }
                }, PACE);
            }
            return;
        }
        out.clear();
        for (int offset = 0; offset < payload.size(); offset += 19) {
            byte[] chunk = new byte[1 + Math.min(19, payload.size() - offset)];
            chunk[0] = (byte) out.size();
            for (int j = 1; j < chunk.length; j++) {
                chunk[j] = payload.get(offset + j - 1);
            }
            out.add(chunk);
        }
        header = control(DATA, payload.size() + out.size(), 3);
        header[4] = 5;  // maxRetries
        header[5] = 15; // timeout (s)
        header[12] = (byte) (replies.isEmpty() ? 0 : 4);
        header[13] = (byte) sequence++;
        outBlock = 0;
        sendBlock();
    }

    private void sendBlock() {
        ArrayList<byte[]> packets = new ArrayList<>();
        if (outBlock == 0) {
            packets.add(header);
        }
        for (int i = outBlock * 256; i < Math.min(out.size(), (outBlock + 1) * 256); i++) {
            if (i == dropReplyChunk) {
                dropReplyChunk = -1;
            } else {
                packets.add(out.get(i));
            }
        }
        state = State.WAIT_ACK;
        send(packets);
    }

    /** Answers the phone's missing-packet request: ascending ids, a descending pair is a range. */
    private void resend() {
        ArrayList<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            int last = ids.get(i), first = last;
            if (i + 1 < ids.size() && ids.get(i + 1) < last) {
                first = ids.get(++i);
            }
            for (int k = first; k <= last; k++) {
                packets.add(out.get(outBlock * 256 + k));
            }
        }
        int length = (packets.size() - 1) * 20 + packets.get(packets.size() - 1).length;
        packets.add(0, control(MISSING_RESPONSE, length, 2));
        state = State.WAIT_ACK;
        send(packets);
    }

    private static byte[] control(int type, long value, int width) {
        byte[] p = new byte[20];
        p[0] = (byte) type;
        ByteSerializer.writeLongAt(value, width, 1, p);
        return p;
    }
}
