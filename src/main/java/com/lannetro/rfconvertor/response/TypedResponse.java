/*
 * Root of every reply type in this package. It runs JsonModel's constructor on the raw JSON, then
 * reads the "type" field as an EntityType.
 */
package com.lannetro.rfconvertor.response;

import com.lannetro.rfconvertor.model.JsonModel;
import com.lannetro.rfconvertor.types.EntityType;
import com.lannetro.tools.helpers.SerialGenerator;

import org.json.JSONObject;

public class TypedResponse extends JsonModel {
    private static final long SERIAL_ID = SerialGenerator.nextSerial();
    public final EntityType type;

    public TypedResponse(JSONObject json) throws Exception {
        super(json);
        this.type = getEnum(json, "type", EntityType.class);
    }

    @Override
    protected JSONObject buildJson() {
        // The base class produces no JSON; subclasses that serialize, such as KeyResponse and
        // StatusResponse, build their own objects.
        return null;
    }
}
