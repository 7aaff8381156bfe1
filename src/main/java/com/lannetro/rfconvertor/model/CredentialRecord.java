/*
 * Models a credential with a uid, a validity window (from and to), two SignedKeyBlock parts, a
 * byte-keyed map of KeyBlock entries and a signature. It converts between JSON and a byte stream.
 * The stream constructor and writeTo visit the fields in the same order, so changing one without
 * the other breaks decoding.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class CredentialRecord extends JsonModel implements ByteSerializer.ByteSerializable {

    public final ArrayList<Byte> uid;

    public final long fromTime;

    public final long toTime;

    public final SignedKeyBlock ck;

    public final SignedKeyBlock fields;

    public HashMap<Byte, KeyBlock> map;

    public ArrayList<Byte> signature;

    public CredentialRecord(JSONObject json) throws Exception {
        super(json);

        uid = requireBytes(json, "uid");
        // from and to fall back to 0 when absent, while uid and signature are required and abort
        // parsing when missing.
        fromTime = getLong(json, "from", 0);
        toTime = getLong(json, "to", 0);
        ck = new SignedKeyBlock(optJsonObject(json, "ck"));
        fields = new SignedKeyBlock(optJsonObject(json, "fields"));
        map = getModelMap(json, "map", null, KeyBlock.class);
        // A null result, which is the fallback passed above, aborts construction, so a record
        // built from JSON never holds a null map.
        if (map == null) throw new Exception("fail to parse map");
        signature = requireBytes(json, "signature");
    }

    public CredentialRecord(Iterator<Byte> in) throws Exception {
        super(null);
        uid = toByteList(ByteSerializer.readLongList(in, 1));
        // Times are fixed 8-byte values, matching writeTo.
        fromTime = ByteSerializer.readLong(in, 8);
        toTime = ByteSerializer.readLong(in, 8);
        ck = new SignedKeyBlock(in);
        fields = new SignedKeyBlock(in);
        map = readModelMap(in);
        signature = toByteList(ByteSerializer.readLongList(in, 1));
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

    @Override
    public JSONObject buildJson() {
        JSONObject json = new JSONObject();
        putObject(json, "uid", CryptoUtils.toHex(uid));
        putLong(json, "from", fromTime);
        putLong(json, "to", toTime);
        putModel(json, "ck", ck);
        putModel(json, "fields", fields);
        putMap(json, "map", map);
        putObject(json, "signature", CryptoUtils.toHex(signature));
        return json;
    }

    @Override
    public int writeTo(ArrayList<Byte> out) {
        // Sums the byte counts returned by each writer, so the result is the total appended to
        // out.
        int size = 0;
        size += ByteSerializer.writeNumberList(uid, 1, out);
        size += ByteSerializer.writeLong(fromTime, 8, out);
        size += ByteSerializer.writeLong(toTime, 8, out);
        size += ck.writeTo(out);
        size += fields.writeTo(out);
        size += writeMap(out, map);
        size += ByteSerializer.writeNumberList(signature, 1, out);
        return size;
    }
}
