package com.lannetro.rfconvertor.types;

/**
 * Types of message to communicate with the server
 */
public enum MessageType {
    /**
     * The type of message that does not have the required type id in the message
     */
    UNKNOWN,

    /**
     * The type id for message that mostly used to deliver a string to the validation server
     */
    MESSAGE,

    /**
     * The type id for sending information about a mobile device installed with this sdk
     * and is communicating with the validation server
     */
    MOBILE_DETAILS,

    /**
     * The type id for a command message to be sent to the validation server
     */
    COMMAND,

    /**
     * The type id for a debug command message to be sent to the validation server
     */
    DEBUG_COMMAND,

    /**
     * The type id for a debug transaction message to be sent to the validation server
     */
    DEBUG_TRANSACTION_COMMAND,

    /**
     * Exception type messages
     */
    EXCEPTION,

    /**
     * The type id for a message containing the transaction information to be reported to the validation server
     */
    TRANSACTION,

    /**
     * The type id for reporting a bug to the validation server
     */
    BUG_REPORT,

    /**
     * Notifying the data server that a new tag has been touched and needs to sync immediately
     */
    TOUCH,

    /**
     * The type id for sending the converter current status to the validation server
     */
    CONVERTER_STATUS,

    /**
     * For sending a mobile event to the validation server
     */
    MOBILE_EVENT,

    /**
     * For sending a converter configuration command to the validation server
     */
    CONFIGURATION_COMMAND,

    /**
     * Notifying the data server that a new tag has been untouched
     */
    UNTOUCH,

    /**
     * The type id for a validate trip request
     */
    VALIDATE
}
