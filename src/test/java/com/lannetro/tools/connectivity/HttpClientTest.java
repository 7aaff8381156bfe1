/*
 * Checks HttpClient against a local com.sun HttpServer whose only handler answers 503 with no
 * body. The client's events observer counts answers, and the test polls on that count while idling
 * the main looper, where the client's events arrive. After an answer, getResult, getResponseCode
 * and getResponseBody report the finished request.
 */
package com.lannetro.tools.connectivity;

import android.os.Looper;

import com.lannetro.tools.connectivity.HttpClient.RequestStatus;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Event;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * HttpClient against a small local server that answers every request with a status and no body.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private HttpClient client;
    private int answers;

    @Before
    public void setUp() throws IOException {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // the real port is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends the headers with no body, the case under test.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        server.start();
        client = HttpClient.getInstance();
        // Counts events from the client; a count above zero marks the request as answered.
        client.events.attachObserver(new Event.Observer<HttpClient>(this) {
            @Override
            public void action(HttpClient sender, Object... args) {
                answers++;
            }
        });
    }

    @After
    public void tearDown() {
        // Releases the client before stopping the server, so the listener is gone before its port
        // closes.
        client.release(this);
        server.stop(0);
    }

    /** An error status without a body is an answer: its code and an empty body, not a failed read. */
    @Test
    public void errorStatusWithoutABodyIsAnAnswer() throws InterruptedException {
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // This SUCCESS only says the request was queued; the outcome of the exchange is read at
        // the end of the test.
        assertEquals(RequestStatus.SUCCESS, client.enqueue("{}", new HashMap<String, String>(), url, "status").type);
        // Waits up to 10 s, idling the main looper each step so events posted from the request
        // thread reach the observer.
        for (int i = 0; i < 1000 && answers == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(RequestStatus.SUCCESS, client.getResult().type);
        assertEquals(503, client.getResponseCode());
        assertEquals(0, client.getResponseBody().length);
    }
}
