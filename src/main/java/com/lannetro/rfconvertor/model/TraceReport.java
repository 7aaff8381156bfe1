/*
 * A Report that adds a line number and a file name to its JSON; LogReport builds on it.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public class TraceReport extends Report
{
    public long line;
    public String file;

    @Override
    protected JSONObject buildJson()
    {
        JSONObject json = super.buildJson();

        putLong(json, "line", line);
        putObject(json, "file", file);

        return json;
    }
}
