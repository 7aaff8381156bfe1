package com.lannetro.rfconvertor.ble.controller;

import android.os.Build;
import android.support.annotation.NonNull;

import com.lannetro.rfconvertor.ble.RequestManager;
import com.lannetro.rfconvertor.ble.settings.BleUuids;
import com.lannetro.rfconvertor.codec.MessageFactory;
import com.lannetro.rfconvertor.codec.Keyword;
import com.lannetro.rfconvertor.model.ExpiringValue;
import com.lannetro.rfconvertor.request.BaseRequest;
import com.lannetro.rfconvertor.response.TypedResponse;
import com.lannetro.rfconvertor.types.EntityType;
import com.lannetro.rfconvertor.cloud.types.ServerStatus;
import com.lannetro.tools.connectivity.HttpClient;
import com.lannetro.tools.connectivity.HttpClient.RequestStatus;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.model.TraceEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps a Connectivity object and allows easy access to send data to the cloud
 * @ingroup communication
 */
public final class ApiClient extends BaseManager {

    /**
     * Shared instance with a reference count. Every getInstance call adds one, and each must be
     * matched by one release. The last release tears the client down and clears instance, so the
     * next getInstance builds a new client.
     */
    private static ApiClient instance = null;
    private static int refCount = 0;
    private String response;
    private TraceEvent<ApiStatus> status;
    private boolean busy;
    private RequestManager deviceInfo;

    private TypedResponse parsedResponse;
    private boolean parsing;
    private final HttpClient network;

    public enum ApiStatus {
        UNKNOWN,
        SUCCESS,
        BUSY,
        NETWORK_FAILED,
        UNABLE_TO_SEND,
        UNABLE_TO_RECEIVE,
        UNABLE_TO_PARSE,
    }

    /**
     * Fires after a reply arrives, a receive fails, or an asynchronous post could not be sent.
     * Observers read getStatus and getResponse to tell which of these happened and which request
     * it belongs to.
     */
    public final Event<ApiClient> onResponse = new Event<ApiClient>(this);


    /**
     * Returns the instance of the Api client
     * @return returns the instance of the Api client
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }

        refCount++;

        return instance;
    }

    /**
     * Subscribes to the shared RequestManager's success and failure events, so replies to any
     * request made through that manager reach the observers below.
     */
    private ApiClient() {
        deviceInfo = RequestManager.getInstance();
        deviceInfo.onFailure.attachObserver(errorObserver);
        deviceInfo.onSuccess.attachObserver(responseObserver);

        network = HttpClient.getInstance();

        status = new TraceEvent<ApiStatus>(this, ApiStatus.UNKNOWN);

        busy = false;

        // Save the headers
        HashMap<String, String> headers = deviceInfo.getHeaders();
        headers.put("Content-Type", "application/json");
        // The device id is sent as a hex string.
        headers.put("Device-ID", String.format("%08X", sdk.getDeviceId()));
        headers.put("App-ID", sdk.getAppId());
        headers.put("Os", Keyword.ANDROID.toString());
        headers.put("SDK-Version", sdk.getSdkVersion());
        headers.put("protocol-version", "0.17.9");
        headers.put("Device-Model", Build.MODEL);
        headers.put("Device-SDK-Version", "" + Build.VERSION.SDK_INT);
        headers.put("Device-Release-Version", Build.VERSION.RELEASE);
        headers.put("Accept-Language", BleUuids.language);
    }

    /**
     * Gets the latest response as a typed response
     * @param requestType
     * @param <T>
     * @return the request type response
     */
    public <T extends TypedResponse> T getParsedResponse(Class<T> requestType) {
        // The body is parsed once per reply. responseObserver clears parsing before calling this,
        // and later calls reuse parsedResponse. A non-success status or a null body leaves the
        // previous parsedResponse in place; a JSON error clears it.
        if (!parsing) {
            parsing = true;
            try {
                if (deviceInfo.getStatus().type == RequestStatus.SUCCESS) {
                    byte[] body = deviceInfo.getResponseBody();
                    if (body != null) {
                        // Decodes with the platform default charset.
                        String str = new String(body);
                        parsedResponse = (TypedResponse) MessageFactory.createFromJson(new JSONObject(str), EntityType.class);
                    }
                }
            } catch (JSONException jsonEx) {
                Diagnostics.logException(jsonEx);
                parsedResponse = null;
            }
        }

        // this can potentially return null also
        if (requestType.isInstance(parsedResponse)) {
            return (T) parsedResponse;
        }

        return null;
    }

    /**
     * Gets the status of the API Client
     * @return the status of the API client
     */
    public TraceEvent<ApiStatus> getStatus() {
        return status;
    }

    /**
     * Gets the latest response
     * @return the latest response string
     */
    public String getResponse() {
        return response;
    }

    /**
     * Broadcasts a HTTP Request
     * @param address
     * @param conditional
     * @param roaming
     * @return an ApiStatus trace event
     */
    public TraceEvent<ApiStatus> send(String address, boolean conditional, boolean roaming) {

        if (!conditional) {
            network.setTrafficLimit(-1);
        } else {
            network.setTrafficLimit(-1);
        }

        // Apply roaming setting
        network.setAllowRoaming(roaming);

        // Only the state of this request decides the outcome. On failure the RequestStatus trace
        // is attached to the returned event.
        final TraceEvent<RequestStatus> result = deviceInfo.request(address);

        if (result.type == RequestStatus.SUCCESS) {
            return new TraceEvent<ApiStatus>(this, ApiStatus.SUCCESS);
        }

        return new TraceEvent<ApiStatus>(this, ApiStatus.NETWORK_FAILED, result);
    }

