/*
 * Request that pairs a caller-chosen type with an integer id; the id is public and mutable, and
 * ValidateRequest extends this class with more fields.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class IdRequest extends BaseRequest {

    public int id;

    public IdRequest(RequestType type, int id) {
        super( type );
        this.id = id;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        // append type specific fields
        putInt(json, "id", this.id);

        return json;
    }
}
