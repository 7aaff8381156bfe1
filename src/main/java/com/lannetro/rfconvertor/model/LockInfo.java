/*
 * Holds a lock's id, name, uid bytes and named fields for JSON output only; there is no parsing
 * constructor.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class LockInfo extends JsonModel {

    public long id;

    public String name;

    public ArrayList<Byte> uid;

    public ArrayList<NamedItem> fields;

    public LockInfo(long id,
                    String name,
                    ArrayList<Byte> uid,
                    ArrayList<NamedItem> fields)
    {
        super(null);
        this.id = id;
        this.name = name;
        this.uid = uid;
        this.fields = fields;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        // The id is written as a string, whereas LockRecord writes its id as a number.
        putObject(json, "id", String.valueOf(id));
        putObject(json, "name", name);
        // uid goes out as hex text.
        putObject(json, "uid", CryptoUtils.toHex(uid));
        putCollection(json, "fields", fields);

        return json;
    }
}
