package com.lannetro.rfconvertor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.lannetro.rfconvertor.ble.controller.BleBridgeController;
import com.lannetro.rfconvertor.ble.controller.BridgeController;
import com.lannetro.rfconvertor.ble.controller.BridgeController.Status;
import com.lannetro.rfconvertor.ble.device.BleConnection.ControllerState;
import com.lannetro.rfconvertor.ble.settings.AdaptiveTimeout;
import com.lannetro.rfconvertor.ble.settings.BleUuids;
import com.lannetro.rfconvertor.message.request.DataTransaction;
import com.lannetro.rfconvertor.message.response.DataResponse;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.rfconvertor.types.ResultCode;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.stubs.converter.ConverterDevice;
import com.lannetro.stubs.converter.ShadowConverterGatt;
import com.lannetro.stubs.converter.ShadowConverterGattServer;
import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.model.TraceEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lannetro.rfconvertor.convertor.SdkHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transport (BleTransferController under the bridge controller) against the converter
 * stand-in: blocks, their acknowledgements and the missing-packet exchange, its timeouts, and
 * packets that break the protocol (sent to the phone as a faulty converter would); and the links of
 * the second transport (GattClient, GattServer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class BridgeTransferTest {
    private static final int ID = 1234;
    private static final String MAC = "C0:FF:EE:00:12:34";

    private ConverterDevice converter;
    private BleBridgeController controller;
    // Counts connectionFailedEvent. timeoutsEndTheTransfer expects 0 after a reply timeout and 1
    // after a connect timeout.
    private int failedConnects;

    @Before
    public void setUp() {
        // Runs before the controller singleton is fetched below.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        converter = ConverterDevice.start(ID, MAC);
        controller = BleBridgeController.getInstance();
        controller.connectionFailedEvent.attachObserver(new Event.Observer<BridgeController>(this) {
            @Override
            public void action(BridgeController sender, Object... args) {
                failedConnects++;
            }
        });
    }

    @After
    public void tearDown() {
        converter.stop();
        idle(0);
        controller.release(this);
    }

    // Only the CLIENT_KEY block carries the payload. Every other field shares the one empty list.
    private static DataTransaction command(ArrayList<Byte> data) {
        ArrayList<Byte> empty = new ArrayList<>();
        return new DataTransaction(TriState.FALSE, empty, empty, new SignedKeyBlock(KeyType.UNKNOWN, empty, empty, empty),
                new SignedKeyBlock(KeyType.UNKNOWN, empty, empty, empty), new SignedKeyBlock(KeyType.CLIENT_KEY, empty, data, empty));
    }

    // Bytes 0, 1, 2, ... cast to byte, so they wrap past 127: index 128 is -128 and index 256 is 0
    // again.
    private static ArrayList<Byte> bytes(int n) {
        ArrayList<Byte> data = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            data.add((byte) i);
        }
        return data;
    }

    /** Sends a small data transaction that may wait waitMs for the reply, and runs the looper until the phone is in that state. */
    private void sendUntil(long waitMs, ControllerState state) {
        // connectAndSend must accept the job at once. What the transfer does afterwards is read
        // from the state and from getResult().
        assertEquals(Status.SUCCESS, controller.connectAndSend(converter.device, BridgeBeacon.parseBridgeBeacon(converter.bridgeFrame()),
                command(bytes(10)), waitMs, true, (short) 1).type);
        // Bounded at 2000 one-millisecond steps, so a state that never comes fails the assert
        // below rather than hanging the test.
        for (int i = 0; i < 2000 && controller.getState() != state; i++) {
            idle(1);
        }
        assertEquals(state, controller.getState());
    }

    /** What the transport reported under the controller's BLE_FAILED. */
    private ResultCode failure() {
        // Every transport failure is wrapped as BLE_FAILED. The transport's own code is the
        // parent's type.
        assertEquals(Status.BLE_FAILED, controller.getResult().type);
        return (ResultCode) controller.getResult().parent.type;
    }

    /** Notifies the phone as the converter would, over the phone's current link. */
    private void notifyPhone(byte[]... packets) {
        // Each connect adds a BluetoothGatt to this list, so only the last one is the live link.
        List<BluetoothGatt> gatts = shadowOf(converter.device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic characteristic = gatt.getService(BleUuids.serviceUuid).getCharacteristic(BleUuids.characteristicUuid);
        for (byte[] packet : packets) {
            // The value is set on the phone's characteristic and the callback is called directly,
            // as a notification would arrive. idle(5) lets each packet be handled before the next
            // one.
            characteristic.setValue(packet);
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            idle(5);
        }
    }

    // One value gives a 1-byte packet. Two or more give a 20-byte packet padded with zeros, e.g.
    // packet(2, 1) is 2, 1 and then 18 zeros. More than 20 values throws.
    private static byte[] packet(int... values) {
        byte[] p = new byte[values.length == 1 ? 1 : 20];
        for (int i = 0; i < values.length; i++) {
            p[i] = (byte) values[i];
        }
        return p;
    }

    /** A data transaction of two blocks each way, with one chunk lost each way, reaches the converter and returns its reply. */
    @Test
    public void dataTransactionCompletesOverSeveralBlocksAndLostChunks() {
        // One chunk is lost each way. The 6000 bytes must still arrive whole, and the reply echoes
        // them.
        converter.dropRequestChunk = 300;
        converter.dropReplyChunk = 5;
        ArrayList<Byte> data = bytes(6000);

        // Waits up to 5000 ms for the reply. idle(5000) runs the looper through the whole
        // exchange.
        Status sent = controller.connectAndSend(converter.device, BridgeBeacon.parseBridgeBeacon(converter.bridgeFrame()), command(data), 5000, true, (short) 1).type;
        idle(5000);

        assertEquals(Status.SUCCESS, sent);
        assertEquals(Status.SUCCESS, controller.getResult().type);
        DataResponse response = controller.parseResponse(DataResponse.class);
        assertEquals(ErrorCode.SUCCESS, response.result);
        assertEquals(data, response.data.data);
    }

    /**
     * No reply within the wait ends in TIMEOUT and the phone closes its link; an unanswered
     * connect ends in TIMEOUT and tells of the failed connection; a reply chunk that never comes
     * again is asked for six times more, then MAX_ATTEMPTS_REACHED.
     */
    @Test
    public void timeoutsEndTheTransfer() {
        // The reply comes 3000 ms late against a 1000 ms wait. idle(1500) passes the wait but not
        // the delay.
        converter.replyDelay = 3000;
        sendUntil(1000, ControllerState.WAIT_RES);
        idle(1500);
        assertEquals(ResultCode.TIMEOUT, failure());
        // The message names the state in which the timer ran out.
        assertEquals("state: WAIT_RES", controller.getResult().parent.message);
        List<BluetoothGatt> gatts = shadowOf(converter.device).getBluetoothGatts();
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatts.get(gatts.size() - 1))).isClosed());
        // A reply timeout does not count as a failed connection.
        assertEquals(0, failedConnects);

        // With no advertising the connect is never answered. 25000 ms lets the connect timer run
        // out.
        converter.setAdvertising(false);
        sendUntil(1000, ControllerState.CONNECTING);
        idle(25000);
        assertEquals(ResultCode.TIMEOUT, failure());
        assertEquals("state: CONNECTING", controller.getResult().parent.message);
        assertEquals(1, failedConnects);

        converter = ConverterDevice.start(ID, MAC);
        // Reply delay and wait are both 60000 ms, so only the resend limit can end this transfer.
        converter.replyDelay = 60000;
        sendUntil(60000, ControllerState.WAIT_RES);
        // Only the first reply chunk is sent. The phone keeps asking for the rest, and the nine
        // seconds cover all six requests.
        notifyPhone(packet(1, 40), packet(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19));
        idle(9000);
        assertEquals(ResultCode.MAX_ATTEMPTS_REACHED, failure());
    }

    /**
     * A chunk index twice, a missing-packet list naming a chunk never sent, an INTERRUPT packet
     * and an unknown packet type each end the transfer with the matching result.
     */
    @Test
    public void badPacketsEndTheTransfer() {
        // The converter stays silent, so the phone stays in WAIT_RES while the packets below
        // arrive.
        converter.replyDelay = 60000;
        sendUntil(60000, ControllerState.WAIT_RES);
        // Chunk index 0 arrives twice.
        notifyPhone(packet(1, 40), packet(0, 1), packet(0, 1));
        assertEquals(ResultCode.BAD_PACKET, failure());

        converter = ConverterDevice.start(ID, MAC);
        // Dropping request chunk 0 keeps the phone in WAIT_ACK. The reply then names a chunk the
        // phone never sent.
        converter.dropRequestChunk = 0;
        sendUntil(60000, ControllerState.WAIT_ACK);
        notifyPhone(packet(2, 1), packet(200));
        assertEquals(ResultCode.BAD_PACKET, failure());

        converter = ConverterDevice.start(ID, MAC);
        converter.replyDelay = 60000;
        sendUntil(60000, ControllerState.WAIT_RES);
        // An INTERRUPT from the converter while the phone waits for the reply.
        notifyPhone(packet(4, 0));
        assertEquals(ResultCode.INVALID_MESSAGE, failure());

        converter = ConverterDevice.start(ID, MAC);
        converter.replyDelay = 60000;
        sendUntil(60000, ControllerState.WAIT_RES);
        // A packet type the phone does not know.
        notifyPhone(packet(9, 0));
        assertEquals(ResultCode.UNABLE_TO_PARSE_CHARACTERISTIC, failure());
    }

    /**
     * The connect timer: after a fast connect each timeout backs off by 1.25 twice over, until the
     * wait reaches 1.25 times the longest wait it has known (here its default).
     */
    @Test
    public void timeoutsGrowTheConnectWait() {
        // The default wait is 5000. updateTimeout(800) gives 800 × 1.25 = 1000.
        AdaptiveTimeout wait = new AdaptiveTimeout(5000);
        wait.updateTimeout(800);
        assertEquals(1000, wait.timeout);
        wait.handleTimeout();
        // 1000 × 1.25 × 1.25 = 1562.5, truncated.
        assertEquals(1562, wait.timeout);
        wait.handleTimeout();
        // 1562 × 1.5625 = 2440.6, truncated.
        assertEquals(2440, wait.timeout);
        for (int i = 0; i < 5; i++) {
            wait.handleTimeout();
        }
        // 2440 → 3812 → 5956 → then the cap of 5000 × 1.25 = 6250.
        assertEquals(6250, wait.timeout);
    }

    /** The link drops before it connects, as an attempt that fails does (status 133). */
    private static void dropConnect(BluetoothGatt gatt) {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * The second transport's link: a connect that drops before connecting is tried again, more
     * than once; a connect made again closes the link it replaces.
     */
    @Test
    public void gattClientRetriesADroppedConnectAndClosesTheLinkItReplaces() {
        GattClient client = GattClient.getInstance();
        try {
            // With advertising off, nothing but the retries can bring this connect up.
            converter.setAdvertising(false);
            assertEquals(BleGattBase.Result.SUCCESS, client.connect(converter.device, 5000, true).type);
            // Two drops before the converter advertises again. The client must try more than once.
            dropConnect(client.getGatt());
            idle(100);
            dropConnect(client.getGatt());
            converter.setAdvertising(true);
            idle(100);
            assertTrue(client.isConnected());

            // The first link, kept to check that the second connect closes it.
            BluetoothGatt first = client.getGatt();
            assertEquals(BleGattBase.Result.SUCCESS, client.connect(converter.device, 5000, true).type);
            idle(100);
            assertTrue(((ShadowBluetoothGatt) Shadow.extract(first)).isClosed());
            assertTrue(client.isConnected());
        } finally {
            // Releases the singleton even when an assert fails, so no later test finds it held.
            client.release(this);
        }
    }

    /** The phone's GATT server: a notification it cannot send ends the send with an error. */
    @Test
    public void gattServerReportsARefusedNotification() {
        GattServer server = GattServer.getInstance();
        final ArrayList<BleGattBase.Result> results = new ArrayList<>();
        // Connection changes and write results both go into one list, in the order they come.
        BleGattBase.Callback callback = new BleGattBase.Callback() {
            public void onDisconnected() {
            }

            public void onConnectionStateChanged(TraceEvent<BleGattBase.Result> resultEvent) {
                results.add(resultEvent.type);
            }

            public void onWriteComplete(TraceEvent<BleGattBase.Result> resultEvent) {
                results.add(resultEvent.type);
            }

            public void onReadComplete(TraceEvent<BleGattBase.Result> resultEvent, byte[] data) {
            }
        };
        // The accepted connection gives the first SUCCESS in the list.
        assertEquals(BleGattBase.Result.SUCCESS, server.accept(converter.device, callback, false).type);
        idle(100);
        converter.refuseNotification = true;
        // send itself returns SUCCESS. The refusal arrives later as COMMUNICATION_ERROR through
        // onWriteComplete.
        assertEquals(BleGattBase.Result.SUCCESS, server.send(new byte[40]).type);
        assertEquals(Arrays.asList(BleGattBase.Result.SUCCESS, BleGattBase.Result.COMMUNICATION_ERROR), results);
        server.release(this);
    }
}
