/*
 * Extends the validation history response with a remaining-records count taken from the next two
 * bytes.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.Iterator;

import org.json.JSONObject;

public class RemainRecordsResponse extends ValidationHistoryResponse {
    public final int remainRecords;

    public RemainRecordsResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        // A two-byte value fits in an int whether it is read as signed or unsigned, so the cast
        // keeps it whole.
        this.remainRecords = (int) ByteSerializer.readLong(iterator, 2);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putInt(jo, "remainRecords", this.remainRecords);
        return jo;
    }
}
