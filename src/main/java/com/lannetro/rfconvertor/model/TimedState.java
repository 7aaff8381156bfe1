/*
 * TimedState pairs a TriState with an interval. It is built from JSON with defaults, or from
 * bytes, and written back as two fields through writeTo. Only the JSON constructor keeps its input
 * for getJson, since buildJson produces nothing.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer.ByteSerializable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import static com.lannetro.tools.helpers.ByteSerializer.readLong;
import static com.lannetro.tools.helpers.ByteSerializer.writeLong;

public class TimedState extends JsonModel implements ByteSerializable {
    public final TriState state;
    public final int interval;
    public TimedState(final JSONObject json) throws Exception {
        super(json);
        // A missing or invalid ordinal gives TRUE.
        this.state = JsonModel.getEnumOrDefault(json, "state", TriState.class, TriState.TRUE);
        // A missing interval gives 60. The long is then narrowed to int.
        this.interval = (int)JsonModel.getLong(json, "interval", 60);
    }

    public TimedState(final Iterator<Byte> data) throws Exception {
        super(null);
        // The 1-byte state ordinal is read before the 2-byte interval, matching writeTo.
        this.state = JsonModel.readEnum(data, TriState.class);
        this.interval = (int)readLong(data, 2);
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

    @Override
    public int writeTo(final ArrayList<Byte> writeTo) {
        int size = 0;
        size += writeLong(this.state.ordinal(), 1, writeTo);
        size += writeLong(this.interval, 2, writeTo);
        return size;
    }

    /**
     * This returns null, so getJson on an instance built from bytes yields null. One built from
     * JSON returns its input object.
     */
    @Override
    public JSONObject buildJson() {
        return null;
    }
}
