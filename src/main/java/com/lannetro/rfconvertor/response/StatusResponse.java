/*
 * Reads the outcome of a server request: "log", "description", "status" and an AccountError
 * "code". It is also the base class that ErrorsResponse adds its error list to. It can serialize
 * these four fields back out.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.types.AccountError;
import com.lannetro.tools.helpers.SerialGenerator;

import org.json.JSONObject;

public class StatusResponse extends TypedResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final String log;
    public final String description;
    public final int status;
    public final AccountError code;


    public StatusResponse(JSONObject json) throws Exception {
        super(json);
        this.log = getString(json, "log", "");
        this.description = requireString(json, "description");
        // The long is narrowed to int, which keeps the low 32 bits, so 4294967297L would become 1.
        // A missing status keeps the fallback -1.
        this.status = (int)getLong(json, "status", -1L);
        this.code = getEnum(json, "code", AccountError.class);
    }

    @Override
    protected JSONObject buildJson() {
        // A fresh object is used here, so "type" from TypedResponse is not written back.
        JSONObject json = new JSONObject();
        putObject(json, "log", this.log);
        putObject(json, "description", this.description);
        putInt(json, "status", this.status);
        putEnum(json, "code", this.code);
        return json;
    }
}
