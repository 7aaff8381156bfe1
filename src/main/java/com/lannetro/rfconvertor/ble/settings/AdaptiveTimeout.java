package com.lannetro.rfconvertor.ble.settings;

import android.util.Log;

import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A class used to calculate and maintain a timeout for BLE communication. It tunes itself
 * from the measured times it is updated with, kept between 1000 and 3500 ms.
 */
public class AdaptiveTimeout implements Serializable {

    private static final String LOG_TAG = "c";
    public final long defaultTimeout;
    public long timeout;
    public long maximumTimeout;
    public long computedTimeout;

    public AdaptiveTimeout(long defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
        this.timeout = defaultTimeout;
        this.maximumTimeout = defaultTimeout;
    }

    @Override
    public String toString() {
        return MessageFormat.format("default: {0}, timeout: {1}, maximum: {2}, computing: {3}", defaultTimeout, timeout, maximumTimeout, computedTimeout);
    }

    /**
     * Inputs below 1000 ms count as 1000. A larger value replaces the estimate outright; a smaller
     * one moves it by 10%, so 2000 then 1000 gives 1900. Outside the first branch the result is
     * clamped to 1000..3500.
     */
    public void updateTimeout(long timeout) {

        // minimum timeout is 1000 ms
        if (timeout < 1000) {
            timeout = 1000;
        }

        if (computedTimeout == defaultTimeout) {
            computedTimeout = timeout;
        } else {
            double factor =
                    timeout > computedTimeout
                            ? 0.0      // don't average with greater value
                            : 0.9;     // compute average

            computedTimeout = (long) ((computedTimeout * factor) + (timeout * (1 - factor)));
            if (computedTimeout > 3500) {
                computedTimeout = 3500;
            } else if (computedTimeout < 1000) {
                computedTimeout = 1000;
            }
        }

        this.timeout = computedTimeout;
        // maximumTimeout only ever moves up, to the highest timeout set here.
        if (this.timeout > this.maximumTimeout) {
            this.maximumTimeout = this.timeout;
        }

        Diagnostics.writeLog(Log.ERROR, LOG_TAG, "updateTimeout: " + toString());
    }

    /**
     * Backs off to 1.25 times the smaller of timeout*1.25 and maximumTimeout. With timeout 2000
     * and maximum 1500 this gives 1875; with maximum 3000 it gives 3125.
     */
    public void handleTimeout() {
        long computedTimeout = computeNextTimeout();
        if (computedTimeout > maximumTimeout) {
            timeout = (long) (maximumTimeout * 1.25);
        } else {
            timeout = (long) (computedTimeout * 1.25);
        }

        Diagnostics.writeLog(Log.ERROR, LOG_TAG, "handleTimeout: " + toString());
    }

    public long computeNextTimeout() {
        // Side effect: the next updateTimeout averages from the current timeout.
        computedTimeout = timeout;
        return (long) (timeout * 1.25);
    }
}
