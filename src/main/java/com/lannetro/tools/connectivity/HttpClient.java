/*
 * Sends request bodies over HTTP as tasks through one shared, reference-counted client and reports
 * each outcome through events. enqueue first runs checkRequest, which combines a per-key busy test
 * with connectivity, metered-network, roaming and traffic-limit checks. On success it stores a
 * RequestTask under the key, and building that task starts it. The task opens the connection,
 * writes the body and reads the answer, then posts a callback that frees the key, copies the
 * outcome into the client's last-result fields and fires events. Traffic use comes from the app's
 * system byte counters and is kept in a serialized state.
 */
package com.lannetro.tools.connectivity;

import android.net.TrafficStats;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.util.Base64;
import android.util.Base64InputStream;

import com.lannetro.tools.model.TraceEvent;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Класс HttpClient предназначен для отправки HTTP запросов.
 * Требует разрешения ACCESS_WIFI_STATE для работы.
 */
public final class HttpClient extends ReleasableObject {

    /**
     * Counts getInstance calls not yet matched by release; the shared client is torn down when it
     * falls back to zero.
     */
    private static int instanceCount = 0;
    private static HttpClient instance = null;

    // все загружаемые запросы
    private final HashMap<String, RequestTask> pendingRequests = new HashMap<>();
    /**
     * Fired once per delivered request, after the last-result fields below have been written, so
     * observers read them through the getters.
     */
    public final Event<HttpClient> events = new Event<>(this);

    // сериализуемое состояние
    private final TrafficState trafficState = new TrafficState(this.getClass().getName());
    /**
     * Shared helper whose readAll collects the response stream; obtained in the constructor and
     * released with the last reference.
     */
    private final DeviceIntegrity streamReader;
    private final ConnectivityMonitor connectivity;
    private final UnmeteredNetworkMonitor unmeteredMonitor;
    /**
     * These fields hold the results of the most recently delivered request only; each delivery
     * overwrites them, and tag holds that request's key so observers can tell which one finished.
     */
    private byte[] responseBody = null;
    private TraceEvent<RequestStatus> result = new TraceEvent<>(this, RequestStatus.UNKNOWN);
    private String tag;
    /**
     * Stays -1 until a request is delivered, and is -1 again after one whose response code could
     * not be read.
     */
    private int responseCode = -1;
    private Map<String, List<String>> responseHeaders;

    // настройки
    private long trafficLimit = -1;
    /**
     * When false, requests are refused with ROAMING while the device roams on a metered network.
     */
    private boolean allowRoaming = false;
    private ClientCertificate certificate;
    /**
     * Milliseconds, applied to each connection by createConnection, so the setters only affect
     * connections created afterwards.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 60000;
    /**
     * Cached by createSocketFactory and cleared by setCredentials so that a new certificate forces
     * a rebuild.
     */
    private SSLSocketFactory socketFactory;

    private HttpClient() {
        // When no saved traffic state can be read, both counters start at zero instead of carrying
        // old values.
        if (!trafficState.readState()) {
            trafficState.sessionBytes = trafficState.totalBytes = 0;
        }

        streamReader = DeviceIntegrity.getInstance();
        connectivity = ConnectivityMonitor.getInstance();
        unmeteredMonitor = UnmeteredNetworkMonitor.getInstance();
    }

    /**
     * Each call takes one reference that a matching release must return; only the first call
     * creates the client.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }

        instanceCount++;
        return instance;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public TraceEvent<RequestStatus> getResult() {
        return result;
    }

    public String getTag() {
        return tag;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Returns an outcome without changing any state. A key already pending gives BUSY, then no
     * connection gives NOT_CONNECTED. An unmetered network gives SUCCESS at once, skipping the
     * roaming and traffic checks. On a metered one, a blocked roaming state gives ROAMING, then
     * usage at or over the limit gives TRAFFIC with both numbers, e.g. used 12000 against a limit
     * of 10000.
     */
    @RequiresPermission("android.permission.ACCESS_WIFI_STATE")
    public synchronized TraceEvent<RequestStatus> checkRequest(String key) {
        RequestStatus status;

        if (!pendingRequests.containsKey(key)) {
            if (connectivity.isConnected()) {
                if (!unmeteredMonitor.isUnmetered()) {
                    if (!isRoamingBlocked()) {
                        if (isWithinLimit()) {
                            status = RequestStatus.SUCCESS;
                            return new TraceEvent<>(this, status);
                        } else {
                            return new TraceEvent<>(this, RequestStatus.TRAFFIC, MessageFormat.format(
                                    "used: {0}, allowed: {1}", getTrafficUsed(), trafficLimit));
                        }
                    }

                    status = RequestStatus.ROAMING;
                } else {
                    status = RequestStatus.SUCCESS;
                }
            } else {
                status = RequestStatus.NOT_CONNECTED;
            }
        } else {
            return new TraceEvent<>(this, RequestStatus.BUSY, MessageFormat.format(
                    "tag: {0} is busy", key));
        }

        return new TraceEvent<>(this, status);
    }

