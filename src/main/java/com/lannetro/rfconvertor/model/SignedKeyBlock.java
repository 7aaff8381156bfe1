/*
 * Extends IvKeyBlock with a signature byte list, and its JSON adds a hex "signature" key. Its
 * bytes are the key ordinal, then the data list, the IV list and the signature list.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SignedKeyBlock extends IvKeyBlock implements ByteSerializer.ByteSerializable
{
    public ArrayList<Byte> signature;

    public SignedKeyBlock(final KeyType key, final ArrayList<Byte> iv, final ArrayList<Byte> data, final ArrayList<Byte> signature)
    {
        // This constructor takes iv before data, but IvKeyBlock takes data before iv, so the call
        // swaps them; confusing the two orders would store the IV bytes as key data.
        super(key, data, iv);

        this.signature = new ArrayList<>();
        // Copies the signature into a fresh list; a null argument gives an empty list.
        if (signature != null)
            for (byte b : signature)
                this.signature.add(b);
    }

    public SignedKeyBlock(final JSONObject params) throws Exception
    {
        super(params);

        signature = requireBytes(params, "signature");
    }

    public SignedKeyBlock(final Iterator<Byte> iterator) throws Exception
    {
        super(iterator);

        signature = toByteList(ByteSerializer.readLongList(iterator, 1));
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = super.buildJson();

        putObject(json, "signature", CryptoUtils.toHex(signature));

        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        int size = super.writeTo(buffer);

        size += ByteSerializer.writeNumberList(signature, 1, buffer);

        return size;
    }
}
