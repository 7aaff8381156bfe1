package com.lannetro.rfconvertor.account;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lannetro.rfconvertor.ble.controller.ApiClient;
import com.lannetro.rfconvertor.convertor.RFCResult;
import com.lannetro.rfconvertor.convertor.RfConverter;
import com.lannetro.rfconvertor.convertor.SdkHarness;
import com.lannetro.stubs.backend.BackendServer;
import com.lannetro.tools.connectivity.HttpClient;
import com.lannetro.tools.helpers.TimeKeeper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs, each from RfConverter's public call to its listener callback, against the
 * backend stand-in on the app's endpoint; then the error replies that the account handlers check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    // The service account of the app's settings and of the stand-in's data file.
    private static final String USER = "egged-service", PASSWORD = "Egged#2026";
    private static final String EMAIL = "service@egged.example", PHONE = "0500000000";
    /**
     * WAIT bounds each callback wait in milliseconds. MINUTE is in milliseconds for moving the
     * clocks.
     */
    private static final long WAIT = 5000, MINUTE = 60000;

    private BackendServer server;
    private HttpServer gateway;
    private SdkHarness harness;
    private RfConverter sdk;

    @Before
    public void setUp() throws Exception {
        server = SdkHarness.startBackend();
        harness = new SdkHarness();
        sdk = harness.start();
    }

    @After
    public void tearDown() {
        // The SDK is released and idled before the servers stop, and the proxy from a test goes
        // last.
        if (sdk != null) sdk.release(this);
        SdkHarness.idle(0);
        if (server != null) server.stop();
        if (gateway != null) gateway.stop(0);
        // The SDK's clock is static: leave it at the phone's for the tests that follow.
        TimeKeeper.setTime(System.currentTimeMillis());
    }

    /**
     * Gives the first argument of the named callback's next call, cast to RFCResult. It waits at
     * most WAIT.
     */
    private RFCResult result(String callback) throws InterruptedException {
        return (RFCResult) harness.awaitFirst(callback, WAIT);
    }

    private void login() throws Exception {
        assertEquals(RFCResult.SUCCESS, harness.login(sdk));
    }

    /** Registers a new account, not yet active; answers the code that the stand-in issued. */
    private String registerRider() throws Exception {
        // Registering does not activate. The code must be read from the server, which issued it to
        // "rider".
        sdk.register("rider", "Rider#2026", "rider@egged.example", "0501234567");
        assertEquals(RFCResult.SUCCESS, result("onRegister"));
        return server.getActivationCode("rider");
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void registerCreatesAnAccountOnce() throws Exception {
        assertNotNull(registerRider());

        sdk.register("rider", "Rider#2026", "other@egged.example", "0507654321");
        assertEquals(RFCResult.ALREADY_EXIST, result("onRegister"));
    }

    @Test
    public void activateTakesOnlyTheIssuedCode() throws Exception {
        String code = registerRider();

        // By the phone alone, as the SDK allows.
        sdk.activate("", "0501234567", code.equals("000000") ? "111111" : "000000");
        assertEquals(RFCResult.BAD_INPUT, result("onActivated")); // WRONG_CODE
        sdk.activate("", "0501234567", code);
        assertEquals(RFCResult.SUCCESS, result("onActivated"));

        sdk.login("rider", "Rider#2026");
        assertEquals(RFCResult.SUCCESS, result("onLogin"));
    }

    @Test
    public void loginNamesTheUser() throws Exception {
        sdk.login(USER, "Wrong#2026");
        assertEquals(RFCResult.ACCESS_DENIED, result("onLogin"));
        assertNull(sdk.getLoggedUser());

        login();
        assertEquals(USER, sdk.getLoggedUser());
    }

    @Test
    public void moveAccountTakesTheSessionFromAnotherDevice() throws Exception {
        // A 200 shows that another device now holds the session, so the plain login here must be
        // refused. moveAccount takes the session over, after which the other device gets 409.
        assertEquals(200, loginFromAnotherDevice());

        sdk.login(USER, PASSWORD);
        assertEquals(RFCResult.LOGGED_ON_OTHER_DEVICE, result("onLogin"));
        assertNull(sdk.getLoggedUser());

        sdk.moveAccount(USER, PASSWORD);
        assertEquals(RFCResult.SUCCESS, result("onMoveAccount"));
        assertEquals(USER, sdk.getLoggedUser());
        assertEquals(409, loginFromAnotherDevice());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login();

        sdk.logout();
        assertEquals(RFCResult.SUCCESS, result("onLogout"));
        assertNull(sdk.getLoggedUser());
        // The server ended it too: another device may log in now.
        assertEquals(200, loginFromAnotherDevice());
    }

    @Test
    public void forgottenPasswordIsResetWithTheIssuedCode() throws Exception {
        sdk.forgotPassword(PHONE, EMAIL);
        assertEquals(RFCResult.SUCCESS, result("onForgotPassword"));

        // The reset goes through only with the code the server issued for USER on forgotPassword.
        sdk.resetPassword(EMAIL, PHONE, "Fresh#2027", server.getResetCode(USER));
        assertEquals(RFCResult.SUCCESS, result("onPasswordReset"));

        sdk.login(USER, "Fresh#2027");
        assertEquals(RFCResult.SUCCESS, result("onLogin"));
    }

    @Test
    public void changePasswordTakesEffectOnTheServer() throws Exception {
        login();

        sdk.changePassword(PASSWORD, "Fresh#2027");
        assertEquals(RFCResult.SUCCESS, result("onPasswordChange"));

        sdk.logout();
        assertEquals(RFCResult.SUCCESS, result("onLogout"));
        sdk.login(USER, "Fresh#2027");
        assertEquals(RFCResult.SUCCESS, result("onLogin"));
    }

    @Test
    public void updateClientStoresTheNewContact() throws Exception {
        login();

        sdk.updateClient("new@egged.example", "0509999999");
        assertEquals(RFCResult.SUCCESS, result("onClientUpdated"));

        // The server knows the account by the new contact.
        sdk.forgotPassword("0509999999", "new@egged.example");
        // forgotPassword matches the account by phone and email, so success proves the server
        // stored both new values.
        assertEquals(RFCResult.SUCCESS, result("onForgotPassword"));
    }

    @Test
    public void heartbeatKeepsTheSessionUntilTheTokenExpiresOnTheServersClock() throws Exception {
        // The server's clock runs 30 minutes ahead of the phone's; its tokens live 60 minutes.
        server.advanceClock(30 * MINUTE);
        // The token's expiry lies 90 minutes ahead on the phone's clock but 60 minutes after login
        // on the server's. Judged by the phone's clock, the session would last 30 minutes too
        // long.
        login();

        // The first heartbeat goes one minute after login. The extra second lets it and its answer
        // run.
        SdkHarness.idle(MINUTE + 1000); // the first heartbeat goes and is answered
        assertNull(harness.await("onLoginExpired", 1000));
        assertEquals(USER, sdk.getLoggedUser());

        // 58 min 1 s after login the token is still live. Two minutes more, at 60 min 1 s, it has
        // expired on the server's clock.
        SdkHarness.idle(57 * MINUTE);
        assertNull(harness.await("onLoginExpired", 1000));
        SdkHarness.idle(2 * MINUTE);
        assertNotNull(harness.await("onLoginExpired", WAIT));
        assertNull(sdk.getLoggedUser());
    }

    @Test
    public void sessionSurvivesARestart() throws Exception {
        login();
        sdk.release(this);
        SdkHarness.idle(0);

        sdk = harness.start();
        // The session comes back from storage after the restart, without a new login.
        assertEquals(USER, sdk.getLoggedUser());
        // The stored token still opens the server's session.
        sdk.logout();
        assertEquals(RFCResult.SUCCESS, result("onLogout"));
        // The logout with the stored token must not be taken for an expiry.
        assertEquals(0, harness.count("onLoginExpired"));
    }

    // ------------------------------------------------------------------ error replies

    @Test
    public void unauthorizedReplies() throws Exception {
        // Each of these replies is mapped to its own RFCResult by the handler of that call.
        sdk.resetPassword(EMAIL, PHONE, "Fresh#2027", "123456"); // no code was issued
        assertEquals(RFCResult.ACCESS_DENIED, result("onPasswordReset"));
        sdk.updateClient("new@egged.example", ""); // no session
        assertEquals(RFCResult.NOT_ACTIVATED, result("onClientUpdated"));
        registerRider();
        sdk.forgotPassword("0501234567", ""); // not activated yet
        assertEquals(RFCResult.ACCESS_DENIED, result("onForgotPassword"));

        // A token past its expiry on the server: logout still ends the session here...
        login();
        // 61 minutes is past the token's 60-minute life on the server.
        server.advanceClock(61 * MINUTE);
        sdk.logout();
        assertEquals(RFCResult.ACCESS_DENIED, result("onLogout"));
        assertNull(sdk.getLoggedUser());
        // ...and the heartbeat reports it.
        login();
        server.advanceClock(61 * MINUTE);
        // One heartbeat period after the expiry is enough for the heartbeat to notice it.
        SdkHarness.idle(MINUTE + 1000);
        assertNotNull(harness.await("onLoginExpired", WAIT));
        assertNull(sdk.getLoggedUser());
    }

    @Test
    public void forbiddenReplies() throws Exception {
        registerRider();
        sdk.login("rider", "Rider#2026");
        assertEquals(RFCResult.NOT_ACTIVATED, result("onLogin"));
        assertNull(sdk.getLoggedUser());

        login();
        sdk.changePassword("Wrong#2026", "Fresh#2027");
        assertEquals(RFCResult.SERVER_ERROR, result("onPasswordChange"));
    }

    @Test
    public void notFoundReplies() throws Exception {
        sdk.activate("nobody@egged.example", "", "123456");
        assertEquals(RFCResult.BAD_INPUT, result("onActivated")); // NOT_EXIST
        sdk.forgotPassword("", "nobody@egged.example");
        assertEquals(RFCResult.BAD_INPUT, result("onForgotPassword"));
        sdk.resetPassword("nobody@egged.example", "", "Fresh#2027", "123456");
        assertEquals(RFCResult.BAD_INPUT, result("onPasswordReset"));
    }

    @Test
    public void conflictReplies() throws Exception {
        registerRider();
        sdk.register("rider2", "Rider#2026", "rider@egged.example", "0507654321"); // the email is taken
        assertEquals(RFCResult.ALREADY_EXIST, result("onRegister"));
        sdk.activate(EMAIL, PHONE, "123456"); // already active
        assertEquals(RFCResult.FAILURE, result("onActivated"));
    }

    @Test
    public void unprocessableReplies() throws Exception {
        // Blank values pass the SDK's checks and go out trimmed to empty; the server refuses them.
        sdk.login(USER, "   ");
        // A blank password becomes empty once trimmed, so the server refuses it.
        assertEquals(RFCResult.BAD_INPUT, result("onLogin"));
        sdk.register("   ", "Rider#2026", "rider@egged.example", "0501234567");
        assertEquals(RFCResult.BAD_INPUT, result("onRegister"));
    }

    /** Puts in front of the stand-in a gateway that answers every request with an HTML page. */
    private void gatewayPage() throws Exception {
        gateway = proxy(reply -> "<html>502 Bad Gateway</html>");
    }

    @Test
    public void unparseableReplyIsNoSuccess() throws Exception {
        gatewayPage();
        sdk.login(USER, PASSWORD);
        // The same unparseable reply reads NETWORK_FAILED on login and FAILURE on forgotPassword;
        // each handler maps it in its own way.
        assertEquals(RFCResult.NETWORK_FAILED, result("onLogin"));
        assertNull(sdk.getLoggedUser());
        sdk.forgotPassword(PHONE, EMAIL);
        assertEquals(RFCResult.FAILURE, result("onForgotPassword"));
    }

    /** An unparseable reply after a successful one is no success either. */
    @Test
    public void unparseableReplyAfterASuccessIsNoSuccess() throws Exception {
        login();
        // The gateway comes in only after a successful login, so nothing kept from that success
        // may count as a reply.
        gatewayPage();
        sdk.login(USER, PASSWORD);
        assertEquals(RFCResult.NETWORK_FAILED, result("onLogin"));
    }

    /** On mobile data abroad, a request goes out only when its caller allows roaming. */
    @Test
    public void roamingRequestsGoOutOnlyWhenAllowed() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as roaming, which is what the roaming check reads.
        connectivity.getActiveNetworkInfo().setRoaming(true);
        ApiClient client = ApiClient.getInstance();
        try {
            // The third argument allows roaming. With it the request goes out; without it
            // HttpClient refuses with ROAMING, reported in the parent's status.
            assertEquals(ApiClient.ApiStatus.SUCCESS, client.send("AccountJobsTest.roaming", false, true).type);
            assertEquals(HttpClient.RequestStatus.ROAMING, client.send("AccountJobsTest.roaming", false, false).parent.type);
        } finally {
            // getInstance is paired with release(this), so the client is released even when an
            // assertion fails.
            client.release(this);
        }
    }

    /** A reply of a type that the handler does not expect is an error, not silence. */
    @Test
    public void replyOfAnotherTypeIsNoSuccess() throws Exception {
        // Every reply, whatever the request, is replaced by this body.
        HttpServer proxy = proxy(reply -> "{\"type\":1}"); // SIMPLE
        try {
            sdk.login(USER, PASSWORD);
            assertEquals(RFCResult.SERVER_ERROR, result("onLogin"));
            assertNull(sdk.getLoggedUser());
            // The login goes straight to the server so that a session exists. The SDK then points
            // back at the proxy for the call under test.
            SdkHarness.pointAt(server.getPort());
            login();
            SdkHarness.pointAt(proxy.getAddress().getPort());
            sdk.changePassword(PASSWORD, "Fresh#2027");
            assertEquals(RFCResult.SERVER_ERROR, result("onPasswordChange"));
        } finally {
            proxy.stop(0);
        }
    }

    /** A token whose middle part is in the URL-safe Base64 alphabet, as JWTs are, still names the user. */
    @Test
    public void urlSafeTokenLogsIn() throws Exception {
        HttpServer proxy = proxy(reply -> {
            JSONObject json = new JSONObject(reply);
            // A token has three dot-separated parts; the second is the payload that names the
            // user.
            String[] token = json.getString("token").split("\\.");
            // "???" ends a Base64 group with 63, which the URL-safe alphabet writes as '_'.
            JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(token[1]), StandardCharsets.UTF_8)).put("note", "???");
            token[1] = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
            // Without a '_' this test would not exercise the URL-safe alphabet.
            assertTrue(token[1].contains("_"));
            return json.put("token", String.join(".", token)).toString();
        });
        try {
            login();
            assertEquals(USER, sdk.getLoggedUser());
        } finally {
            proxy.stop(0);
        }
    }

    /** An HTTP stand-in in front of the backend one, which hands each of its replies through edit; the SDK is pointed at it. */
    private HttpServer proxy(Edit edit) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + exchange.getRequestURI()).openConnection();
            // Only the first value of each header is forwarded. Device-ID among them keeps the
            // phone's identity.
            exchange.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
            // Writing a body makes HttpURLConnection send POST, so every request is forwarded as
            // POST.
            c.setDoOutput(true);
            c.getOutputStream().write(readAll(exchange.getRequestBody()));
            int code = c.getResponseCode();
            byte[] reply;
            try {
                // For codes of 400 and up getInputStream throws, so the body comes from the error
                // stream. The edit sees error replies too.
                reply = edit.apply(new String(readAll(code < 400 ? c.getInputStream() : c.getErrorStream()), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // The handler may throw only IOException, so failures of the edit, including JSON
                // errors, are wrapped.
                throw new IOException(e);
            }
            // For an empty reply a length of 0 makes HttpServer send chunked; close still ends the
            // body.
            exchange.sendResponseHeaders(code, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        proxy.start();
        // From here on the SDK talks to the proxy until it is pointed at the server again.
        SdkHarness.pointAt(proxy.getAddress().getPort());
        return proxy;
    }

    private interface Edit {
        String apply(String reply) throws Exception;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toByteArray();
    }

    /** The stand-in's HTTP code for a login of the service account from a device that is not this phone. */
    private int loginFromAnotherDevice() throws Exception {
        // Goes to the server directly, past any proxy, as a device whose Device-ID differs from
        // this phone's.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Device-ID", "0THER0DEVICE");
        OutputStream out = c.getOutputStream();
        // With moveAccount false the login cannot take a session held by this phone; the server
        // answers 409 instead.
        out.write(("{\"type\":1,\"username\":\"" + USER + "\",\"password\":\"" + PASSWORD + "\",\"moveAccount\":false}")
                .getBytes(StandardCharsets.UTF_8));
        out.close();
        // The code is read before disconnect, which would otherwise drop the reply.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }
}