    /**
     * Only a SUCCESS from checkRequest creates a task; any other event is returned unchanged, and
     * a failure while building the task is reported as UNKNOWN. Sharing the lock with checkRequest
     * means two callers cannot both pass the busy test for the same key.
     */
    @RequiresPermission("android.permission.ACCESS_WIFI_STATE")
    public synchronized TraceEvent<RequestStatus> enqueue(
            @NonNull String payload, @NonNull HashMap<String, String> headers,
            @NonNull String url, @NonNull String key) {
        TraceEvent<RequestStatus> event = checkRequest(key);
        if (event.type == RequestStatus.SUCCESS) {
            try {
                pendingRequests.put(key, new RequestTask(payload, headers, url, key));
            } catch (Exception ex) {
                return new TraceEvent<>(this, RequestStatus.UNKNOWN);
            }
        }

        return event;
    }

    /**
     * Called from RequestTask.execute. With a null key the busy test only matches a null key, so
     * in practice the network, roaming and traffic checks decide whether this throws.
     */
    @RequiresPermission("android.permission.ACCESS_WIFI_STATE")
    public synchronized HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection connection;

        if (this.checkRequest(null).type != RequestStatus.SUCCESS) {
            throw new Exception("failed to connect");
        }

        connection = createConnection(url);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && connection instanceof HttpsURLConnection) {
            // на старых версиях системы подставляем собственную фабрику сокетов
            SSLSocketFactory sf = new CompatSocketFactory();
            ((HttpsURLConnection) connection).setSSLSocketFactory(sf);
        }

        // Enabling output lets the task write the body; with the default method this turns the
        // request into a POST.
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * A negative limit, such as the default -1, means unlimited; otherwise usage must be strictly
     * below it, so with a limit of 1000 a usage of exactly 1000 is already over.
     */
    public boolean isWithinLimit() {
        return trafficLimit < 0 || getTrafficUsed() < trafficLimit;
    }

    public boolean isRoamingBlocked() {
        return !allowRoaming && connectivity.isRoaming();
    }

    /**
     * Refreshes the counters first, so every read of usage also saves the traffic state.
     */
    public long getTrafficUsed() {
        updateTraffic();
        return trafficState.totalBytes + trafficState.sessionBytes;
    }

    /**
     * The cached factory is dropped so that the next HTTPS request builds one from these
     * credentials.
     */
    public void setCredentials(@NonNull String keyStoreBase64, @NonNull String password) {
        socketFactory = null;
        certificate = new ClientCertificate(keyStoreBase64, password);
    }

    public void setTimeouts(int connect, int read) {
        connectTimeout = connect;
        readTimeout = read;
    }

    public void setTrafficLimit(long value) {
        trafficLimit = value;
    }

    public void setAllowRoaming(boolean value) {
        allowRoaming = value;
    }

    /**
     * The redirect setting is static and applies to every HttpURLConnection in the process; 3xx
     * answers come back to the task, which reads them as a normal body.
     */
    private synchronized HttpURLConnection createConnection(String url) throws Exception {
        HttpURLConnection connection;

        HttpsURLConnection.setFollowRedirects(false);

        URL connectTo = new URL(url);
        connection = (HttpURLConnection) connectTo.openConnection();

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        return connection;
    }

    /**
     * Builds a TLS context whose client keys come from the Base64-encoded PKCS12 store, using one
     * password to open both the store and its key; the null trust managers and random source
     * select the platform defaults. Needs setCredentials to have been called, and the result is
     * reused until the credentials change.
     */
    private SSLSocketFactory createSocketFactory() throws Exception {
        if (socketFactory != null) {
            return socketFactory;
        }

        KeyStore keyManager = KeyStore.getInstance("PKCS12");

        keyManager.load(
                new Base64InputStream(
                        new ByteArrayInputStream(certificate.keyStoreBase64.getBytes()),
                        Base64.DEFAULT),
                certificate.password.toCharArray());

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyManager, certificate.password.toCharArray());
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");

        sslContext.init(keyManagers, null, null);

        socketFactory = sslContext.getSocketFactory();

        return socketFactory;
    }

    /**
     * The uid byte counters can restart from zero, for example after a reboot, so a value below
     * the saved session count is taken as a reset: the old session moves into the total and the
     * session restarts. E.g. session 5000, total 20000 and a current count of 300 give total 25000
     * and session 0; the next call then records the current count as the session.
     */
    private void updateTraffic() {
        long currentBytes = getTotalBytes();

        if (currentBytes < trafficState.sessionBytes) {
            trafficState.totalBytes += trafficState.sessionBytes;
            trafficState.sessionBytes = 0;
        } else {
            trafficState.sessionBytes = currentBytes;
        }

        trafficState.saveState();
    }

    /**
     * Only flags each task and schedules its disconnect; the tasks stay in the map until their own
     * delivery callback removes them.
     */
    private void cancelAll() {
        for (final RequestTask task : pendingRequests.values()) {
            task.cancel();
        }
    }

    /**
     * Received plus sent bytes for this app's uid, as reported by the system.
     */
    private static long getTotalBytes() {
        return TrafficStats.getUidRxBytes(android.os.Process.myUid()) +
                TrafficStats.getUidTxBytes(android.os.Process.myUid());
    }

    /**
     * Each call returns one reference taken by getInstance and detaches that owner's observers.
     * The final call also releases the client itself, cancels pending tasks, returns the shared
     * monitors and clears the singleton, so the next getInstance builds a fresh client. An
     * unmatched call is logged and ignored.
     */
    @Override
    public void release(Object owner) {
        if (instanceCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        events.detachObservers(owner);

        instanceCount--;
        if (instanceCount == 0) {
            super.release(this);

            cancelAll();

            streamReader.release(this);
            connectivity.release(this);
            unmeteredMonitor.release(this);

            instance = null;
        }
    }

    public enum RequestStatus {
        UNKNOWN,
        SUCCESS,
        FAILED,
        BUSY,
        CANCELED,
        NOT_CONNECTED,
        TRAFFIC,
        ROAMING,
        UNABLE_TO_CONNECT,
        UNABLE_TO_SEND,
        UNABLE_TO_READ
    }

    // класс состояния
    private static final class TrafficState
            extends BinarySerialized {
        private static final long classId = AppContextHolder.getAppVersion();

        /**
         * Bytes seen since the system counters last started; totalBytes holds the sum from earlier
         * counter periods.
         */
        public long sessionBytes;
        public long totalBytes;

        public TrafficState(String cacheKey) {
            super(cacheKey);
        }
    }

    // минимальный класс для хранения конфигурации
    private final class ClientCertificate {
        public String keyStoreBase64;
        public String password;

        public ClientCertificate(@NonNull String keyStoreBase64, @NonNull String password) {
            this.keyStoreBase64 = keyStoreBase64;
            this.password = password;
        }
    }

    /**
     * Building a task also starts it through Environment.runTask, so creating one in enqueue
     * launches the request.
     */
    private final class RequestTask
            extends Environment.Task {

        public final String key;
        public final String url;

        private final String body;
        private final HashMap<String, String> headers;

        /**
         * Set by cancel from another thread; it is checked before connecting and again at
         * delivery, where it turns any outcome into CANCELED.
         */
        private boolean cancelled;
        private HttpURLConnection connection;

        private RequestTask(String body, HashMap<String, String> headers, String url, String key) {
            super(key + ": " + url);

            this.key = key;
            this.url = url;
            this.body = body;
            this.headers = headers;

            cancelled = false;
            connection = null;

            Environment.runTask(this, new Object[0]);
        }

        /**
         * Runs three stages inside the labelled block: connect, write the body, read the answer. A
         * failing stage records UNABLE_TO_CONNECT, UNABLE_TO_SEND or UNABLE_TO_READ and breaks
         * out, which skips the later stages; an early cancel leaves status null. Unknown hosts are
         * reported but not logged. The outcome is then posted for delivery through the client.
         */
        @RequiresPermission("android.permission.ACCESS_WIFI_STATE")
        @Override
        protected void execute() {
            byte[] readBytes = null;
            TraceEvent<RequestStatus> status = null;

            request:
            {
                try {
                    if (cancelled) {
                        // считаем, что снаружи сработал cancel()
                        break request;
                    }

                    connection = openConnection(url);

                    // Headers are set before connect, because request properties cannot be changed
                    // once the connection is open.
                    for (Map.Entry<String, String> pair : headers.entrySet()) {
                        connection.setRequestProperty(pair.getKey(), pair.getValue());
                    }

                    // This is set after openConnection(), so with a certificate it replaces the
                    // factory installed there for API < 21.
                    if (connection instanceof HttpsURLConnection && certificate != null) {
                        SSLSocketFactory sf = createSocketFactory();
                        ((HttpsURLConnection) connection).setSSLSocketFactory(sf);
                    }

                    connection.connect();
                } catch (Exception ex) {
                    if (!(ex instanceof UnknownHostException)) {
                        Diagnostics.logException(ex);
                    }

                    status = new TraceEvent<>(HttpClient.this,
                            RequestStatus.UNABLE_TO_CONNECT, "error: " + ex);
                    break request;
                }

                try {
                    OutputStream os = connection.getOutputStream();
                    // The body is encoded in the platform default charset.
                    os.write(body.getBytes());
                    os.close();
                } catch (Exception ex) {
                    if (!(ex instanceof UnknownHostException)) {
                        Diagnostics.logException(ex);
                    }
                    connection.disconnect();

                    status = new TraceEvent<>(HttpClient.this,
                            RequestStatus.UNABLE_TO_SEND, "error: " + ex);
                    break request;
                }

                try {
                    // Codes 200 to 399 read the normal stream and any other code reads the error
                    // stream, so the body of a 404 is still captured as the response.
                    int responseCode = connection.getResponseCode();
                    InputStream inputStream =
                            (responseCode >= 200 && responseCode < 400)
                                    ? connection.getInputStream()
                                    : connection.getErrorStream();

                    // сохраняем ответ. An error answer without a body has no error stream, and
                    // reads as an empty body.
                    readBytes = new byte[0];
                    if (inputStream != null) {
                        readBytes = streamReader.readAll(inputStream);
                        inputStream.close();
                    }
                    connection.disconnect();
                } catch (Exception ex) {
                    if (!(ex instanceof UnknownHostException)) {
                        Diagnostics.logException(ex);
                    }
                    connection.disconnect();

                    status = new TraceEvent<>(HttpClient.this,
                            RequestStatus.UNABLE_TO_READ, "error: " + ex);
                    break request;
                }

                status = new TraceEvent<>(HttpClient.this, RequestStatus.SUCCESS);
            }

            // Copied into finals so that the posted callback can capture them.
            final byte[] finalBytes = readBytes;
            final TraceEvent<RequestStatus> finalStatus = status;

            Environment.post(new Runnable() {
                @Override
                public void run() {
                    // The key is freed before the release check, so the same key can be enqueued
                    // again even after release. The task's thread reads the map in openConnection.
                    synchronized (HttpClient.this) {
                        pendingRequests.remove(key);
                    }

                    // объект может быть попросту освобожден
                    if (HttpClient.this.isReleased()) {
                        return;
                    }

                    responseBody = finalBytes;
                    tag = key;

                    // если был вызыван метод cancel()
                    if (!cancelled) {
                        result = finalStatus;
                    } else {
                        result = new TraceEvent<>(HttpClient.this, RequestStatus.CANCELED);
                    }

                    try {
                        // Code and headers are read again from the connection; if the task stopped
                        // before a connection existed, or the connection cannot answer, the
                        // exception leaves responseCode at -1.
                        responseCode = connection.getResponseCode();
                        responseHeaders = connection.getHeaderFields();
                    } catch (Exception ex) {
                        if (!(ex instanceof UnknownHostException)) {
                            Diagnostics.logException(ex);
                        }
                        responseCode = -1;
                    }

                    // Observers run only while the client is still alive, after all result fields
                    // are set.
                    events.invokeAll();
                }
            });
        }

        /**
         * The flag alone stops a task that has not connected yet. Once a connection exists, it is
         * also disconnected on a separate task, so the in-flight request is cut off without the
         * caller running the disconnect itself.
         */
        public void cancel() {
            cancelled = true;

            if (connection != null) {
                // отключение выполняется отдельной задачей
                Environment.runTask(new Environment.Task() {
                    @Override
                    protected void execute() {
                        connection.disconnect();
                    }
                }, new Object[0]);
            }
        }
    }
}
