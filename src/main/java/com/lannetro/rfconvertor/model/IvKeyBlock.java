/*
 * Extends KeyBlock with an IV byte list, which comes after the key and data in both JSON and byte
 * form. The iterator constructor lets KeyBlock consume its fields before it reads the IV list.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class IvKeyBlock extends KeyBlock implements ByteSerializer.ByteSerializable
{
    public ArrayList<Byte> iv;

    public IvKeyBlock(final KeyType key, final ArrayList<Byte> data, final ArrayList<Byte> iv)
    {
        super(key, data);

        // Copies the IV byte by byte into a fresh list, so later changes to the caller's list do
        // not reach this block; a null argument gives an empty IV.
        this.iv = new ArrayList<>();
        if (iv != null)
            for (byte b: iv)
                this.iv.add(b);
    }

    public IvKeyBlock(final JSONObject params) throws Exception
    {
        super(params);

        iv = requireBytes(params, "iv");
    }

    public IvKeyBlock(final Iterator<Byte> iterator) throws Exception
    {
        super(iterator);

        iv = toByteList(ByteSerializer.readLongList(iterator, 1));
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = super.buildJson();

        putObject(json, "iv", CryptoUtils.toHex(iv));

        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        int size = super.writeTo(buffer);

        size += ByteSerializer.writeNumberList(iv, 1, buffer);

        return size;
    }
}
