/*
 * Decodes a device status report from a byte stream, reading in this order: the device's own
 * BeaconInfo, a list of bridge BeaconInfo entries, a 2-byte picResets, a 4-byte uptime and an
 * OperatingMode. It offers JSON output only and has no writeTo.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.OperatingMode;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class StatusReport extends JsonModel
{
    public final BeaconInfo beaconStatus;
    public final ArrayList<BeaconInfo> bridgesStatus;
    public final int picResets;
    public final long uptime;
    public final OperatingMode state;

    public StatusReport(final Iterator<Byte> iterator) throws Exception
    {
        super(null);

        // This entry takes 3 bytes, 1 for subId and 2 for resets, and the bridge list starts right
        // after them.
        beaconStatus = new BeaconInfo(iterator);
        bridgesStatus = readModelList(iterator, BeaconInfo.class);
        picResets = (int)ByteSerializer.readLong(iterator, 2);
        uptime = ByteSerializer.readLong(iterator, 4);
        state = readEnum(iterator, OperatingMode.class);
    }

    @Override
    protected JSONObject buildJson()
    {
        JSONObject json = new JSONObject();

        putModel(json, "beaconStatus", beaconStatus);
        putCollection(json, "bridgesStatus", bridgesStatus);
        putInt(json, "picResets", picResets);
        putLong(json, "uptime", uptime);
        putEnum(json, "state", state);

        return json;
    }
}
