/*
 * Root of the event messages: the constructor sets type, message and trace id and stamps each
 * instance with a timestamp drawn from a class-wide counter. buildJson writes these four fields,
 * subclasses add their own keys after calling super, and toString renders the result as text.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.model.JsonModel;
import com.lannetro.rfconvertor.types.MessageType;
import com.lannetro.tools.helpers.TimeKeeper;

import org.json.JSONObject;

/**
 * BaseMessage represent structure for all event types, extensions of this class represent more
 * specific events of the app. It adheres to JsonModel structure.
 */
public class BaseMessage extends JsonModel {

    /**
     * Last timestamp handed out, shared by every instance of this class and of its subclasses.
     */
    private static long lastTimestamp = 0;
    public final MessageType type;
    public final long timestamp;
    public final String message;
    private String traceId;


    public BaseMessage(MessageType type, String message, String traceId) {
        super(null);
        this.type = type;
        if (message == null) {
            this.message = "";
        } else {
            this.message = message;
        }

        // keep timestamps strictly increasing
        long now = TimeKeeper.currentTime();
        // A reading at or below the last one is moved just past it: with last 1000 and now 1000
        // this gets 1001, and a second reading of 1000 gets 1002.
        if (now <= lastTimestamp) {
            lastTimestamp++;
            now = lastTimestamp;
        } else {
            lastTimestamp = now;
        }
        this.timestamp = now;

        this.traceId = traceId;
    }

    public BaseMessage(MessageType type, String message) {
        this(type, message, null);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putEnum(json, "type", this.type);
        putObject(json, "timestamp", String.valueOf(timestamp));
        putObject(json, "message", message);
        putObject(json, "traceId", traceId);

        return json;
    }

    @Override
    public String toString() {
        JSONObject json = this.buildJson();
        return json.toString();
    }
}
