/*
 * Reads tag information after an acknowledged response. In order it reads a map of key blocks, a
 * fields block, a tag signature, four one-byte counters and two authentication flags, all from the
 * same iterator. buildJson puts the same fields into the parent's JSON. toString returns that JSON
 * as text, so printing an instance rebuilds and shows all of it, reports included.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.rfconvertor.model.KeyBlock;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class TagInfoResponse extends AcknowledgedResponse {
    public final HashMap<Byte, KeyBlock> map;
    public final KeyBlock fields;
    public final ArrayList<Byte> tagSignature;
    public final byte minReads;
    public final byte minWrites;
    public final byte actualReads;
    public final byte actualWrites;
    public final TriState authenticationRequired;
    public final TriState authenticationPassed;

    public TagInfoResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        // The map comes first in the stream and its keys are single bytes.
        this.map = readModelMap(iterator);
        this.fields = new KeyBlock(iterator);
        tagSignature = toByteList(ByteSerializer.readLongList(iterator, 1));
        // Each counter is one byte cast to byte, so a value above 127 turns negative: 200 is
        // stored as -56, and putInt later writes -56.
        minReads = (byte) ByteSerializer.readLong(iterator, 1);
        minWrites = (byte) ByteSerializer.readLong(iterator, 1);
        actualReads = (byte) ByteSerializer.readLong(iterator, 1);
        actualWrites = (byte) ByteSerializer.readLong(iterator, 1);
        // Both authentication flags come after the four counters and are the last fields read.
        this.authenticationRequired = readEnum(iterator, TriState.class);
        this.authenticationPassed = readEnum(iterator, TriState.class);
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putMap(jo, "map", this.map);
        putModel(jo, "fields", this.fields);
        putObject(jo, "tagSignature", CryptoUtils.toHex(this.tagSignature));
        putInt(jo, "minReads", this.minReads);
        putInt(jo, "minWrites", this.minWrites);
        putInt(jo, "actualReads", this.actualReads);
        putInt(jo, "actualWrites", this.actualWrites);
        putEnum(jo, "authenticationRequired", this.authenticationRequired);
        putEnum(jo, "authenticationPassed", this.authenticationPassed);
        return jo;
    }

    @Override
    public String toString() {
        // Calls buildJson on every invocation, which also re-parses the message reports in
        // BaseResponse.
        return this.buildJson().toString();
    }
}
