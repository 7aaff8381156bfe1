package com.lannetro.rfconvertor.convertor;

import android.bluetooth.BluetoothAdapter;

import com.lannetro.rfconvertor.convertor.entities.CValidation;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.stubs.backend.BackendServer;
import com.lannetro.stubs.converter.ConverterDevice;
import com.lannetro.stubs.converter.ShadowConverterGatt;
import com.lannetro.stubs.converter.ShadowConverterGattServer;
import com.lannetro.tools.helpers.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import galtazo.com.egged.R;

import static com.lannetro.rfconvertor.convertor.SdkHarness.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The converter jobs, from RfConverter's public call to its listener callback, with the app's user
 * logged in on the backend stand-in and the converter stand-in in range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class ConverterJobsTest {
    private static final int ID = 4321;
    private static final long WAIT = 8000;

    private RFCTag tag;
    private SdkHarness harness;
    private RfConverter sdk;
    private ConverterDevice converter;
    private int slot;

    /**
     * The app's user logs in and is issued a tag, which becomes the active one; the backend is then
     * stopped. The converter comes in range.
     */
    @Before
    public void setUp() throws Exception {
        // Stopped in finally even when setUp fails. The jobs below run with no backend.
        BackendServer backend = SdkHarness.startBackend();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        harness = new SdkHarness();
        try {
            sdk = harness.start();
            assertEquals(RFCResult.SUCCESS, harness.login(sdk));
            sdk.issueTag(new RFCTagType(1, "Monthly pass"));
            Object[] issued = harness.await("onTagIssued", WAIT);
            assertEquals(RFCResult.SUCCESS, issued[0]);
            tag = (RFCTag) issued[1];
            sdk.setActiveTag(tag.id);
        } finally {
            backend.stop();
        }
        // Callbacks of a job run on the best converter report this slot in place of the converter
        // ID.
        slot = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.sdk_slot);
        converter = ConverterDevice.start(ID, "C0:FF:EE:00:43:21");
        sdk.start();
        // Gives the scan time to see the converter.
        pass(500);
    }

    @After
    public void tearDown() {
        if (converter != null) converter.stop();
        SdkHarness.release(sdk, this);
    }

    private static ArrayList<Byte> bytes(int n) {
        ArrayList<Byte> b = new ArrayList<>();
        for (int i = 0; i < n; i++) b.add((byte) (i * 7));
        return b;
    }

    /** The converter advertising is visible, listed and picked; a second after it stops, none is. */
    @Test
    public void convertersAreThoseThatAdvertise() throws Exception {
        assertEquals(Collections.singletonList(ID), sdk.getVisibleConverters());
        assertEquals(Collections.singletonList(ID), sdk.getConverters(true));
        assertEquals(ID, sdk.getConverter());

        converter.setAdvertising(false);
        // More than the second after which the converter must drop from every list.
        pass(1500);
        assertTrue(sdk.getVisibleConverters().isEmpty());
        assertTrue(sdk.getConverters(false).isEmpty());
        // -1 when no converter is picked.
        assertEquals(-1, sdk.getConverter());
    }

    /** DATA_TRANSACTION on the best converter; the converter's data line answers with the data it was given. */
    @Test
    public void dataTransactionReturnsTheConvertersReply() throws Exception {
        ArrayList<Byte> data = bytes(40);
        sdk.performDataTransaction(bytes(3), data);
        // No ID given, so the job runs on the best converter and reports the slot.
        assertArrayEquals(new Object[]{RFCResult.SUCCESS, slot, data}, harness.awaitPassing("onDataTransaction", 1000));
    }

    /** A command over 1024 bytes, a wrong PIN (the converter refuses the request unread), and a converter out of sight. */
    @Test
    public void dataTransactionFailures() throws Exception {
        // One byte over the 1024-byte limit. The failure reports the ID and the command as given.
        ArrayList<Byte> cmd = bytes(1025);
        sdk.performDataTransaction(cmd, bytes(1), ID);
        assertArrayEquals(new Object[]{RFCResult.BAD_INPUT, ID, cmd}, harness.await("onDataTransaction", 0));

        converter.wrongPin = true;
        // The last argument false keeps the link after the command.
        sdk.performDataTransaction(bytes(3), bytes(1), ID, false);
        assertEquals(RFCResult.BLE_FAILED, harness.awaitPassing("onDataTransaction", 1000)[0]);
        // No command was read, so the request was refused before it.
        assertNull(converter.commands.lastCommand);

        converter.setAdvertising(false);
        pass(1500);
        sdk.performDataTransaction(bytes(3), bytes(1), ID);
        // Waits the full 1500 ms again, so the converter is out of sight when the job starts.
        assertEquals(RFCResult.NOT_VISIBLE, harness.await("onDataTransaction", 0)[0]);
    }

    /** RF_TRANSACTION with the active tag, on the best converter and on a named one; the tag comes back written. */
    @Test
    public void transactionCarriesTheActiveTag() throws Exception {
        sdk.performTransaction();
        Object[] done = harness.awaitPassing("onTransaction", 1000);
        assertEquals(RFCResult.SUCCESS, done[0]);
        assertEquals(tag.id, ((RFCTag) done[2]).id);

        sdk.performTransaction(ID);
        assertEquals(RFCResult.SUCCESS, harness.awaitPassing("onTransaction", 1000)[0]);
        // One history entry per transaction, from both calls.
        assertEquals(2, converter.commands.history.size());
    }

    /** Check-out: VALIDATE_TRIP, whose record only this user's key opens; the converter had no location to give. */
    @Test
    public void checkOutValidatesTheTripAtTheConverter() throws Exception {
        sdk.performTripValidation(ID, false);
        Object[] done = harness.awaitPassing("onTripValidation", 1000);
        assertEquals(RFCResult.SUCCESS, done[0]);
        assertEquals(ID, done[1]);
        assertTrue(((CValidation) done[2]).time > 0);
        assertNull(((CValidation) done[2]).location);
    }

    /** PRE_CONNECT; the converter asked to drop the link after it. */
    @Test
    public void connectPreConnects() throws Exception {
        sdk.connect(ID);
        assertArrayEquals(new Object[]{RFCResult.SUCCESS, slot}, harness.awaitPassing("onPreConnect", 1000));
        assertEquals(CommandType.PRE_CONNECT, converter.commands.lastCommand);
        // PRE_CONNECT leaves no session, so there is nothing to close.
        assertFalse(sdk.closeSession());
    }

    /** PRE_LOAD of the active tag, then RETRIEVE_RESPONSE of what the converter last answered: both reach onPreloadCompleted. */
    @Test
    public void preloadAndRetrieveComplete() throws Exception {
        sdk.preloadCommand(ID);
        assertArrayEquals(new Object[]{RFCResult.SUCCESS, slot}, harness.awaitPassing("onPreloadCompleted", 1000));
        // The converter got the active tag's UID.
        assertEquals(tag.uid, CryptoUtils.convert(converter.commands.preloaded.uid));

        sdk.retriveResponse(ID);
        assertArrayEquals(new Object[]{RFCResult.SUCCESS, slot}, harness.awaitPassing("onPreloadCompleted", 1000));
        assertEquals(CommandType.RETRIEVE_RESPONSE, converter.commands.lastCommand);
    }

    /** EXECUTE and QUICK_EXECUTE each carry out the transaction that the preload announced, on the active tag. */
    @Test
    public void executeRunsThePreloadedTransaction() throws Exception {
        sdk.executeCommand(ID);
        // Nothing preloaded yet, so EXECUTE has no transaction to run.
        assertEquals(RFCResult.MISSING_FIELD, harness.await("onExecute", 0)[0]);

        sdk.preloadCommand(ID);
        harness.awaitPassing("onPreloadCompleted", 1000);
        sdk.executeCommand(ID);
        Object[] executed = harness.awaitPassing("onExecute", 1000);
        assertEquals(RFCResult.SUCCESS, executed[0]);
        assertEquals(tag.id, ((RFCTag) executed[2]).id);

        sdk.preloadCommand(ID);
        harness.awaitPassing("onPreloadCompleted", 1000);
        sdk.quickExecuteCommand(ID);
        assertEquals(RFCResult.SUCCESS, harness.awaitPassing("onExecute", 1000)[0]);
        assertEquals(CommandType.QUICK_EXECUTE, converter.commands.lastCommand);
        assertEquals(2, converter.commands.history.size());
    }

    /** A command that keeps the link leaves a session; closeSession() sends DISCONNECT over it. */
    @Test
    public void closeSessionDisconnects() throws Exception {
        // The last argument false keeps the link, which leaves a session.
        sdk.performDataTransaction(bytes(3), bytes(1), ID, false);
        harness.awaitPassing("onDataTransaction", 1000);

        assertTrue(sdk.closeSession());
        assertArrayEquals(new Object[]{RFCResult.SUCCESS, slot}, harness.awaitPassing("onDisconnect", 1000));
        assertEquals(CommandType.DISCONNECT, converter.commands.lastCommand);
        // The DISCONNECT ended the session, so a second close finds none.
        assertFalse(sdk.closeSession());
    }

    /** interruptTransaction(true) while the converter is still working sends INTERRUPT; the converter then answers at once. */
    @Test
    public void interruptDuringTheWaitSendsTheInterruptPacket() throws Exception {
        converter.replyDelay = 3000;
        sdk.performDataTransaction(bytes(3), bytes(1), ID);
        pass(200);
        sdk.interruptTransaction(true);
        // 500 ms is under the 3000 ms delay, so the answer must come from the interrupt.
        Object[] done = harness.awaitPassing("onDataTransaction", 500);
        assertEquals(1, converter.interrupts);
        assertEquals(RFCResult.HARDWARE_ERROR, done[0]);
    }
}
