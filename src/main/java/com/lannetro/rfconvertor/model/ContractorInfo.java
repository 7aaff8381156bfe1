/*
 * Holds a contractor's id, name, nested category and subContractorId from JSON, and writes them
 * back under the same keys; toString gives that JSON as text.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public class ContractorInfo extends JsonModel
{
    public final int id;
    public final String name;
    public final CategoryInfo category;
    public final long subContractorId;

    public ContractorInfo(final JSONObject params) throws Exception
    {
        super(params);

        id = (int)requireLong(params, "id");
        name = requireString(params, "name");
        // The whole "category" object is passed to CategoryInfo, which in turn requires its own
        // "id" and "name" keys.
        category = new CategoryInfo(getJsonObject(params, "category"));
        subContractorId = requireLong(params, "subContractorId");
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = new JSONObject();

        putInt(json, "id", id);
        putObject(json, "name", name);
        putModel(json, "category", category);
        putLong(json, "subContractorId", subContractorId);

        return json;
    }

    @Override
    public String toString()
    {
        return buildJson().toString();
    }
}
