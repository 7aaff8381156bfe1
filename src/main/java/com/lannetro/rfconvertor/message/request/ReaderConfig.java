package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.ExpectResponseConfig;
import com.lannetro.rfconvertor.model.PreloadSettings;
import com.lannetro.rfconvertor.model.RegisterWrite;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.model.TimeoutConfig;
import com.lannetro.rfconvertor.model.UnlockerInfo;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A reader configuration built only from JSON. The byte order in writeTo is the layout receivers
 * parse, and it differs from the field and JSON order.
 */
public class ReaderConfig extends SignedResponse
{
    // a 32 bit value identifying the configuration.
    public final int id;

    // the category of the reader.
    public final byte categoryId;

    // the configuration time.
    public final long time;

    // holds the session timeout configuration of the reader.
    public final TimeoutConfig timeouts;

    // the unlocker setting of the reader.
    public final TriState unlocker;

    // a value indicating if authentication is required.
    public final TriState mustAuthenticate;

    // the lowest number of write operations.
    public final byte minWrites;

    // the lowest number of read operations.
    public final byte minReads;

    /// a value indicating if partial messages are allowed.
    public final TriState allowPartials;

    // timeout for restoring the session state.
    public final long restoreStateTimeout;

    // maximum number of partial updates while writing.
    public final byte maxPartialUpdatesWriting;

    // maximum number of partial updates while idle.
    public final byte maxPartialUpdatesIdle;

    // the register writes of the reader.
    public final ArrayList<RegisterWrite> registers;

    // holds the beacon configuration of the reader.
    public final UnlockerInfo beacon;

    // a collection holding the bridge configuration of the reader.
    public final ArrayList<PreloadSettings> bridge;

    // the transaction configuration of the reader.
    public final ExpectResponseConfig transactionConfiguration;

    // the signed key of the reader.
    public final SignedKeyBlock key;

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public ReaderConfig(JSONObject data) throws Exception
    {
        super(data);
        // The casts keep only the low bits, so an id beyond int range or a categoryId of 300
        // (which becomes 44) changes silently.
        id = (int)requireLong(data, "id");
        categoryId = (byte) requireLong(data, "categoryId");
        time = requireLong(data, "time");
        timeouts = new TimeoutConfig(getJsonObject(data, "timeouts"));
        unlocker = getEnum(data, "unlocker", TriState.class);
        mustAuthenticate = getEnum(data, "mustAuthenticate", TriState.class);
        // minReads is read, and later written, before minWrites, whatever the declaration order.
        minReads = (byte)requireLong(data, "minReads");
        minWrites = (byte)requireLong(data, "minWrites");
        allowPartials = getEnum(data, "allowPartials", TriState.class);
        restoreStateTimeout = requireLong(data, "restoreStateTimeout");
        maxPartialUpdatesWriting = (byte)requireLong(data, "maxPartialUpdatesWriting");
        maxPartialUpdatesIdle = (byte)requireLong(data, "maxPartialUpdatesIdle");
        // A missing "registers" gives an empty list. A missing "bridge" has no default and aborts
        // construction below.
        registers = getModelList(data, "registers", RegisterWrite.class, new ArrayList());
        // getJSONObject throws when the key is absent, so "beacon" and "key" are required.
        beacon = new UnlockerInfo(data.getJSONObject("beacon"));
        bridge = getModelList(data, "bridge", PreloadSettings.class, null);
        if(bridge == null)
            throw new Exception("fail to pars bridge configuration");

        transactionConfiguration = new ExpectResponseConfig(getJsonObject(data, "transactionConfiguration"));
        key = new SignedKeyBlock(data.getJSONObject("key"));
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
        putInt(result, "id", id);
        putInt(result, "categoryId", categoryId);
        putLong(result, "time", time);
        putModel(result, "timeouts", timeouts);
        putEnum(result, "unlocker", unlocker);
        putEnum(result, "mustAuthenticate", mustAuthenticate);
        putInt(result, "minReads", minReads);
        putInt(result, "minWrites", minWrites);
        putEnum(result, "allowPartials", allowPartials);
        putCollection(result, "registers", registers);
        putModel(result, "beacon", beacon);
        putCollection(result, "bridge", bridge);
        putModel(result, "transactionConfiguration", transactionConfiguration);
        putModel(result, "key", key);
        putLong(result, "restoreStateTimeout", restoreStateTimeout);
        putInt(result, "maxPartialUpdatesWriting", maxPartialUpdatesWriting);
        putInt(result, "maxPartialUpdatesIdle", maxPartialUpdatesIdle);

        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
        count += ByteSerializer.writeLong(id, 4, output);
        count += ByteSerializer.writeLong(categoryId, 1, output);
        count += ByteSerializer.writeLong(time, 8, output);
        count += timeouts.writeTo(output);
        // Enum ordinals go out as one byte, so the order of the TriState constants is part of this
        // format.
        count += ByteSerializer.writeLong(unlocker.ordinal(), 1, output);
        count += ByteSerializer.writeLong(mustAuthenticate.ordinal(), 1, output);
        count += ByteSerializer.writeLong(minReads, 1, output);
        count += ByteSerializer.writeLong(minWrites, 1, output);
        count += ByteSerializer.writeLong(allowPartials.ordinal(), 1, output);
        // Although held as a long, this timeout takes only 4 bytes on the wire.
        count += ByteSerializer.writeLong(restoreStateTimeout, 4, output);
        count += ByteSerializer.writeLong(maxPartialUpdatesWriting, 1, output);
        count += ByteSerializer.writeLong(maxPartialUpdatesIdle, 1, output);
        // The lists and nested models follow in this order: registers, beacon, bridge,
        // transactionConfiguration and key.
        count += ByteSerializer.writeCollection(registers, output);
        count += beacon.writeTo(output);
        count += ByteSerializer.writeCollection(bridge, output);
        count += transactionConfiguration.writeTo(output);
        count += key.writeTo(output);
        return count;
    }
}
