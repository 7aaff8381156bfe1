package com.lannetro.rfconvertor.types;

/**
 * Platform types, describing the Os of the device that the sdk is running on
 */
public enum Platform {
    /**
     * name() and valueOf are case-sensitive, so the Apple constant is spelled exactly iOS.
     */
    UNKNOWN,
    /**
     * Android devices platform
     */
    ANDROID,
    /**
     * Apple devices platform
     */
    iOS;
}
