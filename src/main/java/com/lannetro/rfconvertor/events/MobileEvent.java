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
     * The parameter named type is the EventType and is stored in event. The message type is always
     * MOBILE_EVENT, and traceId is null.
     */
    public MobileEvent(String message, EventType type) {
        super(MessageType.MOBILE_EVENT, message);
        this.event = type;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putEnum(json, "event", event);

        return json;
    }

}
