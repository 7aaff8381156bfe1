/*
 * Declares two native methods: one maps a token and device id to a pin, the other returns response
 * bytes.
 */
package com.lannetro.utils;

import android.support.annotation.NonNull;

public class NativeUtils {

    public static native long generatePin(long token, long deviceId);

    public static native @NonNull byte[] generateResponse(long pin, long token, @NonNull byte[] salt, @NonNull byte[] secret);
}
