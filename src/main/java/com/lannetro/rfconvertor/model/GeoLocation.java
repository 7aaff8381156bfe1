/*
 * GeoLocation holds a latitude, longitude and accuracy. It is built from explicit values, from
 * JSON or from a byte iterator. It writes itself back as JSON or as three doubles in a fixed
 * order. Only the JSON constructor keeps its input for getJson; the other two rebuild it on
 * demand.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer.ByteSerializable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import static com.lannetro.tools.helpers.ByteSerializer.readDouble;
import static com.lannetro.tools.helpers.ByteSerializer.writeDouble;

public class GeoLocation extends JsonModel implements ByteSerializable {
    public final Double latitude;
    public final Double longitude;
    public final Double accuracy;
    /**
     * Any of these may be null. buildJson then leaves that key out, because putObject skips null
     * values.
     */
    public GeoLocation(final Double latitude, final Double longitude, final Double accuracy) {
        super(null);
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public GeoLocation(final JSONObject json) {
        super(json);
        // Missing or non-numeric keys give -1 for latitude and longitude and 0 for accuracy, so
        // these fields are never null on this path.
        this.latitude = JsonModel.getDouble(json, "latitude", -1);
        this.longitude = JsonModel.getDouble(json, "longitude", -1);
        this.accuracy = JsonModel.getDouble(json, "accuracy", 0);
    }

    public GeoLocation(final Iterator<Byte> data) throws Exception {
        super(null);
        // The order latitude, longitude, accuracy must match writeTo.
        this.latitude = readDouble(data);
        this.longitude = readDouble(data);
        this.accuracy = readDouble(data);
    }

    @Override
    protected JSONObject buildJson() {
        final JSONObject json = new JSONObject();
        putObject(json, "latitude", this.latitude);
        putObject(json, "longitude", this.longitude);
        putObject(json, "accuracy", this.accuracy);
        return json;
    }

    @Override
    public int writeTo(final ArrayList<Byte> writeTo) {
        int size = 0;
        size += writeDouble(this.latitude, writeTo);
        size += writeDouble(this.longitude, writeTo);
        size += writeDouble(this.accuracy, writeTo);
        return size;
    }
}
