/*
 * Reads a typed reply that describes one tag, turning the "tag" object into a Device.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.Device;
import com.lannetro.tools.helpers.SerialGenerator;

import org.json.JSONObject;

public class TagResponse extends TypedResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final Device tag;


    public TagResponse(JSONObject json) throws Exception {
        super(json);
        // org.json's getJSONObject throws when "tag" is missing or not an object, so the tag is
        // mandatory.
        this.tag = new Device(json.getJSONObject("tag"));
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
