/*
 * Builds a signed response that also carries a from/to range and a ServerTimeInfo block. The JSON
 * form is read once in the constructor. The byte form appends from, then to, then details after
 * the parent's bytes.
 */
package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.ServerTimeInfo;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

public class DetailsRequest extends SignedResponse implements ByteSerializer.ByteSerializable {
    public final ServerTimeInfo details;
    public final long from;
    public final long to;

    public DetailsRequest(JSONObject jo) throws Exception {
        super(jo);
        // Unlike from and to, details is read with the optional getter rather than a defaulting
        // one.
        this.details = new ServerTimeInfo(optJsonObject(jo, "details"));
        // A missing from or to defaults to 0.
        this.from = getLong(jo, "from", 0L);
        this.to = getLong(jo, "to", 0L);
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putLong(jo, "from", from);
        putLong(jo, "to", to);
        putModel(jo, "details", details);
        return jo;
    }

    @Override
    public int writeTo(ArrayList<Byte> list) {
        int result = super.writeTo(list);
        // Each bound takes 8 bytes, so this class adds 16 bytes plus the details block, always in
        // the order from, to, details.
        result += ByteSerializer.writeLong(this.from, 8, list);
        result += ByteSerializer.writeLong(this.to, 8, list);
        result += details.writeTo(list);
        return result;
    }
}
