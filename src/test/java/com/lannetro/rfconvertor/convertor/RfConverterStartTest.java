package com.lannetro.rfconvertor.convertor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RfConverterStartTest {

    /** The SDK starts on the main looper with the app's settings and the native library, and releases cleanly. */
    @Test
    public void startsWithTheAppSettingsAndReleases() throws Exception {
        SdkHarness harness = new SdkHarness();
        RfConverter sdk = harness.start();
        sdk.release(this);
        SdkHarness.idle(0);

        // Starting and releasing must raise neither error callback.
        assertEquals(0, harness.count("onException") + harness.count("onUncaughtEvent"));
    }

    /** An Error that no code catches on some thread reaches the listener's onException, as an Exception does. */
    @Test
    public void uncaughtErrorReachesTheListener() throws Exception {
        SdkHarness harness = new SdkHarness();
        RfConverter sdk = harness.start();
        // An Error rather than an Exception. The listener gets it as the cause of the Exception it
        // is handed, and its message as the second argument.
        StackOverflowError error = new StackOverflowError("too deep");
        Thread thread = new Thread(() -> {
            throw error;
        });
        thread.start();
        // join lets the thread finish and its throw go uncaught before the looper is run.
        thread.join();
        Object[] reported = harness.await("onException", 0);
        sdk.release(this);
        SdkHarness.idle(0);

        assertSame(error, ((Exception) reported[0]).getCause());
        assertEquals("too deep", reported[1]);
    }
}
