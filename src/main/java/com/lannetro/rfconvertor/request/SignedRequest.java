/*
 * Request that carries a signature byte list and writes it as hex text under signature after the
 * type; BackupRequest fills it with a digest of its data.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SignedRequest extends BaseRequest {

    public final ArrayList<Byte> signature;

    public SignedRequest(RequestType type, ArrayList<Byte> signature) {
        super(type);
        this.signature = signature;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }
    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();      
        putObject(json, "signature", CryptoUtils.toHex(CryptoUtils.toByteArray(this.signature)));
       
        return json;
    }
}
