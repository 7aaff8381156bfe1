/*
 * Turns a typed server reply into a read-only holder of one command. After the base class reads
 * "type", the "command" object goes to MessageFactory together with CommandType.class, and a
 * SignedResponse comes back; this class cannot be turned back into JSON.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.codec.MessageFactory;
import com.lannetro.rfconvertor.message.request.SignedResponse;
import com.lannetro.rfconvertor.types.CommandType;

import org.json.JSONObject;

public class CommandResponse extends TypedResponse {
    public final SignedResponse command;


    public CommandResponse(JSONObject json) throws Exception {
        super(json);
        // Passing CommandType.class gives MessageFactory the enum table that maps each command
        // type to its request class.
        this.command = MessageFactory.createFromJson(optJsonObject(json, "command"), CommandType.class);
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
