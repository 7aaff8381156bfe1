package com.lannetro.rfconvertor.types;

/**
 * Ordinals follow declaration order: UNKNOWN 0, SUCCESS 1, FAIL 2, up to MISSING_UPDATE 22. New
 * codes belong at the end if these values are stored or exchanged as numbers.
 */
public enum  ResultCode {
    /**
     * UNKNOWN comes first, so a zero ordinal never reads as SUCCESS.
     */
    UNKNOWN,

    /**
     * Success
     */
    SUCCESS,

    /**
     * The general failure of an operation
     */
    FAIL,

    /**
     * Bluetooth adapter is not available yet, it is receiving data or in other reasons it is busy and cannot do any task
     */
    BUSY,

    /**
     * Error while trying to start scanning for nearby devices
     */
    UNABLE_TO_SCAN,

    /**
     * Unable to scan, bluetooth adapter may be not ready, turned off or do not exist on the device
     */
    ADAPTER_FAILED,

    /**
     * Unable to connect to target device because address is wrong or the device is not around
     */
    DEVICE_NOT_FOUND,

    /**
     * Time limit for an operation to succeed was reached
     */
    TIMEOUT,

    /**
     * Unable to connect to the target device
     */
    UNABLE_TO_CONNECT,

    /**
     * Bluetooth device disconnected
     */
    DISCONNECTED,

    /**
     * Error while trying to discover available services on a connected device
     */
    UNABLE_TO_DISCOVER_SERVICES,

    /**
     * The required service does not exist on the connected device
     */
    SERVICE_NOT_FOUND,

    /**
     * Unable to set characteristic on service
     */
    UNABLE_TO_DISCOVER_CHARACTERISTIC,

    /**
     * Unable to find required characteristic on a connected device
     */
    CHARACTERISTIC_NOT_FOUND,

    /**
     * Unable to enable notifications on the required characteristic
     */
    UNABLE_TO_SET_CHARACTERISTIC_NOTIFICATION,

    /**
     * Error on writing data to a characteristic
     */
    UNABLE_TO_WRITE,

    /**
     * Error on starting reading data from a connected device
     */
    UNABLE_TO_READ,

    /**
     * Error on parsing data received from connected device
     */
    UNABLE_TO_PARSE_CHARACTERISTIC,

    /**
     * Packets received from the connected device have some problem. i.e. wrong signature, wrong sequence, etc
     */
    BAD_PACKET,

    /**
     * Maximum number of repetition to connect to the device reached
     */
    MAX_ATTEMPTS_REACHED,

    /**
     * Invalid message or message content from converter
     */
    INVALID_MESSAGE,

    /**
     * Not received some packets from the converter
     */
    MISSING_PACKETS,

    /**
     * Update message is not received even after trying to read update fail
     */
    MISSING_UPDATE
}
