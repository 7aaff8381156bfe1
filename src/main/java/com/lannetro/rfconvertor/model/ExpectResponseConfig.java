/*
 * Describes whether a response is expected and how long to wait for it, plus a nested ConfigEntry.
 * It converts between JSON, a byte stream and bytes written to a buffer. The byte form is a 1-byte
 * TriState ordinal, a 2-byte responseTimeout and a 2-byte deltaTimeout, followed by the nested
 * entry's own bytes.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ExpectResponseConfig extends JsonModel implements ByteSerializer.ByteSerializable
{
    public final TriState expectResponse;
    public final int responseTimeout;
    public final int deltaTimeout;
    public final ConfigEntry protocolConfig;

    public ExpectResponseConfig(final JSONObject params) throws Exception
    {
        super(params);

        expectResponse = getEnum(params, "expectResponse", TriState.class);
        responseTimeout = (int)getLong(params, "responseTimeout", 500);
        deltaTimeout = (int)getLong(params, "deltaTimeout", 50);
        protocolConfig = new ConfigEntry(getJsonObject(params, "protocolConfig"));
    }

    public ExpectResponseConfig(final Iterator<Byte> iterator) throws Exception
    {
        super(null);

        // Reads fields in the same order writeTo writes them, so the nested ConfigEntry starts
        // right after the first 5 bytes.
        expectResponse = readEnum(iterator, TriState.class);
        responseTimeout = (int)ByteSerializer.readLong(iterator, 2);
        deltaTimeout = (int)ByteSerializer.readLong(iterator, 2);
        protocolConfig = new ConfigEntry(iterator);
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

        putEnum(json, "expectResponse", expectResponse);
        putInt(json, "responseTimeout", responseTimeout);
        putInt(json, "deltaTimeout", deltaTimeout);
        putModel(json, "protocolConfig", protocolConfig);

        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        int size = 0;

        // expectResponse is written as its ordinal, so reordering the TriState constants changes
        // the stored value.
        size += ByteSerializer.writeLong(expectResponse.ordinal(), 1, buffer);
        size += ByteSerializer.writeLong(responseTimeout, 2, buffer);
        size += ByteSerializer.writeLong(deltaTimeout, 2, buffer);
        size += protocolConfig.writeTo(buffer);

        return size;
    }
}
