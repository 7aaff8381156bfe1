package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds a tag signature after every TransactionMessage field, in both the JSON and the byte form.
 */
public class SignedTagTransaction extends TransactionMessage
{
    // the tag's signature
    private final ArrayList<Byte> tagSignature;

    public SignedTagTransaction(CommandType commandType, TriState disconnect, ArrayList<Byte> response, ArrayList<Byte> signature, SignedKeyBlock deviceId, long transactionId, ArrayList<Byte> tagSignature)
    {
        super(commandType, disconnect, response, signature, deviceId, transactionId);
        // The list is stored as given, so later changes by the caller show up in the output.
        this.tagSignature = tagSignature;
    }

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public SignedTagTransaction(JSONObject data) throws Exception
    {
        super(data);
        tagSignature = requireBytes(data, "tagSignature");
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
        // The JSON holds the signature as the hex string that the JSON constructor reads, as
        // SignedTagRequest does under the same key.
        putObject(result, "tagSignature", CryptoUtils.toHex(tagSignature));
        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
        // Each signature entry takes one byte and follows everything the base classes wrote.
        count += ByteSerializer.writeNumberList(tagSignature, 1, output);
        return count;
    }
}
