/*
 * RegisterWrite describes one register update: a register, a mask and a value, each a single byte.
 * It is read from JSON and written back as JSON or as three bytes.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer.ByteSerializable;

import java.util.ArrayList;

import org.json.JSONObject;

import static com.lannetro.tools.helpers.ByteSerializer.writeLong;

public class RegisterWrite extends JsonModel implements ByteSerializable {
    public final byte register;
    public final byte mask;
    public final byte value;

    public RegisterWrite(final JSONObject json) throws Exception {
        super(json);
        // Each value keeps only its low 8 bits. For example, 255 becomes -1, and putInt then
        // writes -1, so JSON input and output can differ for values above 127.
        this.register = (byte) JsonModel.requireLong(json, "register");
        this.mask = (byte) JsonModel.requireLong(json, "mask");
        this.value = (byte) JsonModel.requireLong(json, "value");
    }

    @Override
    protected JSONObject buildJson() {
        final JSONObject json = new JSONObject();
        putInt(json, "register", this.register);
        putInt(json, "mask", this.mask);
        putInt(json, "value", this.value);
        return json;
    }

    @Override
    public String toString() {
        // This rebuilds from the fields, so it shows the signed byte values rather than the input
        // JSON.
        return buildJson().toString();
    }

    @Override
    public int writeTo(final ArrayList<Byte> writeTo) {
        int size = 0;
        // The order register, mask, value sets the 3-byte layout.
        size += writeLong(this.register, 1, writeTo);
        size += writeLong(this.mask, 1, writeTo);
        size += writeLong(this.value, 1, writeTo);
        return size;
    }
}
