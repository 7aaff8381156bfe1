/*
 * Reads the common response head followed by an optional status report: a tri-state flag, and then
 * a StatusReport only when the flag is TRUE.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.rfconvertor.model.StatusReport;
import com.lannetro.rfconvertor.types.TriState;

import java.util.Iterator;

import org.json.JSONObject;

public class StatusResponse extends BaseResponse {
    public final TriState hasStatus;
    public final StatusReport status;

    public StatusResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        this.hasStatus = readEnum(iterator, TriState.class);
        if (this.hasStatus == TriState.TRUE) {
            this.status = new StatusReport(iterator);
        } else {
            // For any flag other than TRUE no further bytes are consumed and status stays null,
            // and buildJson still passes it to putModel.
            this.status = null;
        }
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putModel(jo, "status", this.status);
        return jo;
    }
}
