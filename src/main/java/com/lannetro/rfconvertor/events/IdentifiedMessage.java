/*
 * Adds a numeric id, written as a long after the base message fields; the status, logs, touch, tag
 * result and command events build on it.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.types.MessageType;

import org.json.JSONObject;

public class IdentifiedMessage extends BaseMessage {

    public final long id;

    public IdentifiedMessage(
            MessageType type,
            String message,
            String traceId,
            long id) {
        super(type, message, traceId);
        this.id = id;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putLong(json, "id", id);

        return json;
    }
}
