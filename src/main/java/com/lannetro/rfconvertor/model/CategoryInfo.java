/*
 * Holds a category's id and name, both required keys of the JSON it is built from, and renders
 * them back under the same keys; ContractorInfo nests one of these.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public class CategoryInfo extends JsonModel
{
    public final int id;
    public final String name;

    public CategoryInfo(final JSONObject params) throws Exception
    {
        super(params);

        id = (int)requireLong(params, "id");
        name = requireString(params, "name");
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = new JSONObject();

        putInt(json, "id", id);
        putObject(json, "name", name);

        return json;
    }
}
