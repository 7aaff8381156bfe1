package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds a tag signature after the TransactionRequest fields.
 */
public class SignedTagRequest extends TransactionRequest
{
    // the tag's signature
    private final ArrayList<Byte> tagSignature;

    public SignedTagRequest(CommandType type, TriState disconnect, long transactionId, ArrayList<Byte> tagSignature)
    {
        super(type, disconnect, transactionId);
        this.tagSignature = tagSignature;
    }

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public SignedTagRequest(JSONObject data) throws Exception
    {
        super(data);
        tagSignature = requireBytes(data, "tagSignature");
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
        // Stored as a hex string in JSON, and the json constructor reads it back with
        // requireBytes.
        putObject(result, "tagSignature", CryptoUtils.toHex(tagSignature));
        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
        // One byte per entry, placed after all base-class bytes.
        count += ByteSerializer.writeNumberList(tagSignature, 1, output);
        return count;
    }
}
