package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds a transaction id after the DeviceIdRequest fields.
 */
public class TransactionMessage extends DeviceIdRequest
{
    // a 64 bit number identifying the transaction.
    private final long transactionId;

    public TransactionMessage(CommandType commandType, TriState disconnect, ArrayList<Byte> response, ArrayList<Byte> signature, SignedKeyBlock deviceId, long transactionId)
    {
        super(commandType, disconnect, response, signature, deviceId);
        this.transactionId = transactionId;
    }

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public TransactionMessage(JSONObject data) throws Exception
    {
        super(data);
        // A missing "transactionId" becomes -1 rather than failing construction.
        transactionId = getLong(data, "transactionId", -1L);
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
        putLong(result, "transactionId", transactionId);
        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
        // The full 64-bit id takes 8 bytes after the base-class bytes.
        count += ByteSerializer.writeLong(transactionId, 8, output);
        return count;
    }
}
