/*
 * Reads a typed reply listing RFID tag types, turning each element of "types" into a LockRecord.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.LockRecord;

import java.util.ArrayList;

import org.json.JSONObject;

public class TagTypesResponse extends TypedResponse {
    public ArrayList<LockRecord> types;


    public TagTypesResponse(JSONObject json) throws Exception {
        super(json);
        // Passing null instead of an empty list makes a missing or unreadable list fail
        // construction rather than silently become empty.
        this.types = getModelList(json, "types", LockRecord.class, null);
        if (this.types == null)
            throw new Exception("fail to parse rfid tag types");
    }

    @Override
    protected JSONObject buildJson() {
        // this should never be used
        return null;
    }

}
