package com.lannetro.tools.helpers;

/**
 * Epoch time corrected by the offset of the server's clock.
 */
public final class TimeKeeper {
    private static volatile long offset = 0;

    private TimeKeeper() {
    }

    public static void doNothing() {
    }

    public static long currentTime() {
        return System.currentTimeMillis() + offset;
    }

    public static void setTime(long serverUtcMs) {
        // The offset is server minus local time. For example, a server 1500 ms ahead gives 1500,
        // which currentTime adds. Until this is first called the offset is 0.
        offset = serverUtcMs - System.currentTimeMillis();
    }
}
