/*
 * Reads a typed reply that may carry SDK settings; when "sdkSettings" is absent, the field is left
 * null.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.AppSettings;

import org.json.JSONObject;

public class SettingsResponse extends TypedResponse {
    public final AppSettings sdkSettings;


    public SettingsResponse(JSONObject json) throws Exception {
        super(json);
        // The has() check makes the settings optional, so callers must null-check sdkSettings
        // before use.
        if (json.has("sdkSettings"))
            this.sdkSettings = new AppSettings(getJsonObject(json, "sdkSettings"));
        else
            this.sdkSettings = null;
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
