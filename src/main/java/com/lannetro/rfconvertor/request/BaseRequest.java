package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.model.JsonModel;
import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

/**
 * BaseRequest is the common base of all request objects; it serializes the request type.
 */
public class BaseRequest extends JsonModel {

    public final RequestType type;

    public BaseRequest( RequestType type ) {
        super( null );
        this.type = type;
    }

    /**
     * Starts a fresh JSONObject. Every subclass calls super first and then adds its keys, so type
     * is always present.
     */
    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        // append base fields
        putEnum( json, "type", this.type );

        return json;
    }
}
