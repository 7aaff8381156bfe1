/*
 * ErrorInfo carries a name and an error message read from JSON. A missing key gives an empty
 * string.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public final class ErrorInfo extends JsonModel {
    public final String name;
    public final String error;
    public ErrorInfo(final JSONObject json) throws Exception{
        super(json);
        // getString returns the default when the json is null or the key is absent, so neither
        // field is ever null from this constructor.
        this.name = getString(json, "name", "");
        this.error = getString(json, "error", "");
    }

    @Override
    public JSONObject buildJson() {
        final JSONObject json = new JSONObject();
        putObject(json, "name", this.name);
        putObject(json, "error", this.error);
        return json;
    }
}
