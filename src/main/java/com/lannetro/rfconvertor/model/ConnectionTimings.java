/*
 * Records the measured durations of one connection's steps (connect, discover, write, ack, wait,
 * read, total), together with size, interval, batch and hardware version and branch strings, and
 * renders them as JSON. It is built only from values and has no parsing path, so data flows one
 * way, into JSON output.
 */
package com.lannetro.rfconvertor.model;

import org.json.JSONObject;

public class ConnectionTimings extends JsonModel {

    public final long connectTime;
    public final long discoverTime;
    public final long writeTime;
    public final long ackTime;
    public final long waitTime;
    public final long readTime;
    public final long totalTime;
    public final long size;
    public final long interval;
    public final long batch;
    public final String hwVersion;
    public final String hwBranch;

    /**
     * Stores the arguments as given, with no checks; totalTime is passed in rather than computed
     * from the step times.
     */
    public ConnectionTimings(long connectTime,
                             long discoverTime,
                             long writeTime,
                             long ackTime,
                             long waitTime,
                             long readTime,
                             long totalTime,
                             long size,
                             long interval,
                             long batch,
                             String hwVersion,
                             String hwBranch)
    {
        super(null);
        this.connectTime = connectTime;
        this.discoverTime = discoverTime;
        this.writeTime = writeTime;
        this.ackTime = ackTime;
        this.waitTime = waitTime;
        this.readTime = readTime;
        this.totalTime = totalTime;
        this.size = size;
        this.interval = interval;
        this.batch = batch;
        this.hwVersion = hwVersion;
        this.hwBranch = hwBranch;
    }

    @Override
    public String toString() {
        return buildJson().toString();
    }

    /**
     * Writes keys shorter than the field names (connectTime becomes connect) and HW_version and
     * HW_branch for the strings, so consumers must use these keys, not the field names.
     */
    @Override
    public JSONObject buildJson() {
        JSONObject json = new JSONObject();

        putLong(json, "connect", connectTime);
        putLong(json, "discover", discoverTime);
        putLong(json, "write", writeTime);
        putLong(json, "ack", ackTime);
        putLong(json, "wait", waitTime);
        putLong(json, "read", readTime);
        putLong(json, "total", totalTime);
        putLong(json, "size", size);
        putLong(json, "interval", interval);
        putLong(json, "batch", batch);
        putObject(json, "HW_version", hwVersion);
        putObject(json, "HW_branch", hwBranch);

        return json;
    }
}
