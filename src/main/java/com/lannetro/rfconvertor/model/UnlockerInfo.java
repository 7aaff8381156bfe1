/*
 * Extends BleSettings with a TriState unlocker flag, appended after the parent's data in both JSON
 * and byte form.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

public class UnlockerInfo extends BleSettings {

    public final TriState unlocker;

    public UnlockerInfo(JSONObject json) throws Exception {
        super(json);
        unlocker = getEnum(json, "unlocker", TriState.class);
    }


    @Override
    public JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putEnum(json, "unlocker", unlocker);
        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> out) {
        int size = 0;
        size += super.writeTo(out);
        // The flag is written as its ordinal in one byte, so reordering the TriState constants
        // changes the encoding.
        size += ByteSerializer.writeLong(unlocker.ordinal(), 1, out);
        return size;
    }
}
