/*
 * Reads a typed reply carrying a history list: each element of "history" becomes a NamedItem, in
 * the order given.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.NamedItem;
import com.lannetro.tools.helpers.SerialGenerator;

import java.util.ArrayList;

import org.json.JSONObject;

public class HistoryResponse extends TypedResponse {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final ArrayList<NamedItem> history;


    public HistoryResponse(JSONObject json) throws Exception {
        super(json);
        // The fallback empty ArrayList makes a missing history an empty list rather than an error.
        this.history = getModelList(json, "history", NamedItem.class, new ArrayList<NamedItem>());
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }
}
