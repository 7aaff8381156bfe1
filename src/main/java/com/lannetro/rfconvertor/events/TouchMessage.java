/*
 * Touch event of type TOUCH holding a signal strength reading, a list of converter numbers and a
 * converter count error value, all public and mutable after construction.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.types.ConverterCount;
import com.lannetro.rfconvertor.types.MessageType;

import java.util.ArrayList;

import org.json.JSONObject;

public class TouchMessage extends IdentifiedMessage {

    public int rssi;
    public ArrayList<Integer> converters;
    public ConverterCount error;

    /**
     * Covers the error-only case: rssi is set to -1 and converters to null.
     */
    public TouchMessage(
            String message,
            ConverterCount error,
            String traceId,
            int id) {
        this(message, -1, null, error, traceId, id);
    }

    /**
     * The int id widens to the long id of the parent.
     */
    public TouchMessage(
            String message,
            int rssi,
            ArrayList<Integer> converters,
            ConverterCount error,
            String traceId,
            int id) {
        super(MessageType.TOUCH, message, traceId, id);
        this.rssi = rssi;
        this.converters = converters;
        this.error = error;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putInt(json, "rssi", rssi);
        putCollection(json, "converters", converters);
        putEnum(json, "error", error);

        return json;
    }
}
