/*
 * Holds a numeric type id, item bytes and a SignedKeyBlock body; it is built only from values and
 * rendered as JSON through toString.
 */
package com.lannetro.rfconvertor.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class TypedBlob extends JsonModel {

    public final long typeId;

    public final ArrayList<Byte> items;

    public final SignedKeyBlock body;

    /**
     * Stores the list and block references as given, so later changes to them show up in the JSON.
     */
    public TypedBlob(long typeId, ArrayList<Byte> items, SignedKeyBlock body) {
        super(null);
        this.typeId = typeId;
        this.items = items;
        this.body = body;
    }

    // region JsonModel
    @Override
    public String toString() {
        return buildJson().toString();
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putLong(json, "typeId", typeId);
        putCollection(json, "", items);
        putModel(json, "", body);

        return json;
    }
    // endregion
}
