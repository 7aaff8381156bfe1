package com.lannetro.rfconvertor.convertor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;

import com.lannetro.rfconvertor.ble.GattServer;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.stubs.backend.BackendServer;
import com.lannetro.stubs.converter.ConverterDevice;
import com.lannetro.stubs.converter.ShadowConverterGatt;
import com.lannetro.stubs.converter.ShadowConverterGattServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The converter jobs over the second transport: with the backend's settings turning
 * androidCommunicator off, the commands go through the phone's own GATT server (ChunkedSender)
 * and the converter stand-in answers as that server's client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class ChunkedTransportTest {
    private static final int ID = 1234;
    private static final String MAC = "C0:FF:EE:00:12:34";
    // The longest wait for any callback in these tests.
    private static final long WAIT = 8000;

    private BackendServer backend;
    private SdkHarness harness;
    private RfConverter sdk;
    private ConverterDevice converter;

    /**
     * Logs in with the setting served, then starts the SDK again, as the app does on its next
     * start, so that its command controller is built with the stored settings; the converter is
     * in range and scanned.
     */
    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        backend = SdkHarness.startBackend();
        // androidCommunicator false sends the commands through the phone's GATT server.
        backend.setSdkSettings(new JSONObject("{\"version\":1,\"extraSettings\":{\"androidCommunicator\":false}}"));
        harness = new SdkHarness();
        sdk = harness.start();
        assertEquals(RFCResult.SUCCESS, harness.login(sdk));
        // The stored setting only takes effect in an SDK started after it. idle(0) lets the
        // release finish before the restart.
        sdk.release(this);
        SdkHarness.idle(0);
        sdk = harness.start();

        // Started after the restart, so the new SDK's scan is the one that finds it. pass(500)
        // gives that scan time.
        converter = ConverterDevice.start(ID, MAC);
        sdk.start();
        SdkHarness.pass(500);
        assertEquals(ID, sdk.getConverter());
    }

    @After
    public void tearDown() {
        // Null checks let tearDown run after setUp failed partway.
        if (converter != null) converter.stop();
        SdkHarness.release(sdk, this);
        if (backend != null) backend.stop();
    }

    /** n bytes, the i-th being i * step. */
    private static ArrayList<Byte> data(int n, int step) {
        ArrayList<Byte> data = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            data.add((byte) (i * step));
        }
        return data;
    }

    /** Starts a data transaction of the data with command 0x21. */
    private void send(ArrayList<Byte> data) {
        ArrayList<Byte> cmd = new ArrayList<>();
        cmd.add((byte) 0x21);
        sdk.performDataTransaction(cmd, data, ID);
    }

    /** Sends the data in a data transaction; it must succeed with the converter's echo of every byte. */
    private void assertEchoed(ArrayList<Byte> data) throws InterruptedException {
        send(data);

        // done[0] is the result and done[2] the data returned.
        Object[] done = harness.awaitPassing("onDataTransaction", WAIT);
        assertNotNull(done);
        assertEquals(RFCResult.SUCCESS, done[0]);
        assertEquals(data, done[2]);
    }

    @Test
    public void dataTransactionGoesThroughThePhonesGattServer() throws Exception {
        assertEchoed(data(100, 1));
        assertEquals(CommandType.DATA_TRANSACTION, converter.commands.lastCommand);
        assertTrue(converter.serverPackets > 0);
    }

    /** 5,900 bytes need two blocks of 256 chunks each way; the converter answers with every byte it got. */
    @Test
    public void dataTransactionOfTwoBlocksEachWay() throws Exception {
        assertEchoed(data(5900, 7));
        assertTrue(converter.serverPackets > 0);
    }

    /**
     * A reply chunk lost on the way is asked for again over the same link, and so is a request
     * chunk; a short transaction after them still succeeds.
     */
    @Test
    public void lostChunksAreAskedForAgain() throws Exception {
        // The dropped reply chunk is set first. The dropped request chunk is added for the second
        // send.
        converter.dropReplyChunk = 40;
        assertEchoed(data(1500, 3));
        converter.dropRequestChunk = 20;
        assertEchoed(data(1500, 3));
        // A short send after the resends checks that the link is still in order.
        assertEchoed(data(10, 3));
    }

    /** A request chunk lost again on each resend is asked for six times; then the transaction fails. */
    @Test
    public void aChunkLostOnEveryResendFailsTheTransaction() throws Exception {
        converter.dropRequestChunk = 20;
        // Every resend of chunk 20 is lost too, so the resend limit ends the transaction.
        converter.dropResentChunks = true;
        send(data(1500, 3));

        Object[] done = harness.awaitPassing("onDataTransaction", WAIT);
        assertNotNull(done);
        assertEquals(RFCResult.BLE_FAILED, done[0]);
    }

    /** interruptTransaction(true) while the converter is still working sends INTERRUPT through the phone's GATT server; the converter then answers at once. */
    @Test
    public void interruptDuringTheWaitGoesThroughThePhonesGattServer() throws Exception {
        // Keeps the converter busy for 3000 ms. pass(200) lets the request reach it first.
        converter.replyDelay = 3000;
        send(data(10, 1));
        SdkHarness.pass(200);
        sdk.interruptTransaction(true);

        // 500 ms is well under the 3000 ms delay, so this answer can only come from the interrupt.
        Object[] done = harness.awaitPassing("onDataTransaction", 500);
        assertEquals(1, converter.interrupts);
        assertNotNull(done);
        assertEquals(RFCResult.HARDWARE_ERROR, done[0]);
    }

    /** Releasing the SDK hands back the second transport, which closes the phone's GATT server. */
    @Test
    public void releasingTheSdkClosesThePhonesGattServer() throws Exception {
        assertEchoed(data(10, 1));
        // Read through the GattServer singleton before the release, so the platform server can be
        // checked after it.
        BluetoothGattServer server = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(GattServer.class, "instance"), "server");
        SdkHarness.release(sdk, this);
        // Keeps tearDown from passing the released SDK again.
        sdk = null;
        assertTrue(((ShadowBluetoothGattServer) Shadow.extract(server)).isClosed());
    }

    @Test
    public void transactionWithTheActiveTagGoesThroughThePhonesGattServer() throws Exception {
        sdk.issueTag(new RFCTagType(1, "Monthly pass"), null);
        Object[] issued = harness.await("onTagIssued", WAIT);
        assertEquals(RFCResult.SUCCESS, issued[0]);
        RFCTag tag = (RFCTag) issued[1];
        sdk.setActiveTag(tag.id);

        sdk.performTransaction(ID);

        Object[] done = harness.awaitPassing("onTransaction", WAIT);
        assertNotNull(done);
        assertEquals(RFCResult.SUCCESS, done[0]);
        assertEquals(tag.id, ((RFCTag) done[2]).id);
        assertEquals(CommandType.RF_TRANSACTION, converter.commands.lastCommand);
        // Only the one RF_TRANSACTION reached the converter.
        assertEquals(1, converter.commands.history.size());
        assertTrue(converter.serverPackets > 0);
    }
}
