/*
 * Request of type GET_TAG_HISTORY that asks for the history of one tag between the from and to
 * values.
 */
package com.lannetro.rfconvertor.request;

import com.lannetro.rfconvertor.types.RequestType;

import org.json.JSONObject;

public class TagHistoryRequest extends BaseRequest{

    public final long id;
    public final long from;
    public final long to;

    public TagHistoryRequest(long id, long from, long to){
        super(RequestType.GET_TAG_HISTORY);
        this.id = id;
        this.from = from;
        this.to = to;
    }
    @Override
    protected JSONObject buildJson() {
        // The id is written as a decimal string, while from and to are written as longs.
        JSONObject json = super.buildJson();

        // append type specific fields
        putObject(json, "id", String.valueOf(this.id));
        putLong(json, "from", this.from);
        putLong(json, "to", this.to);

        return json;
    }

}
