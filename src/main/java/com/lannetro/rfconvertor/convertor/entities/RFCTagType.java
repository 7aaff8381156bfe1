/*
 * Holds a tag type's id and name, both fixed at construction; toString prints them as "id: 5,
 * name: door".
 */
package com.lannetro.rfconvertor.convertor.entities;

public class RFCTagType {
    public final long id;
    public final String name;

    public RFCTagType(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "id: " + id +
                ", name: " + name;
    }
}
