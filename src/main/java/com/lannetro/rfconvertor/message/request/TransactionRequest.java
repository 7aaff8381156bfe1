/*
 * Extends a disconnect request with one transaction id, kept as a long in JSON and written as 8
 * bytes after the parent's bytes.
 */
package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

public class TransactionRequest extends DisconnectRequest {
    private final long transactionId;

    public TransactionRequest(CommandType type, TriState disconnect, long transactionId) {
        super(type, disconnect);
        this.transactionId = transactionId;
    }

    public TransactionRequest(JSONObject jo) throws Exception {
        super(jo);
        // A missing transactionId becomes -1, and that -1 is then emitted as-is by both buildJson
        // and writeTo.
        this.transactionId = getLong(jo, "transactionId", -1L);
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putLong(jo, "transactionId", transactionId);
        return jo;
    }

    @Override
    public int writeTo(ArrayList<Byte> list) {
        // The id always takes 8 bytes, whatever its value.
        return super.writeTo(list) + ByteSerializer.writeLong(transactionId, 8, list);
    }
}
