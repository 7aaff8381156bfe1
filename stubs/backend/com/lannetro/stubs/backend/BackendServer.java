/*
 * Stand-in for the backend server that the RF converter SDK talks to (the real one is not in the
 * code and can't be had). One endpoint: every request is an HTTP POST of a JSON body whose "type" is
 * the SDK's RequestType ordinal; every reply is JSON whose "type" is an EntityType ordinal, errors
 * are {"type":2,"description","code","status"} with the HTTP code the SDK's handlers read, and every
 * reply carries the Server-Time header (epoch ms). The work is done for real, in memory
 * (BackendStore). It listens on 127.0.0.1, port 18089 unless told otherwise.
 *
 * The HTTP layer is a small HTTP/1.1 server on a ServerSocket rather than com.sun.net.httpserver:
 * that server rewrites header names to "Server-time", and the JVM's HttpURLConnection that the SDK
 * runs on under Robolectric looks the header up case-sensitively as "Server-Time".
 *
 * Start alone: java -cp <classes>:<android-all jar> com.lannetro.stubs.backend.BackendServer [port [data file]]
 */
package com.lannetro.stubs.backend;

import com.lannetro.stubs.backend.BackendStore.Account;
import com.lannetro.stubs.backend.BackendStore.Pending;
import com.lannetro.stubs.backend.BackendStore.Session;
import com.lannetro.stubs.backend.BackendStore.Tag;
import com.lannetro.stubs.backend.BackendStore.TagType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    public static final int DEFAULT_PORT = 18089;

    // RequestType ordinals of the SDK
    private static final int LOGIN = 1, LOGOUT = 2, REGISTER = 3, GENERATE_TAG = 4, GET_TAG_TYPES = 6, REPORTS = 7,
            BACKUP = 16, RESTORE = 17, REMOVE_TAG = 18, UPDATE_TAG = 19, QUERY_TAG = 20, FORGOT_PASSWORD = 21,
            RESET_PASSWORD = 22, CHANGE_PASSWORD = 23, ACTIVATE = 24, UPDATE_CLIENT = 25, GET_TAG_HISTORY = 28,
            REFUND_TAG = 29, HEART_BIT = 30, RESTORE_ACK = 31, TAG_ACK = 32, UPDATE_ACK = 33, VALIDATE = 34;
    // EntityType ordinals of the SDK
    private static final int SIMPLE = 1, ERROR = 2, INVALID_ENTITY = 3, TAG = 5, TAG_TYPES = 7, REPORTS_REPLY = 8,
            ENCRYPTED_DATA = 11, CLIENT_LOGIN = 12, CHANGED_KEYS = 13, HISTORY = 14, HEART_BEAT = 15, DATA_ACK = 16,
            VALIDATED = 17;
    // AccountError ordinals of the SDK
    private static final int GENERAL_ERROR = 1, MOBILE_ALREADY_EXIST = 3, EMAIL_ALREADY_EXIST = 4;

    private final int port;
    private final BackendStore store;
    private ServerSocket socket;
    private ExecutorService workers;

    /** A reply: the HTTP code and the JSON body. */
    private static final class Reply extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    public BackendServer() throws IOException {
        this(DEFAULT_PORT);
    }

    public BackendServer(int port) throws IOException {
        this(port, defaultDataFile());
    }

    public BackendServer(int port, File dataFile) throws IOException {
        this.port = port;
        this.store = new BackendStore(dataFile);
    }

    /** stubs/backend/account.properties under the working folder, or the file the backend.data property names. */
    private static File defaultDataFile() {
        String path = System.getProperty("backend.data");
        return path != null ? new File(path) : new File(System.getProperty("user.dir"), "stubs/backend/account.properties");
    }

    public synchronized BackendServer start() throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newCachedThreadPool();
        final ServerSocket listening = socket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket client = listening.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "backend-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("[backend] listening on http://127.0.0.1:" + socket.getLocalPort() + "/");
        return this;
    }

    public synchronized void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        if (workers != null) workers.shutdownNow();
    }

    public int getPort() {
        return socket != null ? socket.getLocalPort() : port;
    }

    /** The activation code last issued to the account, or null. */
    public String getActivationCode(String username) {
        synchronized (store) {
            Account a = store.byUsername(username);
            return a == null ? null : a.activationCode;
        }
    }

    /** The password-reset code last issued to the account, or null. */
    public String getResetCode(String username) {
        synchronized (store) {
            Account a = store.byUsername(username);
            return a == null ? null : a.resetCode;
        }
    }

    /** Moves the server's clock (Server-Time, token expiry) by ms. */
    public void advanceClock(long ms) {
        synchronized (store) {
            store.clockOffset += ms;
        }
    }

    /** Replaces the settings (sdkSettings) that the next login, and a heartbeat of another version, send. */
    public void setSdkSettings(JSONObject settings) {
        synchronized (store) {
            store.sdkSettings = settings;
        }
    }

    /** The reports received so far, in order of arrival. */
    public List<JSONObject> getReports() {
        synchronized (store) {
            return new ArrayList<>(store.reports);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer server = args.length > 1 ? new BackendServer(port, new File(args[1])) : new BackendServer(port);
        server.start();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String length = headers.get("Content-Length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) throw new IOException("body cut short");
                read += n;
            }
            Reply reply;
            long serverTime;
            synchronized (store) {
                reply = requestLine.startsWith("POST ") ? handle(body, headers)
                        : error(405, GENERAL_ERROR, "only POST is served");
                serverTime = store.now();
            }
            byte[] json = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            String head = "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + json.length + "\r\n"
                    + "Server-Time: " + serverTime + "\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(json);
            out.flush();
        } catch (Exception e) {
            System.out.println("[backend] connection failed: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return line.size() == 0 ? null : line.toString("ISO-8859-1");
            if (c != '\r') line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 422: return "Unprocessable Entity";
            default: return "Internal Server Error";
        }
    }

    // ---------------------------------------------------------------- dispatch

    private Reply handle(byte[] body, Map<String, String> headers) {
        int type = -1;
        Reply reply;
        try {
            JSONObject request;
            try {
                request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                type = request.getInt("type");
            } catch (JSONException e) {
                throw error(400, GENERAL_ERROR, "the body is not a JSON request with a type");
            }
            reply = ok(dispatch(type, request, headers));
        } catch (Reply r) {
            reply = r;
        } catch (JSONException e) {
            reply = invalid("body", "a field is missing or of the wrong kind: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, GENERAL_ERROR, "internal error: " + e);
        }
        System.out.println("[backend] request type " + type + " -> " + reply.status);
        return reply;
    }

    private JSONObject dispatch(int type, JSONObject req, Map<String, String> headers) throws Exception {
        switch (type) {
            case LOGIN: return login(req, headers);
            case REGISTER: return register(req);
            case ACTIVATE: return activate(req);
            case FORGOT_PASSWORD: return forgotPassword(req);
            case RESET_PASSWORD: return resetPassword(req);
            default: break;
        }
        Session session = store.session(headers.get("Authorization"));
        if (session == null) throw error(401, GENERAL_ERROR, "missing, unknown or expired token");
        Account account = store.accounts.get(session.userId);
        switch (type) {
            case LOGOUT:
                store.sessions.remove(session.token);
                return simple();
            case CHANGE_PASSWORD: return changePassword(account, req);
            case UPDATE_CLIENT: return updateClient(account, req);
            case HEART_BIT: return heartbeat(req);
            case GET_TAG_TYPES: return tagTypes();
            case GENERATE_TAG: return generateTag(account, req);
            case UPDATE_TAG: return updateTag(account, req);
            case TAG_ACK:
            case UPDATE_ACK:
            case RESTORE_ACK: return acknowledge(account, type, req);
            case QUERY_TAG: return typed(TAG).put("tag", ownTag(account, req).device);
            case REFUND_TAG: return refundTag(account, req);
            case REMOVE_TAG: return removeTag(account, req);
            case GET_TAG_HISTORY: return history(account, req);
            case BACKUP: return backup(account, req);
            case RESTORE: return restore(account);
            case REPORTS: return reports(req);
            case VALIDATE: return validate(account, req);
            default: throw error(400, GENERAL_ERROR, "request type " + type + " is not served");
        }
    }

    // ---------------------------------------------------------------- account operations

    private JSONObject login(JSONObject req, Map<String, String> headers) throws Exception {
        require(req, "username", "password");
        Account a = store.byUsername(req.getString("username"));
        if (a == null || !a.password.equals(req.getString("password")))
            throw error(401, GENERAL_ERROR, "wrong username or password");
        if (!a.active) throw error(403, GENERAL_ERROR, "the account is not activated");
        String device = headers.containsKey("Device-ID") ? headers.get("Device-ID") : "";
        if (!req.optBoolean("moveAccount", false)) {
            for (Session s : store.sessionsOf(a.id))
                if (!s.deviceId.isEmpty() && !device.isEmpty() && !s.deviceId.equals(device))
                    throw error(409, GENERAL_ERROR, "the account is logged on another device");
        }
        store.endSessions(a.id);
        Session s = store.newSession(a, device);
        JSONObject reply = store.keys(a, typed(CLIENT_LOGIN).put("token", s.token).put("expireAt", s.expireAt));
        reply.put("did", BackendStore.block(BackendStore.CONVERTER_MASTER, store.converterMasterKey,
                BackendStore.concat(BackendStore.le(a.id, 8), device.getBytes(StandardCharsets.UTF_8))));
        if (store.sdkSettings != null) reply.put("sdkSettings", store.sdkSettings);
        reply.put("tagUpdate", new JSONArray(a.changedTags));
        a.changedTags.clear();
        return reply;
    }

    private JSONObject register(JSONObject req) throws Exception {
        require(req, "username", "password", "mobile");
        String email = req.optString("email", ""); // the SDK lets a phone alone register
        if (store.byUsername(req.getString("username")) != null)
            throw error(409, GENERAL_ERROR, "the username is taken");
        if (!email.isEmpty() && store.byEmail(email) != null)
            throw error(409, EMAIL_ALREADY_EXIST, "the email is taken");
        if (store.byMobile(req.getString("mobile")) != null)
            throw error(409, MOBILE_ALREADY_EXIST, "the mobile is taken");
        Account a = store.addAccount(req.getString("username"), req.getString("password"), email, req.getString("mobile"));
        a.activationCode = BackendStore.newCode();
        System.out.println("[backend] activation code for " + a.username + " (" + a.email + ", " + a.mobile + "): " + a.activationCode);
        return simple();
    }

    private JSONObject activate(JSONObject req) throws Exception {
        require(req, "pinCode");
        Account a = contact(req);
        if (a.active) throw error(409, GENERAL_ERROR, "the account is already active");
        if (!req.getString("pinCode").equals(a.activationCode)) throw error(401, GENERAL_ERROR, "wrong activation code");
        a.active = true;
        a.activationCode = null;
        return simple();
    }

    private JSONObject forgotPassword(JSONObject req) throws Exception {
        Account a = contact(req);
        if (!a.active) throw error(401, GENERAL_ERROR, "the account is not activated");
        a.resetCode = BackendStore.newCode();
        System.out.println("[backend] password reset code for " + a.username + " (" + a.email + ", " + a.mobile + "): " + a.resetCode);
        return simple();
    }

    private JSONObject resetPassword(JSONObject req) throws Exception {
        require(req, "pinCode", "password");
        Account a = contact(req);
        if (a.resetCode == null || !req.getString("pinCode").equals(a.resetCode))
            throw error(401, GENERAL_ERROR, "wrong reset code");
        a.password = req.getString("password");
        a.resetCode = null;
        a.cdpk = BackendStore.random(16);
        store.endSessions(a.id);
        return simple();
    }

    private JSONObject changePassword(Account a, JSONObject req) throws Exception {
        require(req, "currentPassword", "newPassword");
        if (!a.password.equals(req.getString("currentPassword"))) throw error(403, GENERAL_ERROR, "wrong current password");
        a.password = req.getString("newPassword");
        a.cdpk = BackendStore.random(16);
        return store.keys(a, typed(CHANGED_KEYS));
    }

    private JSONObject updateClient(Account a, JSONObject req) throws Exception {
        String email = req.optString("email", ""), mobile = req.optString("mobile", "");
        if (email.isEmpty() && mobile.isEmpty()) throw invalid("email", "an email or a mobile is required");
        Account other = email.isEmpty() ? null : store.byEmail(email);
        if (other != null && other != a) throw error(409, EMAIL_ALREADY_EXIST, "the email is taken");
        other = mobile.isEmpty() ? null : store.byMobile(mobile);
        if (other != null && other != a) throw error(409, MOBILE_ALREADY_EXIST, "the mobile is taken");
        if (!email.isEmpty()) a.email = email;
        if (!mobile.isEmpty()) a.mobile = mobile;
        return simple();
    }

    private JSONObject heartbeat(JSONObject req) throws Exception {
        JSONObject reply = typed(HEART_BEAT);
        if (store.sdkSettings != null && store.sdkSettings.optInt("version", 0) != req.optInt("version", 0))
            reply.put("sdkSettings", store.sdkSettings);
        return reply;
    }

    private Account contact(JSONObject req) throws Exception {
        // The SDK sends an email, a mobile or both (either may be empty, not both).
        String email = req.optString("email", ""), mobile = req.optString("mobile", "");
        if (email.isEmpty() && mobile.isEmpty()) throw invalid("email", "an email or a mobile is required");
        Account a = store.byContact(email, mobile);
        if (a == null) throw error(404, GENERAL_ERROR, "no account with that email and mobile");
        return a;
    }

    // ---------------------------------------------------------------- tag operations

    private JSONObject tagTypes() throws Exception {
        JSONArray types = new JSONArray();
        for (TagType t : store.tagTypes.values())
            types.put(new JSONObject().put("id", t.id).put("name", t.name).put("fields", t.fields));
        return typed(TAG_TYPES).put("types", types);
    }

    private JSONObject generateTag(Account a, JSONObject req) throws Exception {
        require(req, "tagType");
        TagType type = store.tagTypes.get(number(req, "tagType"));
        if (type == null) throw error(404, GENERAL_ERROR, "no such tag type");
        if (store.holdsLiveTag(a.id, type.id)) throw error(409, GENERAL_ERROR, "the user already holds a tag of this type");
        JSONObject device = store.device(store.nextTagId(), type, BackendStore.random(7), req.optJSONArray("meta"));
        return encrypted(TAG_ACK, a, device.toString().getBytes(StandardCharsets.UTF_8), device);
    }

    private JSONObject updateTag(Account a, JSONObject req) throws Exception {
        Tag tag = ownTag(a, req);
        int status = tag.device.getInt("status");
        if (status == BackendStore.REFUNDED || status == BackendStore.DELETED)
            throw invalid("tag", "the tag is refunded or removed");
        JSONArray meta = tag.device.optJSONArray("meta");
        if (req.optJSONArray("meta") != null) meta = req.getJSONArray("meta");
        byte[] uid = BackendStore.unhex(tag.device.getJSONObject("data").getString("uid"));
        JSONObject device = store.device(tag.id, tag.type, uid, meta);
        return encrypted(UPDATE_ACK, a, device.toString().getBytes(StandardCharsets.UTF_8), device);
    }

    private JSONObject acknowledge(Account a, int ackType, JSONObject req) throws Exception {
        require(req, "signature");
        Pending p = store.pending.get(req.getString("signature").toUpperCase());
        if (p == null || p.userId != a.id || p.ackType != ackType) throw error(404, GENERAL_ERROR, "nothing to acknowledge");
        // The SDK keeps its block until it has opened the reply and acks it again on a retry: the
        // first ack does the work, every ack gets the key.
        if (ackType == TAG_ACK && store.tagOf(a.id, Long.parseLong(p.device.getString("id"))) == null) {
            if (store.holdsLiveTag(a.id, p.device.getJSONObject("type").getLong("id")))
                throw error(409, GENERAL_ERROR, "the user already holds a tag of this type");
            Tag tag = new Tag();
            tag.id = Long.parseLong(p.device.getString("id"));
            tag.userId = a.id;
            tag.type = store.tagTypes.get(p.device.getJSONObject("type").getLong("id"));
            tag.device = p.device;
            store.tags.put(tag.id, tag);
            store.record(tag, "ISSUED");
        } else if (ackType == UPDATE_ACK) {
            Tag tag = store.tagOf(a.id, Long.parseLong(p.device.getString("id")));
            if (tag == null) throw error(404, GENERAL_ERROR, "the tag is gone");
            if (tag.device != p.device) store.record(tag, "UPDATED");
            tag.device = p.device;
        }
        return typed(DATA_ACK).put("key", BackendStore.hex(p.cipherText));
    }

    private JSONObject refundTag(Account a, JSONObject req) throws Exception {
        Tag tag = ownTag(a, req);
        if (tag.device.getInt("status") != BackendStore.REGISTERED && tag.device.getInt("status") != BackendStore.PENDING)
            throw error(409, GENERAL_ERROR, "the tag is already refunded or removed");
        tag.device.put("status", BackendStore.REFUNDED);
        store.record(tag, "REFUNDED");
        return typed(TAG).put("tag", tag.device);
    }

    private JSONObject removeTag(Account a, JSONObject req) throws Exception {
        Tag tag = ownTag(a, req);
        tag.device.put("status", BackendStore.DELETED);
        store.record(tag, "REMOVED");
        return simple();
    }

    /** The user's tag named by the request's "tag" Device; 422 without one, 403 when it is not the user's. */
    private Tag ownTag(Account a, JSONObject req) throws Exception {
        require(req, "tag");
        JSONObject device = req.optJSONObject("tag");
        if (device == null || !device.has("id")) throw invalid("tag", "the tag has no id");
        Tag tag = store.tagOf(a.id, number(device, "id"));
        if (tag == null || tag.device.getInt("status") == BackendStore.DELETED)
            throw error(403, GENERAL_ERROR, "the tag does not belong to the user");
        return tag;
    }

    private JSONObject history(Account a, JSONObject req) throws Exception {
        require(req, "id", "from", "to");
        long from = number(req, "from"), to = number(req, "to");
        if (from > to) throw invalid("from", "from is after to");
        Tag tag = store.tagOf(a.id, number(req, "id"));
        if (tag == null) throw error(404, GENERAL_ERROR, "no such tag");
        JSONArray items = new JSONArray();
        for (JSONObject event : tag.history) {
            long time = event.getLong("time");
            if (time < from || time > to) continue;
            // NamedItem: id = the entry's number, name = event@time (unique), value = the time, 8 bytes little-endian
            items.put(new JSONObject().put("id", items.length() + 1).put("name", event.getString("event") + "@" + time)
                    .put("value", BackendStore.hex(BackendStore.le(time, 8))));
        }
        return typed(HISTORY).put("history", items);
    }

    // ---------------------------------------------------------------- backup, reports, validation

    private JSONObject backup(Account a, JSONObject req) throws Exception {
        require(req, "signature", "data");
        byte[] plain;
        try {
            plain = Base64.getDecoder().decode(req.getString("data"));
        } catch (IllegalArgumentException e) {
            throw invalid("data", "data is not Base64");
        }
        if (!BackendStore.hex(BackendStore.digest("SHA-256", plain)).equalsIgnoreCase(req.getString("signature")))
            throw invalid("signature", "the signature is not the SHA-256 of the data");
        if (plain.length == 0) throw error(404, GENERAL_ERROR, "no tags to back up");
        if (plain[0] == (byte) 0xFF) {
            try {
                JSONArray tags = new JSONObject(new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8)).getJSONArray("tags");
                if (tags.length() == 0) throw error(404, GENERAL_ERROR, "no tags to back up");
            } catch (JSONException e) {
                throw invalid("data", "the backup is not a tag list");
            }
        }
        a.backup = plain;
        return simple();
    }

    private JSONObject restore(Account a) throws Exception {
        if (a.backup == null) throw error(404, GENERAL_ERROR, "no backup to restore");
        return encrypted(RESTORE_ACK, a, a.backup, null);
    }

    /**
     * ENCRYPTED_DATA whose cipher text waits for the ack: keyed by MD5(S) for a tag or an update
     * (the SDK's DataController), by S itself for a restore (BackupController).
     */
    private JSONObject encrypted(int ackType, Account a, byte[] plain, JSONObject device) throws Exception {
        JSONObject signed = store.encryptForAck(ackType, a.id, plain, device, ackType != RESTORE_ACK);
        return typed(ENCRYPTED_DATA).put("data", signed.get("data")).put("signature", signed.get("signature"));
    }

    private JSONObject reports(JSONObject req) throws Exception {
        require(req, "reports");
        JSONArray reports = req.optJSONArray("reports");
        if (reports == null || reports.length() == 0) throw invalid("reports", "no reports");
        long last = -1;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            if (report == null || !report.has("timestamp")) throw invalid("reports", "report " + i + " has no timestamp");
            last = Math.max(last, number(report, "timestamp"));
        }
        for (int i = 0; i < reports.length(); i++) store.reports.add(reports.getJSONObject(i));
        return typed(REPORTS_REPLY).put("lastReport", last);
    }

    /**
     * Check-in: the cdpkEnc from login must open to this user's current cdpk. The log is the
     * ValidationResult bytes (validatorTime, userTime, userId: 8 bytes each, little-endian; TriState
     * hasLocation; then latitude, longitude, accuracy as 8-byte doubles when TRUE), encrypted under
     * MD5(cdpk) as the SDK's RecordCipher opens it; the signature block is the same record for the
     * converter, under its master key.
     */
    private JSONObject validate(Account a, JSONObject req) throws Exception {
        require(req, "id", "cdpkEnc");
        number(req, "id");
        JSONObject cdpkEnc = req.optJSONObject("cdpkEnc");
        byte[] opened = cdpkEnc == null ? null : BackendStore.open(cdpkEnc, store.serverKey);
        if (opened == null || !java.util.Arrays.equals(opened, BackendStore.cdpkPlain(a)))
            throw invalid("cdpkEnc", "cdpkEnc is not this user's current key");
        long now = store.now();
        byte[] record = BackendStore.concat(BackendStore.le(now, 8), BackendStore.le(now, 8), BackendStore.le(a.id, 8));
        JSONObject location = req.optJSONObject("location");
        if (location != null && location.has("latitude") && location.has("longitude")) {
            record = BackendStore.concat(record, new byte[]{2},
                    BackendStore.le(Double.doubleToLongBits(location.getDouble("latitude")), 8),
                    BackendStore.le(Double.doubleToLongBits(location.getDouble("longitude")), 8),
                    BackendStore.le(Double.doubleToLongBits(location.optDouble("accuracy", 0)), 8));
        } else {
            record = BackendStore.concat(record, new byte[]{1});
        }
        return typed(VALIDATED)
                .put("log", BackendStore.block(BackendStore.CLIENT_DERIVED_PASSWORD, BackendStore.digest("MD5", a.cdpk), record))
                .put("signature", BackendStore.block(BackendStore.CONVERTER_MASTER, store.converterMasterKey, record));
    }

    // ---------------------------------------------------------------- replies

    private static JSONObject typed(int entityType) {
        try {
            return new JSONObject().put("type", entityType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject simple() {
        return typed(SIMPLE);
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, int code, String description) {
        try {
            return new Reply(status, typed(ERROR).put("description", description).put("code", code).put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 422 with the field at fault: an INVALID_ENTITY body. */
    private static Reply invalid(String field, String description) {
        try {
            return new Reply(422, typed(INVALID_ENTITY).put("description", description).put("code", GENERAL_ERROR)
                    .put("status", 422).put("errors", new JSONArray().put(new JSONObject().put("name", field).put("error", description))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void require(JSONObject req, String... fields) throws Exception {
        for (String f : fields)
            if (!req.has(f) || req.isNull(f) || req.optString(f).isEmpty()) throw invalid(f, f + " is required");
    }

    /** A whole number sent as a number or a numeric string. */
    private static long number(JSONObject json, String key) throws Exception {
        try {
            return Long.parseLong(json.get(key).toString());
        } catch (JSONException | NumberFormatException e) {
            throw invalid(key, key + " is not a whole number");
        }
    }
}
