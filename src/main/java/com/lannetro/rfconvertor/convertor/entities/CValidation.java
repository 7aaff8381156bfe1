/*
 * Pairs a time value with a CLocation, both fixed at construction; toString nests the location's
 * own text, or "null" when it is absent.
 */
package com.lannetro.rfconvertor.convertor.entities;

public class CValidation {
    public final long time;
    public final CLocation location;

    public CValidation(long time, CLocation location) {
        this.time = time;
        this.location = location;
    }

    @Override
    public String toString() {
        return "time: " + time +
                ", location: " + location;
    }
}
