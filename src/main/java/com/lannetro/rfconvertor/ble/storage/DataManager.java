/*
 * Shared, reference-counted instance: getInstance creates it on first use and counts each caller,
 * and release undoes one count.
 */
package com.lannetro.rfconvertor.ble.storage;

import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * Reference-counted data store shared by the account controllers.
 */
public final class DataManager extends ReleasableObject {
    private static DataManager instance;
    private static int refCount;

    private DataManager() {
    }

    public static DataManager getInstance() {
        if (instance == null) instance = new DataManager();
        refCount++;
        return instance;
    }

    @Override
    public void release(Object owner) {
        // A release with no holders left is logged and does nothing, so the count never goes below
        // zero.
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
}