    /**
     * Sends a request to the cloud
     * @param request
     * @param address
     * @param conditional
     * @param roaming
     * @param userData
     * @return the status of the request
     */
    public TraceEvent<ApiStatus> sendRequest(BaseRequest request, String address, boolean conditional, boolean roaming, String userData) {
        // The status is replaced by the send result before the asynchronous post is queued. The
        // observers may overwrite it again when the reply arrives.
        status = send(address, conditional, roaming);

        // only if the request actually went through
        if (status.type == ApiStatus.SUCCESS) {
            // The post is only queued after send reported SUCCESS.
            sendAsync(request, null, address, userData);
        }

        return status;
    }

    /**
     * Sets the credentials of the network client
     * @param name
     * @param value
     */
    public void setHeader(@NonNull String name, @NonNull String value) {
        network.setCredentials(name, value);
    }

    /**
     * Sends a request to the cloud without user data
     * @param request
     * @param address
     * @param conditional
     * @param roaming
     * @return the status of the request
     */
    public TraceEvent<ApiStatus> sendWithCallback(BaseRequest request, String address, boolean conditional, boolean roaming) {
        return sendRequest(request, address, conditional, roaming, null);
    }

    /**
     * Sets the device token in the header
     * @param token
     */
    public void setDeviceToken(@NonNull String token) {
        deviceInfo.getHeaders().put("Device-Token", token);
    }

    /**
     * Executes the http request
     * @param request
     * @param messages
     * @param address
     * @param userData
     */
    private void sendAsync(final BaseRequest request, final ArrayList<String> messages, final String address, final String userData) {

        // The background task does not post directly. It hands the header update and the post to
        // Environment.post, so both run where that call dispatches.
        Environment.BackgroundTask backgroundWork = new Environment.BackgroundTask() {
            @Override
            protected void doWork() {
                Environment.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request != null) {
                            // Refresh the authorization bearer of the device
                            HashMap<String, String> headers = deviceInfo.getHeaders();
                            // Caller-supplied userData takes precedence over the SDK
                            // authorization. If both are null, the Authorization header keeps
                            // whatever value it already had.
                            if (userData != null) {
                                headers.put("Authorization", userData);
                            } else {
                                ExpiringValue value = sdk.getAuthorization();
                                if (value != null) {
                                    headers.put("Authorization", value.value);
                                }
                            }

                            // Send the message
                            TraceEvent<RequestStatus> result = deviceInfo.post(request.toString(), sdk.getEndpoint(), address);
                            // if the message wasn't sent we trigger the callback ourselves
                            if (result.type != RequestStatus.SUCCESS) {
                                // The failure is reported straight away, with the address as the
                                // response. Listeners compare the response with their own tag, for
                                // example ReportSync's syncTag.
                                busy = false;
                                status = new TraceEvent<ApiStatus>(ApiClient.this, ApiStatus.UNABLE_TO_SEND, result);
                                setResponse(address);
                            }

                        }
                    }
                });
            }
        };

        // With both request and messages null, nothing is scheduled and onResponse does not fire.
        if (request != null || messages != null) {
            // Do in the background
            Environment.execute(backgroundWork);
        }
    }

    /**
     * Handles a response event
     * Sets the response and triggers events
     * @param s
     */
    private void setResponse(String s) {
        response = s;

        onResponse.invokeAll();
    }

    private final Event.Observer<RequestManager> responseObserver = new Event.Observer<RequestManager>(this) {
        @Override
        public void action(RequestManager a, Object... data) {
            // Clearing the flag makes getParsedResponse parse the new body instead of returning
            // the cached one.
            parsing = false;
            TypedResponse json = getParsedResponse(TypedResponse.class);
            busy = false;

            if (json != null) {
                status = new TraceEvent<ApiStatus>(ApiClient.this, ApiStatus.SUCCESS, json.toString());
            } else {
                status = new TraceEvent<ApiStatus>(ApiClient.this, ApiStatus.UNABLE_TO_PARSE);
            }

            setResponse(a.getUserAgent());
        }
    };

    private final Event.Observer<RequestManager> errorObserver = new Event.Observer<RequestManager>(this) {
        @Override
        public void action(RequestManager a, Object... data) {
            busy = false;
            // The network client's last result is attached as the cause.
            status = new TraceEvent<ApiStatus>(ApiClient.this, ApiStatus.UNABLE_TO_RECEIVE, network.getResult());
            setResponse(a.getUserAgent());
        }
    };

    /**
     * Gets the Server status
     * @return the status field
     */
    public ServerStatus getServerStatus() {
        // Linear scan over the enum. If codes repeat, the last match wins. An unmatched code or
        // any exception yields UNKNOWN.
        ServerStatus status = ServerStatus.UNKNOWN;
        try {
            int code = network.getResponseCode();

            for (int index = 0; index < ServerStatus.values().length; index++) {

                if (ServerStatus.values()[index].getCode() == code) {
                    status = ServerStatus.values()[index];
                }
            }

        } catch (Exception e) {
            Diagnostics.logDebug("Server status code error");
        }
        return status;
    }


    /**
     * Detaches observers
     * @param owner
     */
    @Override
    public void release(Object owner) {
        // An extra release is logged, not thrown. The owner's onResponse observers are detached on
        // every call. Shared components are released only when the count reaches zero.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
        } else {
            onResponse.detachObservers(owner);
            refCount--;
            if (refCount == 0) {
                super.release(this);
                deviceInfo.release(this);
                network.release(this);
                instance = null;
            }
        }
    }
}
