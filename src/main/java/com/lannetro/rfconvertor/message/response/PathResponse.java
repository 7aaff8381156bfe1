/*
 * Reads the common response head, then a path read by readLongList with width argument 2, and
 * outputs it in JSON as a "path" collection.
 */
package com.lannetro.rfconvertor.message.response;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PathResponse extends BaseResponse {
    public final ArrayList<Long> path;

    public PathResponse(Iterator<Byte> iterator) throws Exception {
        super(iterator);
        this.path = ByteSerializer.readLongList(iterator, 2);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putCollection(jo, "path", this.path);
        return jo;
    }
}
