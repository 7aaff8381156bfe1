/*
 * Pairs a string value with an expireAt time and converts it to JSON; parsing falls back to -1
 * when expireAt is missing.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public class ExpiringValue extends JsonModel {

    public final String value;

    public final long expireAt;

    public ExpiringValue(String value, long expireAt) {
        super(null);
        this.value = value;
        this.expireAt = expireAt;
    }

    public ExpiringValue(JSONObject json) throws Exception {
        super(json);

        this.value = getString(json, "value", "");
        this.expireAt = getLong(json, "expireAt", -1L);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putObject(json, "value", value);
        putLong(json, "expireAt", expireAt);

        return json;
    }
}
