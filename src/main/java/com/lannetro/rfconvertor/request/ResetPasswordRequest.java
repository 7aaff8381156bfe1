/*
 * Request of type RESET_PASSWORD that sends the email, mobile, issuer id and pin code from its
 * parents plus the new password, which is added last.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class ResetPasswordRequest extends PinRequest {

    public final String password;

    public ResetPasswordRequest( String email, String mobile, int issuerId, String pinCode, String password ) {
        super( RequestType.RESET_PASSWORD, email, mobile, issuerId, pinCode );
        this.password = password;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putObject( json, "password", this.password );

        return json;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

}
