/*
 * Stand-in for the backend server (not part of the SDK): the in-memory state of BackendServer, its
 * data file and its crypto. Accounts, codes, sessions, tag types, tags with their history, pending
 * acks, backups and reports live here; nothing is kept on disk. Blocks are encrypted and signed with
 * the SDK's CryptoUtils rules: AES/CBC/PKCS5Padding, and the mac is HmacSHA256 keyed with the cipher
 * text over iv followed by plain. Hex is upper case.
 */
package com.lannetro.stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the server's state in maps keyed by id or token, filled by the constructor from a
 * properties file that supplies the service account, the token lifetime, the converter master key,
 * the SDK settings and the tag types; any parse failure there comes out as an IOException naming
 * the file. Sessions are looked up by token and removed only when read after now(), which is the
 * system time plus clockOffset, has passed their expireAt. device() builds a tag's credential JSON
 * from its type's fields and a fresh random card key, and record() adds a history entry and marks
 * the tag as changed on its owner's account. encryptForAck() files each reply's cipher text in
 * pending under the hex of the SHA-256 of its random secret. block() and open() seal and check
 * every key block with AES and an HMAC keyed by the cipher text.
 */
final class BackendStore {

    // KeyType ordinals of the SDK
    static final int CONVERTER_MASTER = 1, BITMAP_DERIVED = 2, CLIENT_KEY = 3, CLIENT_DERIVED_PASSWORD = 4;
    // TagStatus ordinals of the SDK
    static final int REGISTERED = 2, PENDING = 3, REFUNDED = 4, DELETED = 5;

    static final class Account {
        long id;
        String username, password, email, mobile, activationCode, resetCode;
        boolean active;
        byte[] cdpk = random(16);
        byte[] backup;
        final LinkedHashSet<Long> changedTags = new LinkedHashSet<>();
    }

    static final class Session {
        String token, deviceId;
        long userId, expireAt;
    }

    static final class TagType {
        long id;
        String name;
        long validityMs;
        JSONArray fields = new JSONArray(), categories = new JSONArray();
    }

    static final class Tag {
        long id, userId;
        TagType type;
        JSONObject device;
        final List<JSONObject> history = new ArrayList<>();
    }

    /** An issued ENCRYPTED_DATA reply waiting for its ack, found by the hex of its outer signature. */
    static final class Pending {
        int ackType;
        long userId;
        byte[] cipherText;
        JSONObject device;
    }

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Long, TagType> tagTypes = new LinkedHashMap<>();
    final Map<Long, Tag> tags = new LinkedHashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    final List<JSONObject> reports = new ArrayList<>();
    final byte[] serverKey = random(16);
    byte[] converterMasterKey = random(16);
    JSONObject sdkSettings;
    long tokenLifetimeMs = 60 * 60 * 1000L;
    long clockOffset;
    private long nextUserId = 1, nextTagId = 1001;

    BackendStore(File dataFile) throws IOException {
        try {
            load(dataFile);
        } catch (JSONException | RuntimeException e) {
            throw new IOException("bad data file " + dataFile + ": " + e, e);
        }
    }

