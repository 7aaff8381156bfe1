/*
 * Extends IdItem with a list of value bytes, held in JSON as hex under value and in byte form as a
 * list after the one-byte id.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ValueItem extends IdItem implements ByteSerializer.ByteSerializable {

    /**
     * Starts empty so that the value-based constructor can copy into it; the other constructors
     * replace it.
     */
    public ArrayList<Byte> value = new ArrayList<>();

    public ValueItem(byte id, ArrayList<Byte> value) {
        super(id);
        // Copies element by element, so the caller's list is not shared; a null argument leaves
        // the value empty.
        if (value != null) {
            for (byte b: value) this.value.add(b);
        }
    }

    public ValueItem(JSONObject json) throws Exception {
        super(json);
        value = requireBytes(json, "value");
    }

    public ValueItem(Iterator<Byte> in) throws Exception {
        super(in);
        value = toByteList(ByteSerializer.readLongList(in, 1));
    }

    // region JsonModel
    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putObject(json, "value", CryptoUtils.toHex(value));
        return json;
    }
    // endregion

    // region ByteSerializable
    @Override
    public int writeTo(ArrayList<Byte> out) {
        int size = 0;

        size += super.writeTo(out);
        size += ByteSerializer.writeNumberList(value, 1, out);

        return size;
    }
    // endregion
}
