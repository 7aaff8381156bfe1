/*
 * Returns 1, 2, 3 and so on from one atomic counter, so concurrent callers never get the same
 * number.
 */
package com.lannetro.tools.helpers;

import java.util.concurrent.atomic.AtomicLong;

public final class SerialGenerator {
    private static final AtomicLong counter = new AtomicLong();

    private SerialGenerator() {
    }

    public static long nextSerial() {
        return counter.incrementAndGet();
    }
}
