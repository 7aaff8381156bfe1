package com.lannetro.rfconvertor.ble.records;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * The bridge preferences, kept in the app's private preferences. Each getInstance call must be
 * matched by one release call.
 */
public class RecordStore extends ReleasableObject {

    private static final String PREFERENCES = "RecordStore";
    private static final String EXTENDED = "extended";

    private static RecordStore instance;
    /**
     * Counts getInstance calls not yet matched by release. It is static, so it is shared by every
     * caller in the process.
     */
    private static int refCount;

    private final SharedPreferences preferences;

    private RecordStore() {
        preferences = AppContextHolder.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static RecordStore getInstance() {
        if (instance == null) {
            instance = new RecordStore();
        }
        refCount++;
        return instance;
    }

    /**
     * @return true when the bridge is an extended one, whose connect timeout is doubled.
     */
    public boolean isExtended() {
        // false when the key was never stored.
        return preferences.getBoolean(EXTENDED, false);
    }

    @Override
    public void release(Object owner) {
        // An unmatched release is logged and ignored. The last release clears instance.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }
        super.release(owner);
        // Example: two getInstance calls followed by two releases; only the second release brings
        // refCount to 0 and clears instance, so the next getInstance builds a new store.
        if (--refCount == 0) {
            super.release(this);
            instance = null;
        }
    }
}
