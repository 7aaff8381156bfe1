/*
 * Immutable record of one change on a tag made through a converter: a timestamp, byte-list amounts
 * keyed by name before and after, and both ids. Equality and hashing use only the timestamp. Two
 * logs with the same timestamp therefore count as equal even when they belong to different tags.
 */
package com.lannetro.rfconvertor.convertor.entities;

import java.util.ArrayList;
import java.util.HashMap;

public class RFCTransactionLog {
    public final long timestamp;
    public final HashMap<String, ArrayList<Byte>> amountsAfter;
    public final HashMap<String, ArrayList<Byte>> amountsBefore;
    public final long tagId;
    public final int converterId;

    public RFCTransactionLog(long timestamp, HashMap<String, ArrayList<Byte>> amountsAfter, HashMap<String, ArrayList<Byte>> amountsBefore, long tagId, int converterId) {
        this.timestamp = timestamp;
        this.amountsAfter = amountsAfter;
        this.amountsBefore = amountsBefore;
        this.tagId = tagId;
        this.converterId = converterId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RFCTransactionLog)) return false;
        RFCTransactionLog other = (RFCTransactionLog) obj;
        return other.timestamp == this.timestamp;
    }

    @Override
    public int hashCode() {
        // Low 32 bits of the timestamp, matching equals, which also looks only at the timestamp.
        return (int) this.timestamp;
    }

    @Override
    public String toString() {
        return "Timestamp: " + this.timestamp +
                ", AmountsBefore: " + this.amountsBefore.toString() +
                ", AmountsAfter: " + this.amountsAfter.toString() +
                ", Tag ID: " + this.tagId +
                ", Converter ID:" + this.converterId;
    }
}
