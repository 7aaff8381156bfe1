package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.JsonModel;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The JSON form holds "type" and "disconnect". The byte form is two bytes, each an enum ordinal.
 */
public class DisconnectRequest extends JsonModel implements ByteSerializer.ByteSerializable
{
    /// a type representing the session command the reader should execute.
    public final CommandType type;

    /// a value indicating whether the reader should disconnect after the execution of the current type
    public final TriState disconnect;

    /**
     * Builds an instance in code, and the base receives no json object.
     */
    public DisconnectRequest(CommandType type, TriState disconnect)
    {
        super(null);
        this.type = type;
        this.disconnect = disconnect;
    }

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public DisconnectRequest(JSONObject data) throws Exception
    {
        super(data);
        type = getEnum(data, "type", CommandType.class);
        disconnect = getEnum(data, "disconnect", TriState.class);
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = new JSONObject();
        putEnum(result, "type", type);
        putEnum(result, "disconnect", disconnect);
        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = 0;
        // Enums go out as their ordinal in one byte, so reordering CommandType or TriState
        // constants changes the bytes sent.
        count += ByteSerializer.writeLong(type.ordinal(), 1, output);
        count += ByteSerializer.writeLong(disconnect.ordinal(), 1, output);

        // This is always 2 when each writeLong call reports the width it was given.
        return count;
    }
}
