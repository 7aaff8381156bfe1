/*
 * Reads a typed reply that lists converters: each entry of "converters" becomes a ContractorInfo,
 * and a separate "count" value is kept beside the list.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.ContractorInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConvertersResponse extends TypedResponse {
    public final ArrayList<ContractorInfo> converters;
    public final long count;


    public ConvertersResponse(JSONObject json) throws Exception {
        super(json);
        this.converters = getModelList(json, "converters", ContractorInfo.class, new ArrayList<ContractorInfo>());
        // The count is read from its own key rather than taken from converters.size(), and nothing
        // here checks that the two agree.
        this.count = requireLong(json, "count");
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
