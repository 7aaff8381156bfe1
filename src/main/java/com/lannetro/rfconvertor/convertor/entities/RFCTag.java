/*
 * Immutable record of a tag: numeric id, uid, type, name, byte-list fields keyed by name, string
 * metadata, validity window, lock flag and Status. Identity rests on id alone. equals and hashCode
 * both ignore every other field, so two instances with the same id but different contents count as
 * one in hash sets and maps.
 */
package com.lannetro.rfconvertor.convertor.entities;

import java.util.ArrayList;
import java.util.HashMap;

public class RFCTag {

    public final long id;
    public final String uid;
    public final RFCTagType type;
    public final String name;
    public final HashMap<String, ArrayList<Byte>> fields;
    public final HashMap<String, String> meta;
    public final long validFrom;
    public final long validTo;
    public final boolean locked;
    public final Status status;

    /**
     * Leaves validFrom and validTo at 0; use the other constructor when a validity window is
     * known.
     */
    public RFCTag(long id, String uid, RFCTagType type, String name, HashMap<String, ArrayList<Byte>> fields, HashMap<String, String> meta, boolean locked, Status status) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        this.name = name;
        // Both maps are stored by reference as passed, so later changes the caller makes to them
        // show through this object.
        this.fields = fields;
        this.meta = meta;
        this.validFrom = 0;
        this.validTo = 0;
        this.locked = locked;
        this.status = status;
    }

    public RFCTag(long id, String uid, RFCTagType type, String name, HashMap<String, ArrayList<Byte>> fields, HashMap<String, String> meta, long validFrom, long validTo, boolean locked, Status status) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        this.name = name;
        this.fields = fields;
        this.meta = meta;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.locked = locked;
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RFCTag)) return false;
        RFCTag other = (RFCTag) obj;
        return other.id == this.id;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of id, so ids that differ only in higher bits share a hash;
        // for example, 1 and 4294967297 both give 1.
        return (int) this.id;
    }

    @Override
    public String toString() {
        return "Id: " + this.id +
                ", Uid: " + this.uid +
                ", Type: " + this.type.toString() +
                ", Name: " + this.name +
                ", Fields: " + this.fields.toString() +
                ", Meta: " + (this.meta == null ? "null" : this.meta.toString()) +
                ", Status: " + this.status;
    }

    public enum Status {
        UNKNOWN,
        UNREGISTERED,
        REGISTERED,
        PENDING,
        REFUNDED,
        DELETED
    }
}
