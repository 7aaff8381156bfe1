package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds a signed data block after every CdpkRequest field.
 */
public class DataTransaction extends CdpkRequest
{
    private final SignedKeyBlock data;

    public DataTransaction(TriState disconnect, ArrayList<Byte> response, ArrayList<Byte> signature, SignedKeyBlock deviceId, SignedKeyBlock cdpk, SignedKeyBlock data)
    {
        // Instances built in code always carry DATA_TRANSACTION. The JSON constructor takes
        // whatever command the base reads.
        super(CommandType.DATA_TRANSACTION, disconnect, response, signature, deviceId, cdpk);
        this.data = data;
    }

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public DataTransaction(JSONObject data) throws Exception
    {
        super(data);
        // Inside this constructor, "data" is the JSON parameter and "this.data" is the field.
        this.data = new SignedKeyBlock(getJsonObject(data, "data"));
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
        putModel(result, "data", data);
        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
        // The block goes last, after the CdpkRequest bytes.
        count += data.writeTo(output);
        return count;
    }
}
