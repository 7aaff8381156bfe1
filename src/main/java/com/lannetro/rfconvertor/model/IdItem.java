/*
 * Wraps a one-byte item id that can be read from the JSON key id or from one stream byte and
 * written to both; ValueItem and NamedItem extend it and append their data after it.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class IdItem extends JsonModel implements ByteSerializer.ByteSerializable {

    public byte itemId;

    public IdItem(byte itemId) {
        super(null);
        this.itemId = itemId;
    }

    public IdItem(JSONObject json) throws Exception {
        super(json);

        // The long is narrowed by a byte cast, so 300 would be stored as 44.
        itemId = (byte)requireLong(json, "id");
    }

    public IdItem(Iterator<Byte> in) throws Exception {
        super(null);
        itemId = (byte)ByteSerializer.readLong(in, 1);
    }

    // region JsonModel
    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();
        putInt(json, "id", itemId);
        return json;
    }
    // endregion

    // region ByteSerializable
    @Override
    public int writeTo(ArrayList<Byte> out) {
        return ByteSerializer.writeLong(itemId, 1, out);
    }
    // endregion
}
