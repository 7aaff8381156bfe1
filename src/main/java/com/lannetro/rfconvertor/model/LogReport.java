/*
 * A TraceReport that adds logType and logTag to its JSON; Report.ReportType maps LOG to this
 * class.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public class LogReport extends TraceReport
{
    public int logType;
    public int logTag;

    @Override
    protected JSONObject buildJson()
    {
        JSONObject json = super.buildJson();

        putInt(json, "logType", logType);
        putInt(json, "logTag", logTag);

        return json;
    }
}
