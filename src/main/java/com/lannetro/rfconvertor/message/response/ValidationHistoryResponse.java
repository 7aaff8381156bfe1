/*
 * Extends the status response with a signed validation-history block and an 8-byte last timestamp.
 * It is the base for the history-log and remaining-records responses, whose fields follow these on
 * the wire.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.Iterator;

import org.json.JSONObject;

public class ValidationHistoryResponse extends StatusResponse {
    public final SignedKeyBlock validationHistory;
    public final long lastTimestamp;

    public ValidationHistoryResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        this.validationHistory = new SignedKeyBlock(iterator);
        // The timestamp follows the history block, and reading them in the other order would
        // misplace both values.
        this.lastTimestamp = ByteSerializer.readLong(iterator, 8);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putModel(jo, "validationHistory", this.validationHistory);
        putLong(jo, "lastTimestamp", this.lastTimestamp);
        return jo;
    }
}
