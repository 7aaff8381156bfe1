package com.lannetro.rfconvertor.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lannetro.rfconvertor.ble.controller.BleBridgeController;
import com.lannetro.rfconvertor.ble.controller.BridgeController.Status;
import com.lannetro.rfconvertor.message.request.DataTransaction;
import com.lannetro.rfconvertor.message.response.DataResponse;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.stubs.converter.ConverterDevice;
import com.lannetro.stubs.converter.ShadowConverterGatt;
import com.lannetro.stubs.converter.ShadowConverterGattServer;
import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.helpers.AppContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class BridgeTransferTest {
    private ConverterDevice converter;

    @After
    public void tearDown() {
        if (converter != null) {
            converter.stop();
        }
    }

    /** A data transaction of two blocks each way, with one chunk lost each way, reaches the converter and returns its reply. */
    @Test
    public void dataTransactionCompletesOverSeveralBlocksAndLostChunks() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        converter = ConverterDevice.start(1234, "C0:FF:EE:00:12:34");
        converter.dropRequestChunk = 300;
        converter.dropReplyChunk = 5;
        ArrayList<Byte> data = new ArrayList<>();
        for (int i = 0; i < 6000; i++) {
            data.add((byte) i);
        }
        ArrayList<Byte> empty = new ArrayList<>();
        DataTransaction command = new DataTransaction(TriState.FALSE, empty, empty, new SignedKeyBlock(KeyType.UNKNOWN, empty, empty, empty),
                new SignedKeyBlock(KeyType.UNKNOWN, empty, empty, empty), new SignedKeyBlock(KeyType.CLIENT_KEY, empty, data, empty));

        BleBridgeController controller = BleBridgeController.getInstance();
        Status sent = controller.connectAndSend(converter.device, BridgeBeacon.parseBridgeBeacon(converter.bridgeFrame()), command, 5000, true, (short) 1).type;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Status.SUCCESS, sent);
        assertEquals(Status.SUCCESS, controller.getResult().type);
        DataResponse response = controller.parseResponse(DataResponse.class);
        assertEquals(ErrorCode.SUCCESS, response.result);
        assertEquals(data, response.data.data);
    }
}