    private void load(File dataFile) throws IOException, JSONException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(dataFile);
        try {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        Account service = addAccount(p.getProperty("username"), p.getProperty("password"),
                p.getProperty("email"), p.getProperty("phone"));
        service.active = true;
        if (p.getProperty("tokenLifetimeMinutes") != null)
            tokenLifetimeMs = Long.parseLong(p.getProperty("tokenLifetimeMinutes").trim()) * 60 * 1000L;
        if (p.getProperty("converterMasterKey") != null)
            converterMasterKey = unhex(p.getProperty("converterMasterKey").trim());
        if (p.getProperty("sdkSettings") != null)
            sdkSettings = new JSONObject(p.getProperty("sdkSettings"));
        for (String id : p.getProperty("tagTypes", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            String prefix = "tagType." + id.trim() + ".";
            TagType t = new TagType();
            t.id = Long.parseLong(id.trim());
            t.name = p.getProperty(prefix + "name");
            t.validityMs = Long.parseLong(p.getProperty(prefix + "validityDays", "30").trim()) * 24 * 3600 * 1000L;
            // fields: id:name:hexValue, comma separated
            for (String f : p.getProperty(prefix + "fields", "").split(",")) {
                if (f.trim().isEmpty()) continue;
                String[] parts = f.trim().split(":");
                t.fields.put(new JSONObject().put("id", Integer.parseInt(parts[0]))
                        .put("name", parts[1]).put("value", hex(unhex(parts[2]))));
            }
            for (String c : p.getProperty(prefix + "categories", "").split(",")) {
                if (!c.trim().isEmpty()) t.categories.put(Integer.parseInt(c.trim()));
            }
            tagTypes.put(t.id, t);
        }
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---------------------------------------------------------------- accounts and sessions

    Account addAccount(String username, String password, String email, String mobile) {
        Account a = new Account();
        a.id = nextUserId++;
        a.username = username;
        a.password = password;
        a.email = email;
        a.mobile = mobile;
        accounts.put(a.id, a);
        return a;
    }

    Account byUsername(String username) {
        for (Account a : accounts.values()) if (a.username.equals(username)) return a;
        return null;
    }

    Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    Account byMobile(String mobile) {
        for (Account a : accounts.values()) if (a.mobile.equals(mobile)) return a;
        return null;
    }

    /** The account an email or a mobile names (an empty one is left out); both given must name the same one. */
    Account byContact(String email, String mobile) {
        Account a = email.isEmpty() ? byMobile(mobile) : byEmail(email);
        return a != null && (mobile.isEmpty() || a.mobile.equals(mobile)) ? a : null;
    }

    static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** The live session of a token, or null when the token is unknown or past its expiry. */
    Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s != null && now() > s.expireAt) {
            sessions.remove(token);
            return null;
        }
        return s;
    }

