/*
 * Carries a cdpk key block and a credential record on top of the device-id request fields. The
 * byte form is the parent bytes, then cdpk, then tag, and buildJson adds the two under keys of the
 * same names.
 */
package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.CredentialRecord;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;

import java.util.ArrayList;

import org.json.JSONObject;

public class TagRequest extends DeviceIdRequest {
    public final SignedKeyBlock cdpk;
    public final CredentialRecord tag;

    public TagRequest(CommandType type, TriState disconnect, ArrayList<Byte> response, ArrayList<Byte> signature,
                      SignedKeyBlock deviceId, SignedKeyBlock cdpk, CredentialRecord tag) {
        // The deviceId block fills the parent's key slot, so it is written before cdpk.
        super(type, disconnect, response, signature, deviceId);
        // The deviceId block fills the parent's key slot, while cdpk is held here and written
        // after everything the parent writes.
        this.cdpk = cdpk;
        this.tag = tag;
    }

    public TagRequest(JSONObject jo) throws Exception {
        super(jo);
        // org.json's getJSONObject throws a JSONException when the key is absent or not an object,
        // so both cdpk and tag are mandatory in the input.
        this.cdpk = new SignedKeyBlock(jo.getJSONObject("cdpk"));
        this.tag = new CredentialRecord(jo.getJSONObject("tag"));
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putModel(jo, "cdpk", cdpk);
        putModel(jo, "tag", tag);
        return jo;
    }

    @Override
    public int writeTo(ArrayList<Byte> list) {
        int result = super.writeTo(list);
        result += cdpk.writeTo(list);
        // The tag record is written last. Readers of these bytes must expect it after the cdpk
        // block.
        result += tag.writeTo(list);
        return result;
    }
}
