/*
 * Adds a response byte list and its signature to a disconnect request. In JSON both are hex
 * strings read with requireBytes. In bytes each is appended as a number list with width argument 1
 * after the parent's bytes. The subclasses shown call super.writeTo first and then append their
 * own fields, so this layout comes before theirs.
 */
package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SignedResponse extends DisconnectRequest {
    public final ArrayList<Byte> response;
    public final ArrayList<Byte> signature;

    public SignedResponse(CommandType type, TriState disconnect, ArrayList<Byte> response, ArrayList<Byte> signature) {
        super(type, disconnect);
        this.response = response;
        this.signature = signature;
    }

    public SignedResponse(JSONObject jo) throws Exception {
        super(jo);
        this.response = requireBytes(jo, "response");
        this.signature = requireBytes(jo, "signature");
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        // Both byte lists are turned into hex text for JSON, while writeTo sends them as raw
        // number lists.
        putObject(jo, "response", CryptoUtils.toHex(response));
        putObject(jo, "signature", CryptoUtils.toHex(signature));
        return jo;
    }

    @Override
    public int writeTo(ArrayList<Byte> list) {
        int result = super.writeTo(list);
        // Response is written before signature, the same order as in buildJson, and each call's
        // count is added to the parent's.
        result += ByteSerializer.writeNumberList(response, 1, list);
        result += ByteSerializer.writeNumberList(signature, 1, list);
        return result;
    }
}
