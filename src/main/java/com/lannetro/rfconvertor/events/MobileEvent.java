package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.types.EventType;
import com.lannetro.rfconvertor.types.MessageType;

import org.json.JSONObject;

/**
 * MobileEvents represents an aggregation of mobile related events.
 */
public class MobileEvent extends BaseMessage {

    public final EventType event;

    /**
     * The message type is always MOBILE_EVENT, and traceId is null.
     */
    public MobileEvent(String message, EventType event) {
        super(MessageType.MOBILE_EVENT, message);
        this.event = event;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putEnum(json, "event", event);

        return json;
    }

}
