/*
 * Event carrying a converter status report; its type is always CONVERTER_STATUS and the report
 * goes under status.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.model.StatusReport;
import com.lannetro.rfconvertor.types.MessageType;

import org.json.JSONObject;

public class ConverterStatusMessage extends IdentifiedMessage {

    public final StatusReport status;

    /**
     * Parameter order differs from the parent: id comes before traceId here.
     */
    public ConverterStatusMessage(
            String message, long id, String traceId, StatusReport status) {
        super(MessageType.CONVERTER_STATUS, message, traceId, id);
        this.status = status;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        putModel(json, "status", status);

        return json;
    }
}
