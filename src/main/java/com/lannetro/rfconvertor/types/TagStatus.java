/*
 * Six plain constants with no fields; UNKNOWN is ordinal zero and DELETED is five.
 */
package com.lannetro.rfconvertor.types;

public enum TagStatus {
    UNKNOWN,
    UNREGISTERED,
    REGISTERED,
    PENDING,
    REFUNDED,
    DELETED
}
