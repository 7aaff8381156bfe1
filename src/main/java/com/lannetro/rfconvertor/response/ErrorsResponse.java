/*
 * Adds a list of ErrorInfo entries, read from "errors", to a status reply, so the same JSON must
 * also satisfy StatusResponse, including its description field.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.ErrorInfo;
import com.lannetro.tools.helpers.SerialGenerator;

import java.util.ArrayList;

import org.json.JSONObject;

public class ErrorsResponse extends StatusResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final ArrayList<ErrorInfo> errors;

    public ErrorsResponse(JSONObject json) throws Exception {
        super(json);
        // The last argument is the list used when "errors" can't be read, so a missing list gives
        // an empty one rather than a failure.
        this.errors = getModelList(json, "errors", ErrorInfo.class, new ArrayList<ErrorInfo>());
    }

    /**
     * This override means StatusResponse's field-writing buildJson is not inherited.
     */
    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
