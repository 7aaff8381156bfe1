/*
 * Immutable holder of a latitude, longitude and accuracy reading, each a boxed Double that may be
 * null.
 */
package com.lannetro.rfconvertor.convertor.entities;

public class CLocation {
    public final Double latitude;
    public final Double longitude;
    public final Double accuarcy;

    public CLocation(Double latitude, Double longitude, Double accuarcy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuarcy = accuarcy;
    }

    @Override
    public String toString() {
        // A null component prints as "null" through string concatenation.
        return "latitude: " + latitude +
                ", longitude: " + longitude +
                ", accuarcy: " + accuarcy;
    }
}
