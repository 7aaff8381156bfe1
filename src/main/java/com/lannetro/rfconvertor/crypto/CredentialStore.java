package com.lannetro.rfconvertor.crypto;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lannetro.rfconvertor.ble.report.DatabaseState;
import com.lannetro.rfconvertor.model.AppSettings;
import com.lannetro.rfconvertor.model.Device;
import com.lannetro.rfconvertor.model.ExpiringValue;
import com.lannetro.rfconvertor.model.KeyBundle;
import com.lannetro.rfconvertor.model.SignedData;
import com.lannetro.rfconvertor.model.TypedBlob;
import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;
import com.lannetro.tools.helpers.serializers.BinarySerialized;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reference-counted singleton holding the SDK's persistent values: device id, app key, settings,
 * session token, credentials, user keys, tags with their file keys, pending requests and the
 * pending restore. Every change is written through to the stored state at once.
 */
public final class CredentialStore extends ReleasableObject {

    public enum AuthResult {
        SUCCESS,
        WRONG_CREDENTIALS,
    }

    // The backend address is an application setting of the host app's manifest.
    private static final String ENDPOINT_KEY = "com.lannetro.rfconvertor.ENDPOINT";

    /**
     * Shared by getInstance and release; the instance lives while refCount is above 0.
     */
    private static CredentialStore instance;
    private static int refCount;

    private StoreState state = new StoreState();
    // Runtime values, set again on every start.
    private int slot;
    private String version;
    private boolean inBackground;

    private CredentialStore() {
        // Nothing stored yet (first run, or state of another app version): keep the new device id.
        if (!state.readState()) state.saveState();
    }

