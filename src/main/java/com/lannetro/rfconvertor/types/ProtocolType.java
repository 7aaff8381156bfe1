/*
 * Two plain constants, UNKNOWN at ordinal zero and UART at one.
 */
package com.lannetro.rfconvertor.types;

public enum ProtocolType {
    UNKNOWN,
    UART
}
