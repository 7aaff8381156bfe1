package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.ExpectResponseConfig;
import com.lannetro.rfconvertor.model.ModeSettings;
import com.lannetro.rfconvertor.model.PreloadSettings;
import com.lannetro.rfconvertor.model.RegisterWrite;
import com.lannetro.rfconvertor.model.SessionTimeoutConfig;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.model.TimedState;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lays out its bytes like ReaderConfig without the unlocker byte. It uses SessionTimeoutConfig and
 * ModeSettings in place of the older types and adds supportDebug, supportReport and magnet at the
 * end.
 */
public class ReaderConfigV2 extends SignedResponse
{
    // a 32 bit value identifying the configuration.
    public final int id;

    // the category of the reader.
    public final byte categoryId;

    // the configuration time.
    public final long time;

    // holds the session timeout configuration of the reader.
    public final SessionTimeoutConfig timeouts;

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
    public final ModeSettings beacon;

    // a collection holding the bridge configuration of the reader.
    public final ArrayList<PreloadSettings> bridge;

    // the transaction configuration of the reader.
    public final ExpectResponseConfig transactionConfiguration;

    // the signed key of the reader.
    public final SignedKeyBlock key;

    // a value indicating if the reader supports debugging.
    public final TriState supportDebug;

    // the magnet settings of the reader.
    public final TimedState magnet;

    // a value indicating if the reader supports reports.
    public final TriState supportReport;

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public ReaderConfigV2(JSONObject data) throws Exception
    {
        super(data);
        // The casts keep only the low bits, so an out-of-range id or categoryId changes silently.
        // For example, 300 becomes 44.
        id = (int)requireLong(data, "id");
        categoryId = (byte) requireLong(data, "categoryId");
        time = requireLong(data, "time");
        timeouts = new SessionTimeoutConfig(getJsonObject(data, "timeouts"));
        mustAuthenticate = getEnum(data, "mustAuthenticate", TriState.class);
        // minReads comes before minWrites both here and in writeTo.
        minReads = (byte)requireLong(data, "minReads");
        minWrites = (byte)requireLong(data, "minWrites");
        allowPartials = getEnum(data, "allowPartials", TriState.class);
        restoreStateTimeout = requireLong(data, "restoreStateTimeout");
        maxPartialUpdatesWriting = (byte)requireLong(data, "maxPartialUpdatesWriting");
        maxPartialUpdatesIdle = (byte)requireLong(data, "maxPartialUpdatesIdle");
        // Registers default to empty. Bridge must be present, or the check below throws.
        registers = getModelList(data, "registers", RegisterWrite.class, new ArrayList());
        // getJSONObject throws when "beacon" or "key" is absent, so both are required.
        beacon = new ModeSettings(data.getJSONObject("beacon"));
        bridge = getModelList(data, "bridge", PreloadSettings.class, null);
        if(bridge == null)
            throw new Exception("fail to pars bridge configuration");

        transactionConfiguration = new ExpectResponseConfig(getJsonObject(data, "transactionConfiguration"));
        key = new SignedKeyBlock(data.getJSONObject("key"));
        supportDebug = getEnum(data, "supportDebug", TriState.class);
        // "magnet" is optional. optJSONObject gives null when it is absent, and that null is
        // passed to TimedState.
        magnet = new TimedState(data.optJSONObject("magnet"));
        // An absent "supportReport" means TRUE, while supportDebug has no default here.
        supportReport = getEnumOrDefault(data, "supportReport", TriState.class, TriState.TRUE);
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
        putEnum(result, "supportDebug", supportDebug);
        putModel(result, "magnet", magnet);
        putEnum(result, "supportReport", supportReport);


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
        count += ByteSerializer.writeLong(mustAuthenticate.ordinal(), 1, output);
        count += ByteSerializer.writeLong(minReads, 1, output);
        count += ByteSerializer.writeLong(minWrites, 1, output);
        count += ByteSerializer.writeLong(allowPartials.ordinal(), 1, output);
        // Although held as a long, restoreStateTimeout takes only 4 bytes.
        count += ByteSerializer.writeLong(restoreStateTimeout, 4, output);
        count += ByteSerializer.writeLong(maxPartialUpdatesWriting, 1, output);
        count += ByteSerializer.writeLong(maxPartialUpdatesIdle, 1, output);
        count += ByteSerializer.writeCollection(registers, output);
        count += beacon.writeTo(output);
        count += ByteSerializer.writeCollection(bridge, output);
        count += transactionConfiguration.writeTo(output);
        count += key.writeTo(output);
        // The trailing order is supportDebug, supportReport, then magnet, which differs from the
        // declaration and JSON order. Receivers parse this order.
        count += ByteSerializer.writeLong(supportDebug.ordinal(), 1, output);
        count += ByteSerializer.writeLong(supportReport.ordinal(), 1, output);
        count += magnet.writeTo(output);
        return count;
    }
}
