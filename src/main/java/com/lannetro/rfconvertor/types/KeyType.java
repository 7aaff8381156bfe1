package com.lannetro.rfconvertor.types;

/**
 * The constants carry no data. Ordinals follow declaration order, from UNKNOWN 0 to
 * CLIENT_DERIVED_PASSWORD 4, so new types go at the end to keep them.
 */
public enum KeyType {
    /**
     * Un Used Key Type
     */
    UNKNOWN,
    /**
     * Key is CMK, the converter master key
     */
    CONVERTER_MASTER,

    /**
     * Key is derived from hash of the Bitmap of configuration.
     * Mainly used to encode or decode configuration packets, sent and received from the converter.
     * This key is delete after using once and the next operations will be done using the
     * next type of key.
     */
    BITMAP_DERIVED,

    /**
     * The types of keys that depends on the client id of the client instance
     * And it is used for any encrypting or decrypting tasks
     */
    CLIENT_KEY,

    /**
     * The type of password that is received from issuer, it depends on
     * client id but it is also not a key but it is used for integrate the
     * client password and generate instance key to work with.
     */
    CLIENT_DERIVED_PASSWORD
}
