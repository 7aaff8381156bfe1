/*
 * Extends the validation history response with two more signed key blocks, a history log and a
 * signature, read right after the parent's last field.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.rfconvertor.model.SignedKeyBlock;

import java.util.Iterator;

import org.json.JSONObject;

public class HistoryLogResponse extends ValidationHistoryResponse {
    public final SignedKeyBlock historyLog;
    public final SignedKeyBlock signature;

    public HistoryLogResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        // The history log comes before the signature on the wire, so these two reads must stay in
        // this order.
        this.historyLog = new SignedKeyBlock(iterator);
        this.signature = new SignedKeyBlock(iterator);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putModel(jo, "historyLog", this.historyLog);
        putModel(jo, "signature", this.signature);
        return jo;
    }
}
