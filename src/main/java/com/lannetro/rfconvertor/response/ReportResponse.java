/*
 * Reads the typed reply that carries the time of the last report, stored as a long under
 * "lastReport".
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.tools.helpers.SerialGenerator;

import org.json.JSONObject;

public class ReportResponse extends TypedResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final long lastReport;


    public ReportResponse(JSONObject json) throws Exception {
        super(json);
        // -1L is the fallback handed to getLong, so callers can tell from a negative value that no
        // usable "lastReport" was read.
        this.lastReport = getLong(json, "lastReport", -1L);
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
