/*
 * Gives each converter error code the category that decides the extra payload in its error reply.
 * To find a payload class, take getCategory() and then that category's getEntityClass(). For
 * example, INVALID_PARAMETER leads to PATH, which leads to PathResponse, and NXP_FAILURE leads to
 * ACKNOWLEDGE, which leads to AcknowledgedResponse. Codes tied to ErrorCategory.UNKNOWN, such as
 * SUCCESS or INTERRUPT_TOO_FAST, resolve to a null payload class.
 */
package com.lannetro.rfconvertor.types;

/**
 * Sdk Errors category: define the additional objects available in
 * the error response which relate to the error that happen
 */
public enum ErrorCode {
    UNKNOWN(ErrorCategory.SIMPLE),
    /**
     * SUCCESS uses the UNKNOWN category, whose payload class is null, so a successful reply has no
     * error payload to build.
     */
    SUCCESS(ErrorCategory.UNKNOWN),
    FAIL(ErrorCategory.SIMPLE),
    INVALID_PARAMETER(ErrorCategory.PATH),                    // path
    DECRYPTION_FAILED(ErrorCategory.PATH),                    // path
    INVALID_SIGNATURE(ErrorCategory.SIMPLE),
    INVALID_RESPONSE(ErrorCategory.SIMPLE),
    INVALID_ARRAY_LENGTH(ErrorCategory.PATH),                 // path
    NOT_CONFIGURED(ErrorCategory.STATUS),
    PIC_TIMEOUT(ErrorCategory.SIMPLE),
    NXP_FAILURE(ErrorCategory.ACKNOWLEDGE),                   // acknowledge
    HW_ERROR(ErrorCategory.SIMPLE),
    INVALID_PIN(ErrorCategory.SIMPLE),
    /**
     * Removing any of these placeholders would shift ordinal() for every constant after it by one.
     */
    REMOVED13(ErrorCategory.UNKNOWN),                         // removed
    DATA_TO_SHORT(ErrorCategory.SIMPLE),
    REMOVED15(ErrorCategory.UNKNOWN),                         // removed
    INVALID_BLE_HEADER(ErrorCategory.SIMPLE),
    REMOVED17(ErrorCategory.SIMPLE),                          // removed
    MISSING_MANUFACTURE_BLOCK(ErrorCategory.SIMPLE),
    INVALID_PRELOAD_ID(ErrorCategory.SIMPLE),
    ANTI_COLLISION_FAILED(ErrorCategory.ACKNOWLEDGE),         // acknowledge
    AUTHENTICATION_TAG_FAILED(ErrorCategory.ACKNOWLEDGE),     // acknowledge
    AUTHENTICATION_READER_FAILED(ErrorCategory.ACKNOWLEDGE),  // acknowledge
    READER_NOT_VISIBLE(ErrorCategory.ACKNOWLEDGE),            // acknowledge
    COMMAND_NOT_SUPPORTED(ErrorCategory.SIMPLE),
    TAG_LOCKED(ErrorCategory.SIMPLE),
    TAG_SIGNATURE_INVALID(ErrorCategory.SIMPLE),
    INVALID_CONFIGURATION(ErrorCategory.STATUS),        // status
    ILLEGAL_COMMAND_MODE(ErrorCategory.STATUS),         // status
    NO_CONFIGURATION_TO_APPLY(ErrorCategory.STATUS),    // status
    INTERRUPT_TOO_FAST(ErrorCategory.UNKNOWN),
    RFID_ACTIVATION_NOT_RECEIVED(ErrorCategory.ACKNOWLEDGE),
    RFID_ERROR(ErrorCategory.ACKNOWLEDGE),
    PIC_NOT_AVAILABLE(ErrorCategory.SIMPLE),
    PIC_NO_RESPONSE(ErrorCategory.SIMPLE),
    COMMAND_DATA_TOO_LONG(ErrorCategory.SIMPLE),
    RESPONSE_DATA_TOO_LONG(ErrorCategory.SIMPLE),
    TRANSACTION_DATA_LINE_BUSY(ErrorCategory.SIMPLE),
    TRANSACTION_DATA_RESPONSE_TIMEOUT(ErrorCategory.SIMPLE),
    PRELOADED_MAP_SIGNATURE_MISMATCH(ErrorCategory.SIMPLE);


    /**
     * The category is fixed per constant when the enum is initialized and never changes
     * afterwards.
     */
    private final ErrorCategory category;
    ErrorCode(ErrorCategory category)
    {
        this.category = category;
    }


    /**
     * Return the category of this error code
     *
     * @return the category of this error code
     */
    public ErrorCategory getCategory() {
        return category;
    }
}
