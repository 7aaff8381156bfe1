/*
 * Meta request for a tag type number, written as a long under tagType after the type and any meta
 * map; the request type comes before the map in the constructor.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import java.util.HashMap;

import org.json.JSONObject;

public class TagTypeRequest extends MetaRequest {

    public final long tagType;

    public TagTypeRequest(
            RequestType type,
            long tagType,
            HashMap<String, String> meta) {
        super( type, meta );
        this.tagType = tagType;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putLong( json, "tagType", tagType );

        return json;
    }
}
