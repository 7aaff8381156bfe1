/*
 * Extends the device-id request with one more signed key block, the cdpk, carried in both the JSON
 * and the byte form. In both buildJson and writeTo the parent's fields come first and the cdpk
 * follows, so the byte layout is the parent layout with the cdpk block appended.
 */
package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;

import java.util.ArrayList;

import org.json.JSONObject;

public class CdpkRequest extends DeviceIdRequest {
    private final SignedKeyBlock cdpk;

    public CdpkRequest(CommandType type, TriState disconnect, ArrayList<Byte> response, ArrayList<Byte> signature,
                       SignedKeyBlock deviceId, SignedKeyBlock cdpk) {
        super(type, disconnect, response, signature, deviceId);
        this.cdpk = cdpk;
    }

    public CdpkRequest(JSONObject jo) throws Exception {
        super(jo);
        this.cdpk = new SignedKeyBlock(getJsonObject(jo, "cdpk"));
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putModel(jo, "cdpk", cdpk);
        return jo;
    }

    @Override
    public int writeTo(ArrayList<Byte> list) {
        // Java evaluates the left operand first, so the parent's bytes land in list before the
        // cdpk bytes, and the result is the sum of both counts.
        return super.writeTo(list) + cdpk.writeTo(list);
    }
}
