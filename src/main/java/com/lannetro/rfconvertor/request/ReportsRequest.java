/*
 * Request of type REPORTS that holds a prebuilt JSON array and hands it to putObject under the
 * reports key, after the type.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsRequest extends BaseRequest {

    public final JSONArray reports;

    public ReportsRequest(JSONArray reports) {
        super( RequestType.REPORTS );
        this.reports = reports;

    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();      
        putObject( json, "reports", this.reports);  
        return json;
    }

}
