package com.lannetro.rfconvertor.message.request;

import com.lannetro.rfconvertor.model.GeoLocation;
import com.lannetro.rfconvertor.model.ServerTimeInfo;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The byte layout after the CdpkRequest fields is userId in 8 bytes, a one-byte presence flag, the
 * location only when present, and then details.
 */
public class UserTransaction extends CdpkRequest implements ByteSerializer.ByteSerializable
{
    // additional details of the transaction.
	public final ServerTimeInfo details;

	// identifies the user.
	public final long userId;

	// the reported location, written with a flag telling whether it is present.
	public final GeoLocation location;

    public UserTransaction(CommandType commandType, TriState disconnect, ArrayList<Byte> response,
                           ArrayList<Byte> signature, SignedKeyBlock deviceId, SignedKeyBlock cdpk,
                           ServerTimeInfo details, long userId, GeoLocation location)
    {
        super(commandType, disconnect, response, signature, deviceId, cdpk);
		this.details = details;
		this.userId = userId;
		this.location = location;
    }

    /**
     * Builds the instance fields from the given json object.
     *
     * @param data a descriptor object holding the instance fields.
     */
    public UserTransaction(JSONObject data) throws Exception
    {
        super(data);
		// Both nested models are built from optJsonObject results, so absent keys do not abort
		// construction.
		details = new ServerTimeInfo(optJsonObject(data, "details"));
		userId = getLong(data, "userId", 0);
		// Without a location key there is no location, as with a null given to the code constructor.
		location = optJsonObject(data, "location") != null ? new GeoLocation(optJsonObject(data, "location")) : null;
    }

    @Override
    public JSONObject buildJson()
    {
        // create json object with current instance fields as descriptors.
        JSONObject result = super.buildJson();
		putLong(result, "userId", userId);
		putModel(result, "location", location);
		putModel(result, "details", details);
        return result;
    }

    @Override
    public int writeTo(ArrayList<Byte> output)
    {
        // write the current instance properties and return the number of bytes written
        int count = super.writeTo(output);
		count += ByteSerializer.writeLong(userId, 8, output);
		// The flag is the TriState TRUE or FALSE ordinal, and receivers expect location bytes only
		// after TRUE.
		if(location != null)
		{
			count += ByteSerializer.writeLong(TriState.TRUE.ordinal(), 1, output);
            count += location.writeTo(output);
		}
		else count += ByteSerializer.writeLong(TriState.FALSE.ordinal(), 1, output);

		// details has no presence flag and is always written, after the location.
		count += details.writeTo(output);
		return count;
    }
}
