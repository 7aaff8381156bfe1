/*
 * Reads a typed reply that carries an access token and its expiry value; ProvisioningResponse
 * builds on it.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.tools.helpers.SerialGenerator;

import org.json.JSONObject;

public class TokenResponse extends TypedResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final String token;
    public final long expireAt;

    public TokenResponse(JSONObject json) throws Exception {
        super(json);
        this.token = requireString(json, "token");
        // The expiry value is stored as it arrives; no unit or clock conversion is applied here.
        this.expireAt = requireLong(json, "expireAt");
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
