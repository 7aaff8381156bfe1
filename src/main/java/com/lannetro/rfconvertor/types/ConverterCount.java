/*
 * Four plain constants with no fields; UNKNOWN holds ordinal zero.
 */
package com.lannetro.rfconvertor.types;

public enum ConverterCount {
    UNKNOWN,
    NO_CONVERTERS,
    MULTIPLE_CONVERTERS,
    MIN_APPEARANCE
}