    /**
     * Each call must be matched by one release; the first call reads the stored state.
     */
    public static CredentialStore getInstance() {
        if (instance == null) instance = new CredentialStore();
        refCount++;
        return instance;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    public void setAppKey(String appKey) {
        state.appKey = appKey;
        persist();
    }

    public String getAppId() {
        return state.appKey;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSdkVersion() {
        return version;
    }

    public int getDeviceId() {
        return state.deviceId;
    }

    /**
     * Null when the manifest has no such key. A missing metaData bundle throws
     * NullPointerException, which is logged, and also gives null.
     */
    public String getEndpoint() {
        try {
            final Context context = AppContextHolder.getContext();
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(ENDPOINT_KEY);
        } catch (Exception ex) {
            Diagnostics.logException(ex);
            return null;
        }
    }

    // region settings and session

    /**
     * Never null: a login or heartbeat without settings falls back to the built-in values.
     */
    public AppSettings getSettings() {
        return state.settings;
    }

    public void setSettings(AppSettings settings) {
        state.settings = settings != null ? settings : new AppSettings();
        persist();
    }

    public ExpiringValue getAuthorization() {
        return state.token;
    }

    public ExpiringValue getToken() {
        return getAuthorization();
    }

    public void setToken(ExpiringValue token) {
        state.token = token;
        persist();
    }

    public void setLoggedIn(boolean loggedIn) {
        state.loggedIn = loggedIn;
        persist();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public String getUsername() {
        return state.username;
    }

    public void setUsername(String username) {
        state.username = username;
        persist();
    }

    public void setPassword(String password) {
        state.password = password;
        persist();
    }

    /**
     * Drops the credentials kept by save for the offline check.
     */
    public void removePassword() {
        state.savedPassword = null;
        persist();
    }

    /**
     * Offline check against the credentials kept by the last save.
     */
    public AuthResult verifyPassword(String username, String password) {
        // A null username or password throws NullPointerException. Before any save, savedUser is
        // null, so the result is WRONG_CREDENTIALS.
        return username.equals(state.savedUser) && password.equals(state.savedPassword)
                ? AuthResult.SUCCESS : AuthResult.WRONG_CREDENTIALS;
    }

    /**
     * The store holds the data of one user, the one of the last save.
     */
    public DatabaseState.DatabaseStatus checkDatabase(String user, boolean create) {
        // A null user throws here.
        if (user.equals(state.savedUser)) return DatabaseState.DatabaseStatus.DATABASE_FOUND;
        if (!create) return DatabaseState.DatabaseStatus.DATABASE_NOT_FOUND;
        // Switching to a new user keeps the tags, keys and requests already stored.
        state.savedUser = user;
        persist();
        return DatabaseState.DatabaseStatus.DATABASE_CREATED;
    }

    public KeyBundle getUserData() {
        return state.user;
    }

    public void setUserData(KeyBundle user) {
        state.user = user;
        persist();
    }

    /**
     * Keeps the logged-in user's data and credentials, so a later start finds its database.
     */
    public void save() {
        // Runs before the password copy, so a username other than savedUser takes over the saved
        // slot. A null username throws.
        checkDatabase(state.username, true);
        state.savedPassword = state.password;
        persist();
    }

    /**
     * Ends the session: the token and the user's keys are dropped. A pending restore is kept until
     * its ack succeeds (or clearStore), so ackRestore can still ack it after the next login.
     */
    public void lockStore() {
        // The username, the password and the saved credentials stay, so verifyPassword still works
        // offline after a lock.
        state.token = null;
        state.loggedIn = false;
        state.user = null;
        persist();
    }

    /**
     * Wipes everything but the device id and the app key.
     */
    public void clearStore() {
        // A new StoreState draws a fresh random device id, so the old one is copied over it.
        final StoreState cleared = new StoreState();
        cleared.deviceId = state.deviceId;
        cleared.appKey = state.appKey;
        state = cleared;
        persist();
    }

    // endregion

    // region tags

    public HashMap<Long, Device> getTagMap() {
        // This is the live map, not a copy. Changes made through it are written only on the next
        // persist, for example saveTags.
        return state.tags;
    }

    public HashMap<Long, Long> getTagTimestamps() {
        return state.tagTimestamps;
    }

    /**
     * Directory of the tag files, ending with a separator.
     */
    public String getTagDirectory() {
        return AppContextHolder.getContext().getFilesDir().getAbsolutePath() + "/tags/";
    }

    /**
     * The file name is the hex of the uid, so two tags with the same uid share one file and one
     * key.
     */
    public String fileNameFor(ArrayList<Byte> uid) {
        return CryptoUtils.toHex(uid);
    }

    /**
     * 0 when no key is stored for the file.
     */
    public long getTagKey(String fileName) {
        final Long key = state.tagKeys.get(fileName);
        return key == null ? 0L : key;
    }

    /**
     * Stores the tag with the key of its file. The tag's bytes are written to its file when the
     * file is missing or overwrite is set, and the file time XOR the key is kept for validation.
     */
    public void updateTag(Device tag, long key, boolean overwrite) {
        final String fileName = fileNameFor(tag.data.uid);
        final File file = new File(getTagDirectory() + fileName);
        // An existing file keeps its bytes unless overwrite is set; storeTag depends on this.
        if (overwrite || !file.exists()) {
            try {
                final ArrayList<Byte> bytes = new ArrayList<>();
                tag.writeTo(bytes);
                // Creates the tags folder on the first write. A failure shows up as the
                // FileOutputStream exception.
                file.getParentFile().mkdirs();
                final FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(CryptoUtils.toByteArray(bytes));
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                // A failed write is only logged; the tag and its key are still stored below.
                Diagnostics.logException(ex);
            }
        }
        state.tags.put(tag.id, tag);
        state.tagKeys.put(fileName, key);
        // lastModified is 0 when the file is missing, and then the key itself is stored. For
        // example, time 1000 and key 15 give 1000 ^ 15 = 999, and 999 ^ 15 gives 1000 back.
        state.tagTimestamps.put(tag.id, file.lastModified() ^ key);
        persist();
    }

    /**
     * Stores the tag under the key its file already has.
     */
    public void storeTag(Device tag) {
        // Uses the stored key, or 0 when there is none, and never rewrites the file.
        updateTag(tag, getTagKey(fileNameFor(tag.data.uid)), false);
    }

    public void saveTags() {
        persist();
    }

    /**
     * Returns the first match in HashMap order, which is unspecified when several tags share a
     * type. Returns null when none matches.
     */
    public Device findTag(long typeId) {
        for (Device tag : state.tags.values()) {
            if (tag.type.id == typeId) return tag;
        }
        return null;
    }

    /**
     * The tag file stays on disk; only the tag, its key and its time are dropped.
     */
    public boolean removeTag(long id) {
        final Device tag = state.tags.remove(id);
        if (tag == null) return false;
        state.tagKeys.remove(fileNameFor(tag.data.uid));
        state.tagTimestamps.remove(id);
        persist();
        return true;
    }

    /**
     * Unlike the other changes, this returns whether the save succeeded.
     */
    public boolean removeTags() {
        state.tags.clear();
        state.tagKeys.clear();
        state.tagTimestamps.clear();
        return persist();
    }

    // endregion

    // region pending requests

    public TypedBlob findRequest(long typeId) {
        return state.requests.get(typeId);
    }

    /**
     * Holds one request per type id; a newer request replaces the older one.
     */
    public void saveRequest(TypedBlob request) {
        state.requests.put(request.typeId, request);
        persist();
    }

    public void removeRequest(long typeId) {
        state.requests.remove(typeId);
        persist();
    }

    public SignedData getPendingBackup() {
        return state.pendingBackup;
    }

    /**
     * Holds one pending backup at a time; null clears it.
     */
    public void saveSignedData(SignedData data) {
        state.pendingBackup = data;
        persist();
    }

    // endregion

    private boolean persist() {
        return state.saveState();
    }

    @Override
    public void release(Object owner) {
        // An extra release is logged and ignored. The last release also drops the instance, so the
        // next getInstance reads the stored state again.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }
        super.release(owner);
        if (--refCount == 0) {
            super.release(this);
            instance = null;
        }
    }

    /**
     * The stored values, kept in a private file under the app's files folder.
     */
    private static final class StoreState extends BinarySerialized {
        /**
         * Masking the sign bit keeps the id in 0..Integer.MAX_VALUE.
         */
        private int deviceId = new SecureRandom().nextInt() & Integer.MAX_VALUE;
        private String appKey;
        private AppSettings settings = new AppSettings();
        private ExpiringValue token;
        private boolean loggedIn;
        private String username;
        private String password;
        private String savedUser;
        private String savedPassword;
        private KeyBundle user;
        private HashMap<Long, Device> tags = new HashMap<>();
        private HashMap<String, Long> tagKeys = new HashMap<>();
        private HashMap<Long, Long> tagTimestamps = new HashMap<>();
        private HashMap<Long, TypedBlob> requests = new HashMap<>();
        private SignedData pendingBackup;

        StoreState() {
            super(CredentialStore.class.getName());
        }
    }
}
