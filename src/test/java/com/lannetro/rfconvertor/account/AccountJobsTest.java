package com.lannetro.rfconvertor.account;

import com.lannetro.rfconvertor.convertor.RFCResult;
import com.lannetro.rfconvertor.convertor.RfConverter;
import com.lannetro.rfconvertor.convertor.SdkHarness;
import com.lannetro.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String USER = "egged-service", PASSWORD = "Egged#2026";

    private BackendServer server;
    private SdkHarness harness;
    private RfConverter sdk;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().start();
        harness = new SdkHarness();
        sdk = harness.start();
    }

    @After
    public void tearDown() {
        if (sdk != null) sdk.release(this);
        SdkHarness.idle(0);
        server.stop();
    }

    @Test
    public void loginNamesTheUser() throws Exception {
        sdk.login(USER, "wrong-Pass1");
        assertEquals(RFCResult.ACCESS_DENIED, harness.awaitFirst("onLogin", 5000));
        assertNull(sdk.getLoggedUser());

        sdk.login(USER, PASSWORD);
        assertEquals(RFCResult.SUCCESS, harness.awaitFirst("onLogin", 5000));
        assertEquals(USER, sdk.getLoggedUser());
    }
}
