package com.lannetro.rfconvertor.types;

/**
 * Types of event we want to inform the server about
 */
public enum EventType {
    /**
     * Event that is not in below type
     */
    GENERAL,
    /**
     * Event that is when the token of the client is expired
     */
    TOKEN_EXPIRED,
    /**
     * Event that is when the client changed date or time of the device
     */
    CLOCK_CHANGED,

    /**
     * Event that is when the client detected that the devise is rooted
     */
    ROOTED,

    /**
     * This constant has ordinal 4. The two unused constants after it hold ordinals 5 and 6, so
     * STARTED stays at 7 and every later event keeps its position.
     */
    DATABASE_MONITORING_ERROR,
    NOT_USED5,
    NOT_USED6,

    /**
     * Mobile sdk started work
     */
    STARTED,
    /**
     * Mobile sdk has been closed
     */
    STOPPED,
    /**
     * Some other tag has been selected to interact with
     */
    TAG_SELECTED,
    /**
     * Bluetooth device adapter disabled
     */
    BT_DISABLED,
    /**
     * Bluetooth device adapter enabled
     */
    BT_ENABLED,
    /**
     * Wi-Fi disabled
     */
    WIFI_DISABLED,
    /**
     * Wi-Fi enabled
     */
    WIFI_ENABLED,
    /**
     * Sdk closed during transaction
     */
    SDK_CLOSED_DURING_TRANSACTION,
    /**
     * Bluetooth disabled during transaction
     */
    BT_DISABLED_DURING_TRANSACTION,

    /**
     * Event that network is not available on the client device
     */
    NO_NETWORK,

    /**
     * Exception happened
     */
    EXCEPTION,

    /**
     * Security validation event occurred
     */
    SECURITY_VALIDATION
}
