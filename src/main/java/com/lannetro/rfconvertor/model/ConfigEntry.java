/*
 * Pairs a ProtocolType with raw configuration bytes; it can be loaded from JSON or from a byte
 * stream and written to both. JSON holds the type as an enum and the bytes as hex. The byte form
 * puts the type's ordinal in one byte and then the byte list, and the stream constructor reads
 * them in that same order.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.ProtocolType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ConfigEntry extends JsonModel implements ByteSerializer.ByteSerializable {

    public final ProtocolType type;

    public final ArrayList<Byte> configuration;

    public ConfigEntry(JSONObject json) throws Exception {
        super(json);

        type = getEnum(json, "type", ProtocolType.class);
        configuration = getBytes(json, "configuration", null);
    }

    public ConfigEntry(Iterator<Byte> in) throws Exception {
        super(null);

        type = readEnum(in, ProtocolType.class);
        configuration = toByteList(ByteSerializer.readLongList(in, 1));
    }

    // region JsonModel
    @Override
    public String toString() {
        return buildJson().toString();
    }

    @Override
    public JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putEnum(json, "type", type);
        putObject(json, "configuration", CryptoUtils.toHex(configuration));

        return json;
    }
    // endregion

    // region ByteSerializable
    @Override
    public int writeTo(ArrayList<Byte> out) {
        int size = 0;
        // Uses ordinal(), so reordering the ProtocolType constants changes the encoded value of
        // every entry.
        size += ByteSerializer.writeLong(type.ordinal(), 1, out);
        size += ByteSerializer.writeNumberList(configuration, 1, out);
        return size;
    }
    // endregion
}
