/*
 * Event carrying a block of logs as a signed key block model, written under logs after the type,
 * timestamp, message, trace id and id fields of its parents.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.MessageType;

import org.json.JSONObject;

public class LogsMessage extends IdentifiedMessage {

    public final SignedKeyBlock logs;

    public LogsMessage(
            MessageType type,
            String message,
            String traceId,
            long id,
            SignedKeyBlock logs) {
        super( type, message, traceId, id );
        this.logs = logs;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putModel( json, "logs", logs );

        return json;
    }
}
