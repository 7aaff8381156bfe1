/*
 * Beacon holds one beacon's settings, read from a JSON object and written out either as JSON or as
 * bytes. The JSON constructor passes its input to JsonModel, so getJson returns that same object.
 * buildJson makes a fresh object from the fields, with the uuid as hex. writeTo appends the fields
 * in a fixed order and width.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer.ByteSerializable;

import java.util.ArrayList;

import org.json.JSONObject;

import static com.lannetro.tools.helpers.ByteSerializer.writeLong;
import static com.lannetro.tools.helpers.ByteSerializer.writeNumberList;
import static com.lannetro.tools.helpers.CryptoUtils.toHex;

public class Beacon extends JsonModel implements ByteSerializable {
    public final ArrayList<Byte> uuid;
    public final int major;
    public final int minor;
    public final byte tx;
    public final int interval;
    public final int broadcastTime;

    public Beacon(final JSONObject json) throws Exception {
        super(json);
        // The uuid must be a hex string. A missing key or bad hex throws, and no Beacon is made.
        this.uuid = requireBytes(json, "uuid");
        this.major = (int)requireLong(json, "major");
        this.minor = (int)requireLong(json, "minor");
        // Only the low 8 bits of tx are kept. For example, 200 becomes -56, and buildJson then
        // writes -56.
        this.tx = (byte)requireLong(json, "tx");
        this.interval = (int)requireLong(json, "interval");
        this.broadcastTime = (int)requireLong(json, "broadcastTime");
    }

    @Override
    public JSONObject buildJson() {
        final JSONObject json = new JSONObject();
        putObject(json, "uuid", toHex(this.uuid));
        putInt(json, "major", this.major);
        putInt(json, "minor", this.minor);
        putInt(json, "tx", this.tx);
        putInt(json, "interval", this.interval);
        putInt(json, "broadcastTime", this.broadcastTime);
        return json;
    }

    @Override
    public int writeTo(final ArrayList<Byte> writeTo) {
        int size = 0;
        // Field order and widths set the byte layout: uuid elements at width 1, then major, minor,
        // tx, interval and broadcastTime at widths 2, 2, 1, 2 and 2. A reader must consume them in
        // this same order.
        size += writeNumberList(this.uuid, 1, writeTo);
        size += writeLong(this.major, 2, writeTo);
        size += writeLong(this.minor, 2, writeTo);
        size += writeLong(this.tx, 1, writeTo);
        size += writeLong(this.interval, 2, writeTo);
        size += writeLong(this.broadcastTime, 2, writeTo);
        return size;
    }
}
