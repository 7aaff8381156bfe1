/*
 * Reads a typed reply made of two SignedKeyBlock objects, "log" and "signature". buildJson writes
 * them back under the same keys through putModel.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.tools.helpers.SerialGenerator;

import org.json.JSONObject;

public class LogResponse extends TypedResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final SignedKeyBlock log;
    public final SignedKeyBlock signature;


    public LogResponse(JSONObject json) throws Exception {
        super(json);
        // org.json's getJSONObject throws JSONException when the key is absent or not an object,
        // so a reply missing either block fails construction.
        this.log = new SignedKeyBlock(json.getJSONObject("log"));
        this.signature = new SignedKeyBlock(json.getJSONObject("signature"));
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putModel(json, "log", this.log);
        putModel(json, "signature", this.signature);
        return json;
    }
}
