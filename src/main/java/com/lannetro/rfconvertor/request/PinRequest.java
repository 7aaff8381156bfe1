/*
 * Contact request that adds a pin code, written after the email, mobile and issuer id keys; the
 * reset password request extends it further.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class PinRequest extends ContactRequest {

    public final String pinCode;

    public PinRequest( RequestType type, String email, String mobile, int issuerId, String pinCode ) {
        super( type, email, mobile, issuerId );
        this.pinCode = pinCode;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putObject( json, "pinCode", this.pinCode );

        return json;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

}
