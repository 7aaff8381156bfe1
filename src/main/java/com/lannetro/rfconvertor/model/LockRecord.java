/*
 * Holds a lock's id, name and list of NamedItem fields, and converts to and from both JSON and a
 * byte stream. The byte form is a 4-byte id, then the name, then the field collection, and the
 * stream constructor reads them in that order.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class LockRecord extends JsonModel implements ByteSerializer.ByteSerializable {

    public long id;

    public String name;

    public ArrayList<NamedItem> fields;

    public LockRecord(JSONObject json) throws Exception {
        super(json);

        this.id = requireLong(json, "id");
        this.name = requireString(json, "name");
        // With null as the fallback, a missing fields list leaves null, which the check below
        // turns into an exception; id and name are required outright.
        this.fields = getModelList(json, "fields", NamedItem.class, null);

        if (this.fields == null) {
            throw new Exception("fail to parse fields from server");
        }
    }

    public LockRecord(Iterator<Byte> in) throws Exception {
        super(null);

        id = ByteSerializer.readLong(in, 4);
        name = readString(in);
        fields = readModelList(in, NamedItem.class);
    }

    // region JsonModel
    @Override
    public JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putLong(json, "id", id);
        putObject(json, "name", name);
        putCollection(json, "fields", fields);

        return json;
    }
    // endregion

    // region ByteSerializable
    @Override
    public int writeTo(ArrayList<Byte> out) {
        int size = 0;

        size += ByteSerializer.writeLong(id, 4, out);
        size += writeString(out, name);
        size += writeCollection(out, fields);

        return size;
    }
    // endregion
}
