package com.lannetro.rfconvertor.message.request;

import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds the configuration hash after the SignedResponse fields.
 */
public class ConfigurationHashRequest extends SignedResponse
{
    // hash of the reader's configuration.
    public final ArrayList<Byte> configurationHash;

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public ConfigurationHashRequest(JSONObject data) throws Exception
    {
        super(data);
        // The hash is required. It is stored in JSON as a hex string and read back as bytes.
        configurationHash = requireBytes(data, "configurationHash");

    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
        putObject(result, "configurationHash", CryptoUtils.toHex(configurationHash));

        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
        // One byte per hash entry, after all base-class bytes.
        count += ByteSerializer.writeNumberList(configurationHash, 1, output);

        return count;
    }
}
