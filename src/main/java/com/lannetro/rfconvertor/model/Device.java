/*
 * Device models a registered device with an id, a type record, a name, a credential record, string
 * metadata, a status and a set of category numbers. It can be built from JSON or from a byte
 * iterator. It writes itself back as JSON through buildJson or as bytes through writeTo. The byte
 * constructor reads fields in the exact order writeTo appends them. Both constructors pass null to
 * JsonModel, so getJson always builds its JSON from the fields.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.types.TagStatus;
import com.lannetro.tools.helpers.ByteSerializer.ByteSerializable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.lannetro.tools.helpers.ByteSerializer.readLong;
import static com.lannetro.tools.helpers.ByteSerializer.writeLong;
import static com.lannetro.tools.helpers.log.Diagnostics.logException;

public final class Device extends JsonModel implements ByteSerializable {
    public final long id;
    public final LockRecord type;
    public final String name;
    public final CredentialRecord data;
    public final HashMap<String, String> meta;
    public TagStatus status;
    public final HashSet<Integer> categories;
    public Device(final JSONObject json) throws Exception {
        super(null);
        /* assembly sub models */
        this.id = JsonModel.requireLong(json, "id");
        this.type = new LockRecord(JsonModel.optJsonObject(json, "type"));
        this.name = JsonModel.requireString(json, "name");
        this.data = new CredentialRecord(JsonModel.optJsonObject(json, "data"));
        this.categories = new HashSet<>();
        // Categories are optional. A missing array leaves the set empty, and duplicate numbers
        // collapse into one entry.
        final JSONArray array = json.optJSONArray("categories");
        if (array != null) {
            final int len = array.length();
            for(int i = 0; i < len; i++) {
                this.categories.add(array.getInt(i));
            }
        }
        // The meta entries are read from an array of {key, value} objects, the same shape putMap
        // writes. Any failure yields an empty map.
        this.meta = JsonModel.getStringMap(json, "meta", new HashMap<>());
        // A missing, unparsable or out-of-range ordinal falls back to UNREGISTERED rather than
        // throwing.
        this.status = JsonModel.getEnumOrDefault(json, "status", TagStatus.class, TagStatus.UNREGISTERED);
    }

    /**
     * Reading order mirrors writeTo: 8-byte id, type, name, data, string map, 1-byte status
     * ordinal, 2-byte category count, then one byte per category. Each sub-reader consumes its own
     * bytes from the shared iterator, so any change here must be matched there.
     */
    public Device(final Iterator<Byte> data) throws Exception {
        super(null);
        this.id = readLong(data, 8);
        this.type = new LockRecord(data);
        this.name = readString(data);
        this.data = new CredentialRecord(data);
        this.meta = readStringMap(data);
        this.status = readEnum(data, TagStatus.class);
        final int len = (int)readLong(data, 2);
        this.categories = new HashSet<>();
        for(int i = 0; i < len; i++) {
            this.categories.add((int)readLong(data, 1));
        }
    }

    @Override
    public String toString() {
        // This rebuilds the JSON from the current fields on every call, so a changed status shows
        // up here.
        return buildJson().toString();
    }

    @Override
    public JSONObject buildJson() {
        final JSONObject json = new JSONObject();
        // The id is stored as its decimal string. requireLong parses it back from the string form.
        putObject(json, "id", String.valueOf(this.id));
        putModel(json, "type", this.type);
        putObject(json, "name", this.name);
        putModel(json, "data", this.data);
        final JSONArray array = new JSONArray();
        // HashSet iteration order is unspecified, so the array order can differ between runs.
        for(final int i : this.categories) {
            array.put(i);
        }
        putObject(json, "categories", array);
        putEnum(json, "status", this.status);
        putMap(json, "meta", this.meta);
        return json;
    }

    @Override
    public int writeTo(final ArrayList<Byte> writeTo) {
        int size = 0;
        size += writeLong(this.id, 8, writeTo);
        size += this.type.writeTo(writeTo);
        byte[] nameBytes;
        try {
            // Same layout as writeString: a 2-byte length, then the UTF-8 bytes.
            nameBytes = this.name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logException(e);
            nameBytes = new byte[0];
        }
        size += writeLong(nameBytes.length, 2, writeTo);
        for(final byte b : nameBytes) {
            size += writeLong(b, 1, writeTo);
        }
        size += this.data.writeTo(writeTo);
        size += writeStringMap(writeTo, this.meta);
        // The status is stored by ordinal. Reordering the TagStatus constants changes what the
        // stored bytes mean.
        size += writeLong(this.status.ordinal(), 1, writeTo);
        size += writeLong(this.categories.size(), 2, writeTo);
        for(final int i : this.categories) {
            // Each category takes one byte, the width the byte constructor reads back.
            size += writeLong(i, 1, writeTo);
        }
        return size;
    }
}
