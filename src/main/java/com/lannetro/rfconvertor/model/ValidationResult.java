/*
 * Decodes a validation result from a byte stream: validator time, user time and user id as 8-byte
 * values, then a TriState location flag and, when it is set, a GeoLocation. buildJson renders the
 * same fields.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;

import java.util.Iterator;

import org.json.JSONObject;

public class ValidationResult extends JsonModel {

    public final long validatorTime;

    public final long userTime;

    public final long userId;

    public final TriState hasLocation;

    public final GeoLocation location;

    public ValidationResult(Iterator<Byte> in) throws Exception {
        super(null);
        validatorTime = ByteSerializer.readLong(in, 8);
        userTime = ByteSerializer.readLong(in, 8);
        userId = ByteSerializer.readLong(in, 8);
        hasLocation = readEnum(in, TriState.class);

        // the location block is only present in the stream when flagged
        if (hasLocation == TriState.TRUE) {
            location = new GeoLocation(in);
        } else {
            // Any flag other than TRUE leaves location null.
            location = null;
        }
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putLong(json, "validatorTime", validatorTime);
        putLong(json, "userTime", userTime);
        putLong(json, "userId", userId);
        putEnum(json, "hasLocation", hasLocation);

        // Checks the same flag as the constructor, so location is dereferenced only when it was
        // read; otherwise no location key is written.
        if (hasLocation == TriState.TRUE) {
            putObject(json, "location", location.buildJson());
        }

        return json;
    }
}
