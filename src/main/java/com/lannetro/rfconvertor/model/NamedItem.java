/*
 * Adds a name to ValueItem, so an item carries an id, value bytes and a name. Each form is the
 * parent's form with the name appended: buildJson adds a name key and writeTo writes the name
 * after the parent's bytes.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class NamedItem extends ValueItem implements ByteSerializer.ByteSerializable {

    public String name;

    public NamedItem(byte id, ArrayList<Byte> value, String name) {
        super(id, value);
        this.name = name;
    }

    public NamedItem(JSONObject json) throws Exception {
        super(json);
        this.name = requireString(json, "name");
    }

    public NamedItem(Iterator<Byte> in) throws Exception {
        super(in);
        // Must follow super(in), because the name comes after the id and value in the stream.
        name = readString(in);
    }

    // region JsonModel
    @Override
    public JSONObject buildJson() {
        JSONObject json = super.buildJson();

        putObject(json, "name", name);

        return json;
    }
    // endregion

    // region ByteSerializable
    @Override
    public int writeTo(ArrayList<Byte> out) {
        int size = 0;

        size += super.writeTo(out);
        size += writeString(out, name);

        return size;
    }
    // endregion
}
