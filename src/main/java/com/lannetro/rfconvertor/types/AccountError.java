package com.lannetro.rfconvertor.types;

/**
 * UNKNOWN is declared first, so it has ordinal 0; StatusResponse reads its code field into this
 * enum.
 */
public enum AccountError {
    UNKNOWN,
    /**
     * General error with server or client or any reason
     */
    GENERAL_ERROR,
    /**
     * The username used to register already exists
     */
    USERNAME_ALREADY_EXIST,
    /**
     * The mobile used to register already exists
     */
    MOBILE_ALREADY_EXIST,
    /**
     * The email used to register already exists
     */
    EMAIL_ALREADY_EXIST,
    /**
     * Issuer server reached an error and job cannot be done
     */
    ISSUER_SERVER_ERROR,
    /**
     * Client version is not marked as good version
     */
    VERSION_NOT_SUPPORTED
}
