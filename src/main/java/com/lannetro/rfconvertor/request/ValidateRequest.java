/*
 * Request of type VALIDATE that extends the id request with a location, a signed key block under
 * cdpkEnc and a request count, all public and mutable.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.model.GeoLocation;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class ValidateRequest extends IdRequest {
    public GeoLocation location;
    public SignedKeyBlock cdpkEnc;
    public long requestCount;

    public ValidateRequest( int id, GeoLocation location, SignedKeyBlock cdpkEnc, long requestCount ) {
        super( RequestType.VALIDATE, id );
        this.location = location;
        this.cdpkEnc = cdpkEnc;
        this.requestCount = requestCount;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

    @Override
    protected JSONObject buildJson() {
        // These keys follow the parent's type and id; location and cdpkEnc are written through
        // putModel, and requestCount is written as a long.
        JSONObject json = super.buildJson();

        // append type specific fields
        putModel( json, "location", this.location );
        putModel( json, "cdpkEnc", this.cdpkEnc );
        putLong( json, "requestCount", this.requestCount );

        return json;
    }

}
