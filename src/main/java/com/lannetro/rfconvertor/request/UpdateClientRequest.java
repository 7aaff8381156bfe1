/*
 * Request of type UPDATE_CLIENT that sends a new email and mobile number; unlike ContactRequest it
 * has a fixed type and no issuer id.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class UpdateClientRequest extends BaseRequest {

    public final String email;
    public final String mobile;

    public UpdateClientRequest( String email, String mobile ) {
        super( RequestType.UPDATE_CLIENT );
        this.email = email;
        this.mobile = mobile;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putObject( json, "email", email );
        putObject( json, "mobile", mobile );

        return json;
    }

    /**
     * Returns the JSON text of the type, email and mobile keys.
     */
    @Override
    public String toString() {
        return buildJson().toString();
    }

}
