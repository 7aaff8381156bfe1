/*
 * Heartbeat request, typed HEART_BIT, whose JSON holds only the type and an integer version.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class HeartbeatRequest extends BaseRequest {

    public final int version;

    public HeartbeatRequest( int version ) {
        super( RequestType.HEART_BIT );
        this.version = version;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putInt(json, "version", this.version);

        return json;
    }
}
