/*
 * Checks that models rebuilt from their own buildJson output hold the same data. App settings are
 * compared field by field. BLE settings and requests are compared by the bytes each one writes,
 * through the bytes helper.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.message.request.SignedTagTransaction;
import com.lannetro.rfconvertor.message.request.UserTransaction;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Models written out as JSON and read back hold what they held. */
@RunWith(RobolectricTestRunner.class)
public class JsonRoundTripTest {

    /**
     * Serializes a model into a new list through writeTo, so two models can be compared by the
     * bytes they send rather than field by field.
     */
    private static ArrayList<Byte> bytes(ByteSerializer.ByteSerializable model) {
        ArrayList<Byte> out = new ArrayList<>();
        model.writeTo(out);
        return out;
    }

    @Test
    public void appSettingsReadBackTheirExtraSettings() throws Exception {
        // The values nested under extraSettings come back as the top-level fields magnetSwings and
        // androidPreloadAfterFail, so buildJson must write them back out under extraSettings for
        // the round trip to hold.
        AppSettings settings = new AppSettings(new JSONObject(
                "{\"transactionTimeout\":7000,\"extraSettings\":{\"magnetSwings\":7,\"androidPreloadAfterFail\":1500}}"));
        AppSettings again = new AppSettings(settings.buildJson());
        assertEquals(7000, again.transactionTimeout);
        assertEquals(7, again.magnetSwings);
        assertEquals(1500, again.androidPreloadAfterFail);
    }

    /** BLE settings, with or without the optional beacon, read back from their own JSON to the same bytes. */
    @Test
    public void bleSettingsReadBackWithOrWithoutABeacon() throws Exception {
        JSONObject json = new JSONObject("{\"bleType\":1,\"mac\":\"A1B2C3D4E5F6\",\"subId\":3,\"tx\":4,\"interval\":100,"
                + "\"keepaliveInterval\":200,\"uartSizeACKTimeout\":10,\"uartMessageACKTimeout\":20,"
                + "\"uartMessageResponseTimeout\":300,\"uartByteTimeout\":5,\"customAdvertisement\":\"0A0B0C\"}");
        // Built before the put below: org.json's put adds to the same object and returns it, so
        // json is no longer beacon-free after that line.
        BleSettings plain = new BleSettings(json);
        assertNull(plain.ibeacon);
        BleSettings beacon = new BleSettings(json.put("ibeacon", new JSONObject(
                "{\"uuid\":\"0102\",\"major\":1,\"minor\":2,\"tx\":-59,\"interval\":100,\"broadcastTime\":10}")));
        // Each settings object is compared with one rebuilt from its own JSON, covering both the
        // path with a beacon and the path without one.
        for (BleSettings settings : new BleSettings[]{plain, beacon}) {
            assertEquals(bytes(settings), bytes(new BleSettings(settings.buildJson())));
        }
    }

    /** Requests read back from their own JSON send the same bytes: one without a location, one with a tag signature. */
    @Test
    public void requestsReadBackToTheSameBytes() throws Exception {
        // The two-byte list [1, 2] fills every byte field, keys and signed block alike.
        ArrayList<Byte> two = CryptoUtils.toByteList(new byte[]{1, 2});
        SignedKeyBlock block = new SignedKeyBlock(KeyType.values()[1], two, two, two);
        // The final null is the missing location, so the JSON round trip must also keep an absent
        // location absent.
        UserTransaction user = new UserTransaction(CommandType.VALIDATE_TRIP, TriState.FALSE, two, two, block, block,
                new ServerTimeInfo(5), 42, null);
        assertEquals(bytes(user), bytes(new UserTransaction(user.buildJson())));
        SignedTagTransaction tag = new SignedTagTransaction(CommandType.CHAINED_EXECUTE, TriState.FALSE, two, two, block, 9, two);
        assertEquals(bytes(tag), bytes(new SignedTagTransaction(tag.buildJson())));
    }
}
