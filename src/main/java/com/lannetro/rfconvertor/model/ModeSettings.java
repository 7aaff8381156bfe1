/*
 * Adds four TriState mode flags to the BLE settings. They are read from JSON after the parent
 * constructor has read its keys, and they are emitted after the parent's JSON keys and bytes. Each
 * flag is written as a 1-byte ordinal, so writeTo adds 4 bytes to the parent's total.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * BLE settings extended with the mode flags.
 */
public class ModeSettings extends BleSettings {
    public final TriState unlocker;
    public final TriState dataTransaction;
    public final TriState touchBeacon;
    public final TriState groupMode;

    public ModeSettings(final JSONObject json) throws Exception {
        super(json);
        unlocker = getEnum(json, "unlocker", TriState.class);
        dataTransaction = getEnum(json, "dataTransaction", TriState.class);
        touchBeacon = getEnum(json, "touchBeacon", TriState.class);
        groupMode = getEnum(json, "groupMode", TriState.class);
    }

    @Override
    public JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putEnum(json, "unlocker", unlocker);
        putEnum(json, "dataTransaction", dataTransaction);
        putEnum(json, "touchBeacon", touchBeacon);
        putEnum(json, "groupMode", groupMode);
        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer) {
        // The flags follow the parent's bytes in the order unlocker, dataTransaction, touchBeacon,
        // groupMode, and a reader must take them in that same order.
        int size = super.writeTo(buffer);
        size += ByteSerializer.writeLong(unlocker.ordinal(), 1, buffer);
        size += ByteSerializer.writeLong(dataTransaction.ordinal(), 1, buffer);
        size += ByteSerializer.writeLong(touchBeacon.ordinal(), 1, buffer);
        size += ByteSerializer.writeLong(groupMode.ordinal(), 1, buffer);
        return size;
    }
}
