package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds the signed device info, kept under the JSON key "did", after the SignedResponse fields.
 */
public class DeviceIdRequest extends SignedResponse
{
    /// the signed device info
    public final SignedKeyBlock deviceId;

    public DeviceIdRequest(CommandType type, TriState disconnect, ArrayList<Byte> response, ArrayList<Byte> signature, SignedKeyBlock deviceId)
    {
        super(type, disconnect, response, signature);
        this.deviceId = deviceId;
    }

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public DeviceIdRequest(JSONObject data) throws Exception
    {
        super(data);
        deviceId = new SignedKeyBlock(getJsonObject(data, "did"));
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
        putModel(result, "did", deviceId);
        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
        // The byte form carries no key name: the block simply follows the base fields, and
        // subclasses append their own bytes after it.
        count += deviceId.writeTo(output);
        return count;
    }
}
