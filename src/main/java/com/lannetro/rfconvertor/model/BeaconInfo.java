/*
 * Holds a beacon's subId and reset count, read either from JSON or from a byte stream, and written
 * back as JSON or bytes. In byte form it is a 1-byte subId followed by a 2-byte resets value, 3
 * bytes in all.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class BeaconInfo extends JsonModel implements ByteSerializer.ByteSerializable
{
    public final int subId;
    public final int resets;

    public BeaconInfo(final JSONObject params) throws Exception
    {
        super(params);

        subId = (int)getLong(params, "subId", -1);
        resets = (int)getLong(params, "resets", -1);
    }

    public BeaconInfo(final Iterator<Byte> iterator) throws Exception
    {
        super(null);

        // The widths and order here must match writeTo, because StatusReport decodes its beacon
        // entries through this constructor.
        subId = (int)ByteSerializer.readLong(iterator, 1);
        resets = (int)ByteSerializer.readLong(iterator, 2);
    }

    @Override
    public String toString()
    {
        return buildJson().toString();
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = new JSONObject();

        putInt(json, "subId", subId);
        putInt(json, "resets", resets);

        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        int size = 0;

        size += ByteSerializer.writeLong(subId, 1, buffer);
        size += ByteSerializer.writeLong(resets, 2, buffer);

        return size;
    }
}
