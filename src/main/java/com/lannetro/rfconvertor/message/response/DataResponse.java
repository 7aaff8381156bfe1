/*
 * Reads a status response followed by one signed key block, which buildJson adds under "data".
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.rfconvertor.model.SignedKeyBlock;

import java.util.Iterator;

import org.json.JSONObject;

public class DataResponse extends StatusResponse {
    public final SignedKeyBlock data;

    public DataResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        this.data = new SignedKeyBlock(iterator);
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putModel(jo, "data", this.data);
        return jo;
    }
}
