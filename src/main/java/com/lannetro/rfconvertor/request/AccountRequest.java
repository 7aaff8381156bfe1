/*
 * Account request that sends the login fields (type, username, password, issuer id and move flag)
 * plus an email and a mobile number, added after the parent's keys.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class AccountRequest extends LoginRequest {

    public final String email;
    public final String mobile;

    public AccountRequest( RequestType type,
                           String username, String password, int issuerId,
                           boolean moveAccount, String email, String mobile ) {
        super( type, username, password, issuerId, moveAccount );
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
     * Returns the full JSON text, including the credential fields from the parent.
     */
    @Override
    public String toString() {
        return buildJson().toString();
    }
}
