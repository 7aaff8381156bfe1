/*
 * Login request with the type chosen by the caller, sending username, password, issuer id and a
 * move-account flag; AccountRequest extends it with contact fields.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class LoginRequest extends BaseRequest {

    public final String username;
    public final String password;
    public final int issuerId;
    /**
     * Written as a JSON boolean under moveAccount; this class only carries the flag and does not
     * act on it.
     */
    public final boolean moveAccount;

    public LoginRequest(RequestType type, String username, String password, int issuerId, boolean moveAccount) {
        super( type );
        this.username = username;
        this.password = password;
        this.issuerId = issuerId;
        this.moveAccount = moveAccount;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        putObject( json, "username", this.username );
        putObject( json, "password", this.password );
        putInt( json, "issuerId", this.issuerId );
        putBoolean( json, "moveAccount", this.moveAccount );

        return json;
    }
}
