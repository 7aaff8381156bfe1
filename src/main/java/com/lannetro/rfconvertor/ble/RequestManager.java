package com.lannetro.rfconvertor.ble;

import com.lannetro.tools.connectivity.HttpClient;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.TimeKeeper;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.model.TraceEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class encapsulating HTTP requests made to the server.
 */
public final class RequestManager extends ReleasableObject {
    // private static instance
    private static RequestManager instance = null;

    // holds the number of references to this singleton
    private static int refCount;

    /**
     * {@link HashMap} instance holding the headers passed with posted requests.
     */
    private final HashMap<String, String> headers;

    /**
     * A {@code byte[]} instance holding the body of the response.
     */
    private byte[] responseBody;

    /**
     * Fired after response to this request is received successfully.
     */
    public final Event<RequestManager> onSuccess = new Event<>(this);

    /**
     * Fired when there is an error in the request...
     */
    public final Event<RequestManager> onFailure = new Event<>(this);

    /**
     * A {@link HttpClient} instance used to perform HTTP requests.
     */
    private final HttpClient httpClient = HttpClient.getInstance();

    /**
     * An observer attached to {@link HttpClient#events}.
     */
    private final Event.Observer<HttpClient> responseObserver = new Event.Observer(this) {
        @Override
        public void action(Object sender, Object[] args) {
            onResult((HttpClient) sender, args);
        }

        // On SUCCESS the body is stored and the server time read before onSuccess fires. Any other
        // status, or an exception in the try, ends in onFailure.
        public void onResult(HttpClient client, Object... tag) {
            try {
                // A null status value makes the switch throw, and the catch turns that into
                // onFailure.
                switch (client.getResult().type) {
                    // request has finished successfully
                    case SUCCESS:
                        responseBody = client.getResponseBody();
                        parseServerTime(client.getResponseHeaders());
                        // raise event
                        onSuccess.invokeAll();
                        return;
                    default:
                        // failed
                        responseBody = null;
                        break;
                }
            } catch (Exception ex) {
                // Also catches exceptions from onSuccess observers, so onFailure then fires after
                // onSuccess for the same response.
                Diagnostics.reportException(ex);
            }

            // raise event
            onFailure.invokeAll();
        }
    };

    /**
     * Default constructor.
     */
    private RequestManager() {
        // set paramteres
        httpClient.setTimeouts(10000, 60000);
        httpClient.events.attachObserver(responseObserver);
        headers = new HashMap<>();
    }

    /**
     * @return An instance of this singleton.
     */
    public static RequestManager getInstance() {
        // init instance if null
        if (instance == null) {
            // Built lazily. After the last release clears instance, the next call builds a fresh
            // one with new headers and observers.
            instance = new RequestManager();
        }

        // increment reference count
        ++refCount;
        // return singleton
        return instance;
    }

    /**
     * @return A reference to the headers of this instance.
     */
    public HashMap<String, String> getHeaders() {
        // Returns the live map; entries put here go with every later post until removed.
        return this.headers;
    }

    /**
     * @return The body of the response.
     */
    public byte[] getResponseBody() {
        return this.responseBody;
    }

    /**
     * @return the tag value of the HTTP client.
     */
    public String getUserAgent() {
        return httpClient.getTag();
    }

    /**
     * @return A TraceEvent containing information of the current request.
     */
    public TraceEvent<HttpClient.RequestStatus> getStatus() {
        return httpClient.getResult();
    }

    /**
     * Makes a request to the server.
     *
     * @param url The URL to make the request in.
     * @return Current connection state in a {@link TraceEvent} instance.
     */
    public TraceEvent<HttpClient.RequestStatus> request(String url) {
        return httpClient.checkRequest(url);
    }

    /**
     * Posts network data to the server.
     *
     * @param url     The URL to make the request to.
     * @param body    The body of the request.
     * @param comment The comment to attach to the request.
     * @return Current connection state in a {@link TraceEvent} instance.
     */
    public TraceEvent<HttpClient.RequestStatus> post(String url, String body, String comment) {
        return httpClient.enqueue(url, headers, body, comment);
    }

    /**
     * Only the first Server-Time value is used, and it must parse as a decimal long, so "12345"
     * sets 12345. An empty list or a bad number is logged and the clock is left alone.
     */
    private void parseServerTime(Map<String, List<String>> responseHeaders) {
        // check headers
        if (responseHeaders == null) {
            // no headers
            return;
        }

        // try to find the server's time
        List<String> timeList = responseHeaders.get("Server-Time");

        // check if time header exists
        if (timeList == null) {
            // no time header
            return;
        }

        // parse time
        try {
            String utcTimeString = timeList.get(0).toString();
            Long utcTime = Long.parseLong(utcTimeString);
            TimeKeeper.setTime(utcTime);
        } catch (Exception ex) {
            Diagnostics.logException(ex);
        }
    }

    /**
     * Decreases the reference count and releases the class instance.
     *
     * @param token the observer instance.
     */
    @Override
    public void release(Object token) {
        // refCount 0 means every getInstance was matched by a release; an extra call is logged and
        // ignored instead of going negative. Each call detaches only this token's observers; the
        // HTTP client is released and the singleton cleared when the count reaches zero.
        if (refCount == 0) {
            // already released after all references
            Exception ex = new Exception("release called on a released object");
            Diagnostics.logException(ex);
            return;
        }

        // call parent
        super.release(token);
        // detach from event
        onSuccess.detachObservers(token);
        onFailure.detachObservers(token);

        // decrement reference count
        --refCount;

        // check for last reference
        if (refCount == 0) {
            // call parent
            super.release(this);
            // release http client
            httpClient.release(this);
            // clear singleton
            instance = null;
        }
    }

}