    List<Session> sessionsOf(long userId) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values())
            if (s.userId == userId && now() <= s.expireAt) list.add(s);
        return list;
    }

    void endSessions(long userId) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); )
            if (it.next().userId == userId) it.remove();
    }

    /** A token of the form A.B.C; B is standard Base64 of JSON that holds the userId. */
    Session newSession(Account a, String deviceId) throws JSONException {
        Session s = new Session();
        s.userId = a.id;
        s.deviceId = deviceId;
        s.expireAt = now() + tokenLifetimeMs;
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(new JSONObject().put("userId", a.id).put("iat", now())
                .put("exp", s.expireAt).put("nonce", hex(random(8))).toString().getBytes(StandardCharsets.UTF_8));
        s.token = head + "." + body + "." + hex(hmac(serverKey, (head + "." + body).getBytes(StandardCharsets.UTF_8)));
        sessions.put(s.token, s);
        return s;
    }

    /** cdpk, cdpkEnc, cdpkEncCMK and signatures of the account, as LOGIN and CHANGE_PASSWORD send them. */
    JSONObject keys(Account a, JSONObject reply) throws JSONException {
        reply.put("cdpk", hex(a.cdpk));
        reply.put("cdpkEnc", block(CLIENT_DERIVED_PASSWORD, serverKey, cdpkPlain(a)));
        reply.put("cdpkEncCMK", block(CONVERTER_MASTER, converterMasterKey, a.cdpk));
        JSONArray signatures = new JSONArray();
        for (int command = 1; command <= 20; command++)
            signatures.put(new JSONObject().put("key", command).put("value", hex(hmac(a.cdpk, new byte[]{(byte) command}))));
        reply.put("signatures", signatures);
        return reply;
    }

    /** The plain text of cdpkEnc: the user id (8 bytes, little-endian), then the cdpk. */
    static byte[] cdpkPlain(Account a) {
        return concat(le(a.id, 8), a.cdpk);
    }

    // ---------------------------------------------------------------- tags

    Tag tagOf(long userId, long tagId) {
        Tag t = tags.get(tagId);
        return t != null && t.userId == userId ? t : null;
    }

    boolean holdsLiveTag(long userId, long typeId) throws JSONException {
        for (Tag t : tags.values()) {
            int status = t.device.getInt("status");
            if (t.userId == userId && t.type.id == typeId && (status == REGISTERED || status == PENDING)) return true;
        }
        return false;
    }

    long nextTagId() {
        return nextTagId++;
    }

    /** A Device JSON with fresh credential data: uid, validity window, card key blocks and signature. */
    JSONObject device(long id, TagType type, byte[] uid, JSONArray meta) throws JSONException {
        long from = now(), to = from + type.validityMs;
        byte[] cardKey = random(16);
        byte[] fieldBytes = new byte[0];
        JSONArray map = new JSONArray();
        for (int i = 0; i < type.fields.length(); i++) {
            JSONObject f = type.fields.getJSONObject(i);
            byte fieldId = (byte) f.getInt("id");
            byte[] value = unhex(f.getString("value"));
            fieldBytes = concat(fieldBytes, new byte[]{fieldId, (byte) value.length}, value);
            byte[] derived = java.util.Arrays.copyOf(hmac(cardKey, new byte[]{fieldId}), 16);
            map.put(new JSONObject().put("key", fieldId)
                    .put("value", new JSONObject().put("key", BITMAP_DERIVED).put("data", hex(derived))));
        }
        JSONObject data = new JSONObject()
                .put("uid", hex(uid)).put("from", from).put("to", to)
                .put("ck", block(CONVERTER_MASTER, converterMasterKey, cardKey))
                .put("fields", block(CLIENT_KEY, cardKey, fieldBytes))
                .put("map", map)
                .put("signature", hex(hmac(converterMasterKey, concat(uid, le(from, 8), le(to, 8)))));
        JSONObject lockRecord = new JSONObject().put("id", type.id).put("name", type.name).put("fields", type.fields);
        return new JSONObject().put("id", String.valueOf(id)).put("type", lockRecord).put("name", type.name)
                .put("data", data).put("categories", type.categories).put("status", REGISTERED)
                .put("meta", meta == null ? new JSONArray() : meta);
    }

    void record(Tag tag, String event) throws JSONException {
        tag.history.add(new JSONObject().put("event", event).put("time", now()));
        Account a = accounts.get(tag.userId);
        if (a != null) a.changedTags.add(tag.id);
    }

    /**
     * Encrypts a reply for a later ack. With md5Key the AES key is MD5(S) (tag and update replies),
     * otherwise S itself (restore). Returns the ENCRYPTED_DATA body; the cipher text waits in pending.
     */
    JSONObject encryptForAck(int ackType, long userId, byte[] plain, JSONObject device, boolean md5Key) throws JSONException {
        byte[] s = random(md5Key ? 32 : 16), iv = random(16);
        byte[] cipherText = aes(Cipher.ENCRYPT_MODE, md5Key ? digest("MD5", s) : s, iv, plain);
        byte[] signature = digest("SHA-256", s);
        Pending p = new Pending();
        p.ackType = ackType;
        p.userId = userId;
        p.cipherText = cipherText;
        p.device = device;
        pending.put(hex(signature), p);
        JSONObject block = new JSONObject().put("key", CLIENT_KEY).put("data", hex(s)).put("iv", hex(iv))
                .put("signature", hex(hmac(cipherText, concat(iv, plain))));
        return new JSONObject().put("data", block).put("signature", hex(signature));
    }

    // ---------------------------------------------------------------- crypto and bytes

    static final SecureRandom RANDOM = new SecureRandom();

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A SignedKeyBlock: data = AES/CBC(key, iv, plain), signature = HmacSHA256(data, iv + plain). */
    static JSONObject block(int keyType, byte[] key, byte[] plain) throws JSONException {
        byte[] iv = random(16);
        byte[] cipherText = aes(Cipher.ENCRYPT_MODE, key, iv, plain);
        return new JSONObject().put("key", keyType).put("data", hex(cipherText)).put("iv", hex(iv))
                .put("signature", hex(hmac(cipherText, concat(iv, plain))));
    }

    /** The plain text of a block made by block(), or null when it does not decrypt or verify. */
    static byte[] open(JSONObject block, byte[] key) {
        try {
            byte[] cipherText = unhex(block.getString("data")), iv = unhex(block.getString("iv"));
            byte[] plain = aes(Cipher.DECRYPT_MODE, key, iv, cipherText);
            return MessageDigest.isEqual(hmac(cipherText, concat(iv, plain)), unhex(block.getString("signature"))) ? plain : null;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }

    /** Little-endian, as the SDK's ByteSerializer writes numbers. */
    static byte[] le(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size && i < 8; i++) b[i] = (byte) (value >>> (8 * i));
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
