/*
 * Pairs a KeyType with a data byte list and moves them between JSON, a byte stream and an output
 * buffer. In bytes the layout is the key ordinal in 1 byte, then the data list. IvKeyBlock and
 * SignedKeyBlock extend this class, and each appends one more list after these fields.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class KeyBlock extends JsonModel implements ByteSerializer.ByteSerializable
{
    /**
     * Built once from a hex string and shared as a single static list by the whole class.
     */
    public static final ArrayList<Byte> DEFAULT_KEY = CryptoUtils.hexToByteList("000102030405060708090A0B0C0D0E0F");
    public KeyType key;
    public ArrayList<Byte> data;

    public KeyBlock(final KeyType key, final ArrayList<Byte> data)
    {
        super(null);

        // Copies the caller's bytes into a new list, so a null argument gives an empty data list
        // rather than null.
        this.data = new ArrayList<>();
        if (data != null)
            for (byte b : data)
                this.data.add(b);
        
        this.key = key;
    }

    public KeyBlock(final JSONObject params) throws Exception
    {
        super(params);

        key = getEnum(params, "key", KeyType.class);
        data = requireBytes(params, "data");
    }

    public KeyBlock(final Iterator<Byte> iterator) throws Exception
    {
        super(null);

        key = readEnum(iterator, KeyType.class);
        data = toByteList(ByteSerializer.readLongList(iterator, 1));
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = new JSONObject();

        putInt(json, "key", key.ordinal());
        putObject(json, "data", CryptoUtils.toHex(data));

        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        int size = 0;

        size += ByteSerializer.writeLong(key.ordinal(), 1, buffer);
        size += ByteSerializer.writeNumberList(data, 1, buffer);

        return size;
    }
}
