/*
 * Reads a typed reply that describes one converter: the base class reads "type", then the
 * "converter" object is wrapped in a ContractorInfo.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.ContractorInfo;

import org.json.JSONObject;

public class ConverterResponse extends TypedResponse {
    public final ContractorInfo converter;


    public ConverterResponse(JSONObject json) throws Exception {
        super(json);
        this.converter = new ContractorInfo(getJsonObject(json, "converter"));
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
