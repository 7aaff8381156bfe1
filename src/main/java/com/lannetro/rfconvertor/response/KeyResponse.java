/*
 * Holds a key returned by the server as a list of bytes read from "key". It can write that key
 * back out as the text that CryptoUtils.toHex produces.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class KeyResponse extends TypedResponse {
    public final ArrayList<Byte> key;


    public KeyResponse(JSONObject json) throws Exception {
        super(json);
        this.key = requireBytes(json, "key");
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();
        // The output object is built from scratch, so it holds only "key" and no "type".
        putObject(json, "key", CryptoUtils.toHex(this.key));
        return json;
    }

}
