/*
 * Wraps the devices of a backup and builds them either from JSON or from a byte stream, writing
 * them back out as JSON under the same "tags" key.
 */
package com.lannetro.rfconvertor.records;

import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.model.JsonModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The tags of a backup. JSON form {"tags":[Device...]}; byte form a 2-byte count, then the tags.
 */
public final class TagList extends JsonModel {

    public final ArrayList<Device> tags;

    public TagList(ArrayList<Device> tags) {
        // Built from a list in memory, with no JSON source passed to the base.
        super(null);
        this.tags = tags;
    }

    public TagList(JSONObject json) throws Exception {
        super(json);
        this.tags = getModelList(json, "tags", Device.class, null);
    }

    public TagList(Iterator<Byte> in) throws Exception {
        super(null);
        this.tags = readModelList(in, Device.class);
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();
        putCollection(json, "tags", tags);
        return json;
    }
}
