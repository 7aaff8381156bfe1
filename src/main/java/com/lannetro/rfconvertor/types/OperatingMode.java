package com.lannetro.rfconvertor.types;

/**
 * UNKNOWN is ordinal 0; the real modes run from FACTORY at 1 to ACTIVE at 4.
 */
public enum OperatingMode {
    UNKNOWN,

    /**
     * Converter is new
     */
    FACTORY,

    /**
     * Converter is in an unusual state
     * i.e New configuration requires restart
     */
    MAINTENANCE,

    /**
     * Converter is in config mode but not configured yet
     */
    CONFIGURATION,

    /**
     * Converter is configured and ready to work
     */
    ACTIVE
}
