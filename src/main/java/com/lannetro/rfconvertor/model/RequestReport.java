/*
 * A Report that carries a requestId in its JSON; ReportType maps DISCONNECT to this class.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public class RequestReport extends Report
{
    public int requestId;

    @Override
    protected JSONObject buildJson()
    {
        JSONObject json = super.buildJson();

        putInt(json, "requestId", requestId);

        return json;
    }
}
