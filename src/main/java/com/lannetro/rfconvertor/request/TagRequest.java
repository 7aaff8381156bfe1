/*
 * Meta request that adds a device model under tag, after the type and the optional meta map.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.types.RequestType;

import java.util.HashMap;

import org.json.JSONObject;

public class TagRequest extends MetaRequest {

    public final Device tag;

    /**
     * The parent copies the meta map, but the device is kept by reference.
     */
    public TagRequest( RequestType type, HashMap<String, String> meta, Device tag ) {
        super( type, meta );
        this.tag = tag;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putModel( json, "tag", tag );

        return json;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }
}
