/*
 * Request with an optional string-to-string map written under meta; the tag and tag type requests
 * extend it.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import java.util.HashMap;

import org.json.JSONObject;

public class MetaRequest extends BaseRequest {

    public final HashMap<String, String> meta;

    public MetaRequest( RequestType type, HashMap<String, String> meta) {
        super( type );
        if (meta == null) {
            this.meta = null;
        } else {
            // Copies the map, so later changes to the caller's map do not reach this request.
            this.meta = new HashMap<>(meta);
        }
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        // A null map leaves the meta key out of the JSON entirely.
        if (this.meta == null) {
            return json;
        }
        putMap( json, "meta", this.meta );

        return json;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

}
