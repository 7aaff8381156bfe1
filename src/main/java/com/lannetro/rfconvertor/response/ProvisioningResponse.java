/*
 * Parses the provisioning reply. Because it extends TokenResponse, "token" and "expireAt" are read
 * first, then the converter key material. That material is the "cdpk" bytes, two encrypted key
 * blocks, a "did" block, per-command signatures, the SDK settings and a list of tag update
 * numbers.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.AppSettings;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.tools.helpers.SerialGenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ProvisioningResponse extends TokenResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final ArrayList<Byte> cdpkBytes;
    public final SignedKeyBlock cdpkEncrypted;
    public final SignedKeyBlock cdpkEncryptedCmk;
    public final SignedKeyBlock did;
    public final HashMap<CommandType, ArrayList<Byte>> signatures;
    public final AppSettings sdkSettings;
    public final ArrayList<Long> tagUpdates;


    public ProvisioningResponse(JSONObject json) throws Exception {
        super(json);
        this.cdpkBytes = requireBytes(json, "cdpk");
        // These three blocks use org.json's getJSONObject, which throws when a key is absent, so
        // each one is mandatory.
        this.cdpkEncrypted = new SignedKeyBlock(json.getJSONObject("cdpkEnc"));
        this.cdpkEncryptedCmk = new SignedKeyBlock(json.getJSONObject("cdpkEncCMK"));
        this.did = new SignedKeyBlock(json.getJSONObject("did"));
        this.signatures = getBytesMap(json, "signatures", null, CommandType.class);
        // Passing null as the fallback lets an unreadable "signatures" map be detected here and
        // end construction with an exception.
        if (this.signatures == null)
            throw new Exception("fail to parse signatures");
        this.sdkSettings = new AppSettings(getJsonObject(json, "sdkSettings"));
        // The JSON key is the singular "tagUpdate", although the field is plural, so a rename must
        // keep the key as it is; a missing list becomes empty.
        this.tagUpdates = getLongList(json, "tagUpdate", new ArrayList<Long>());
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
