/*
 * Extends the BLE settings with two TriState preload flags and a bleTimeout, appended after the
 * parent's JSON keys and bytes. In bytes that is one ordinal byte per flag plus a 2-byte
 * bleTimeout, 4 bytes on top of the parent's total.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

public class PreloadSettings extends BleSettings
{
    public final TriState preLoadable;
    public final TriState preConnectable;
    public final int bleTimeout;

    public PreloadSettings(final JSONObject params) throws Exception
    {
        super(params);

        preLoadable = getEnum(params, "preLoadable", TriState.class);
        preConnectable = getEnum(params, "preConnectable", TriState.class);
        // 1500 is the default passed for bleTimeout, and it fits in the 2 bytes that writeTo gives
        // this field.
        bleTimeout = (int)getLong(params, "bleTimeout", 1500);
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = super.buildJson();

        putEnum(json,"preLoadable", preLoadable);
        putEnum(json,"preConnectable", preConnectable);
        putInt(json,"bleTimeout", bleTimeout);

        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        int size = super.writeTo(buffer);

        size += ByteSerializer.writeLong(preLoadable.ordinal(), 1, buffer);
        size += ByteSerializer.writeLong(preConnectable.ordinal(), 1, buffer);
        size += ByteSerializer.writeLong(bleTimeout, 2, buffer);

        return size;
    }
}
