/*
 * Pairs a SignedKeyBlock with a signature byte list. It is built from values, JSON or a byte
 * stream and written to JSON or bytes. The byte form is the block's own encoding followed by the
 * signature, which is why the stream constructor reads the block first.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SignedData extends JsonModel implements ByteSerializer.ByteSerializable {

    public final SignedKeyBlock data;

    public final ArrayList<Byte> signature;

    public SignedData(SignedKeyBlock data, ArrayList<Byte> signature) {
        super(null);
        this.data = data;
        this.signature = signature;
    }

    public SignedData(Iterator<Byte> in) throws Exception {
        super(null);
        this.data = new SignedKeyBlock(in);
        this.signature = readBytes(in);
    }

    public SignedData(JSONObject json) throws Exception {
        super(json);

        this.data = new SignedKeyBlock(optJsonObject(json, "data"));
        // The signature is required, while the data object is fetched with optJsonObject and
        // handed to SignedKeyBlock.
        this.signature = requireBytes(json, "signature");
    }

    // region ByteSerializable
    @Override
    public int writeTo(ArrayList<Byte> out) {
        int size = 0;
        size += data.writeTo(out);
        size += ByteSerializer.writeNumberList(signature, 1, out);
        return size;
    }
    // endregion

    // region JsonModel
    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putModel(json, "data", data);
        putObject(json, "signature", CryptoUtils.toHex(signature));

        return json;
    }
    // endregion
}
