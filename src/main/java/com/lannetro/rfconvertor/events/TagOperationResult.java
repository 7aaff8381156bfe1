/*
 * Records the outcome of one tag operation: the tag's lock info, how many reads and writes were
 * done against the required minimum of each, and a transaction status flag. All values are passed
 * in and written to JSON unchanged, and nothing here compares the actual counts with the minimums.
 */
package com.lannetro.rfconvertor.events;

import com.lannetro.rfconvertor.model.LockInfo;
import com.lannetro.rfconvertor.types.MessageType;

import org.json.JSONObject;

/**
 * TagOperationResult represents the result of the execution of a TAG operation.
 */
public class TagOperationResult extends IdentifiedMessage {

    public final LockInfo tagInfo;
    public final int actualReads;
    public final int minReads;
    public final int actualWrites;
    public final int minWrites;
    public final boolean transactionStatus;

    /**
     * Unlike the sibling events, traceId and id come last in the argument list; they are passed to
     * the parent in its usual order.
     */
    public TagOperationResult(
            MessageType type,
            String message,
            LockInfo tagInfo,
            int actualReads,
            int minReads,
            int actualWrites,
            int minWrites,
            boolean transactionStatus,
            String traceId,
            long id) {
        super(type, message, traceId, id);
        this.tagInfo = tagInfo;
        this.actualReads = actualReads;
        this.minReads = minReads;
        this.actualWrites = actualWrites;
        this.minWrites = minWrites;
        this.transactionStatus = transactionStatus;
    }

    @Override
    protected JSONObject buildJson() {
        JSONObject json = super.buildJson();

        putModel(json, "tagInfo", tagInfo);
        putInt(json, "actualReads", actualReads);
        putInt(json, "minReads", minReads);
        putInt(json, "actualWrites", actualWrites);
        putInt(json, "minWrites", minWrites);
        putBoolean(json, "transactionStatus", transactionStatus);

        return json;
    }

    /**
     * Gives the same output as the base toString, which also builds the JSON of the runtime class.
     */
    @Override
    public String toString() {
        JSONObject json = this.buildJson();
        return json.toString();
    }
}
