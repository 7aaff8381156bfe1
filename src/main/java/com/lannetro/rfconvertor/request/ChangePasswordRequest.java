/*
 * Request of type CHANGE_PASSWORD that sends the current and the new password as two string fields
 * after the type.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class ChangePasswordRequest extends BaseRequest {

    public final String currentPassword;
    public final String newPassword;

    public ChangePasswordRequest(String current, String next) {
        super( RequestType.CHANGE_PASSWORD );
        this.currentPassword = current;
        this.newPassword = next;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();
        // Key names differ from the argument names: current maps to currentPassword and next maps
        // to newPassword.
        putObject( json, "currentPassword", currentPassword );
        putObject( json, "newPassword", newPassword );
        return json;
    }
}
