/*
 * Request carrying contact details (an email and a mobile number) plus an issuer id, with the type
 * chosen by the caller; the pin and reset password requests build on it.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class ContactRequest extends BaseRequest {

    public final String email;
    public final String mobile;
    public final int issuerId;

    public ContactRequest( RequestType type, String email, String mobile, int issuerId ) {
        super( type );
        this.email = email;
        this.mobile = mobile;
        this.issuerId = issuerId;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putObject( json, "email", email );
        putObject( json, "mobile", mobile );
        putInt( json, "issuerId", issuerId );
        return json;
    }

    /**
     * Renders the JSON built by the runtime class, so the extra keys of subclasses appear here
     * too.
     */
    @Override
    public String toString() {
        return buildJson().toString();
    }

}
