/*
 * Adds a tri-state configurable flag to a signed response. The flag is read from JSON in the
 * constructor and written as one byte after the parent's bytes.
 */
package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConfigurableRequest extends SignedResponse {
    public final TriState configurable;

    public ConfigurableRequest(JSONObject jo) throws Exception {
        super(jo);
        configurable = getEnum(jo, "configurable", TriState.class);
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jo = super.buildJson();
        putEnum(jo, "configurable", configurable);
        return jo;
    }

    @Override
    public int writeTo(ArrayList<Byte> list) {
        // The flag goes on the wire as its enum ordinal in one byte, so reordering the TriState
        // constants changes the encoded value.
        return super.writeTo(list) + ByteSerializer.writeLong(configurable.ordinal(), 1, list);
    }
}
