/*
 * Carries a server time and a history record count, which can be turned into JSON or written as
 * bytes. The value constructor stamps TimeKeeper.currentTime() at construction, while the JSON
 * constructor takes the time from its input, using 0 for either missing key.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.TimeKeeper;

import java.util.ArrayList;

import org.json.JSONObject;

public class ServerTimeInfo extends JsonModel implements ByteSerializer.ByteSerializable {

    public final long realServerTime;

    public final int numberOfHistoryRecords;

    /**
     * Each instance freezes the time at the moment it is created.
     */
    public ServerTimeInfo(int numberOfHistoryRecords) {
        super(null);
        this.realServerTime = TimeKeeper.currentTime();
        this.numberOfHistoryRecords = numberOfHistoryRecords;
    }

    public ServerTimeInfo(JSONObject json) throws Exception {
        super(json);
        this.realServerTime = getLong(json, "realServerTime", 0);
        this.numberOfHistoryRecords = (int)getLong(json, "numberOfHistoryRecords", 0);
    }

    // region JsonModel
    @Override
    public JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putLong(json, "realServerTime", realServerTime);
        putInt(json, "numberOfHistoryRecords", numberOfHistoryRecords);

        return json;
    }
    // endregion

    // region ByteSerializable
    @Override
    public int writeTo(ArrayList<Byte> out) {
        int size = 0;
        // Fixed layout: 8 bytes of time followed by 2 bytes of count.
        size += ByteSerializer.writeLong(realServerTime, 8, out);
        size += ByteSerializer.writeLong(numberOfHistoryRecords, 2, out);
        return size;
    }
    // endregion
}
