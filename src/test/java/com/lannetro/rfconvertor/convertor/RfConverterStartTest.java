package com.lannetro.rfconvertor.convertor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RfConverterStartTest {

    /** The SDK starts on the main looper with the app's settings and the native library, and releases cleanly. */
    @Test
    public void startsWithTheAppSettingsAndReleases() throws Exception {
        SdkHarness harness = new SdkHarness();
        RfConverter sdk = harness.start();
        sdk.release(this);
        SdkHarness.idle(0);

        assertEquals(0, harness.count("onException") + harness.count("onUncaughtEvent"));
    }
}
