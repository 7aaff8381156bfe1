/*
 * Parses a typed reply that carries converter key material: the raw "cdpk" bytes, the "cdpkEnc"
 * and "cdpkEncCMK" key blocks, and a map of signatures keyed by CommandType.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.tools.helpers.SerialGenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SignedKeysResponse extends TypedResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final ArrayList<Byte> cdpkBytes;
    public final SignedKeyBlock cdpkEncrypted;
    public final SignedKeyBlock cdpkEncryptedCmk;
    public final HashMap<CommandType, ArrayList<Byte>> signatures;

    public SignedKeysResponse(JSONObject json) throws Exception {
        super(json);
        this.cdpkBytes = requireBytes(json, "cdpk");
        // Unlike ProvisioningResponse, these blocks are fetched with the JsonModel helper
        // getJsonObject instead of org.json's getJSONObject.
        this.cdpkEncrypted = new SignedKeyBlock(getJsonObject(json, "cdpkEnc"));
        this.cdpkEncryptedCmk = new SignedKeyBlock(getJsonObject(json, "cdpkEncCMK"));
        // The null fallback marks an unreadable map, which the following check turns into an
        // exception.
        this.signatures = getBytesMap(json, "signatures", null, CommandType.class);
        if (this.signatures == null)
            throw new Exception("fail to parse signatures");
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
