package com.lannetro.rfconvertor.account.auth;

import android.location.Location;

import com.lannetro.rfconvertor.crypto.CredentialStore;
import com.lannetro.rfconvertor.model.GeoLocation;
import com.lannetro.rfconvertor.ble.storage.DataManager;
import com.lannetro.tools.connectivity.LocationMonitor;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

/**
 * A abstract helper class for all implementation of controllers
 */
public abstract class BaseController extends ReleasableObject {

    protected final CredentialStore store;
    protected final DataManager dataManager;
    protected final LocationMonitor locationProvider;

    /**
     * The shared helper instances are held for the controller's lifetime and handed back in
     * release only when the controller releases itself.
     */
    protected BaseController() {
        // initialize local reference to helpers
        store = CredentialStore.getInstance();
        dataManager = DataManager.getInstance();
        locationProvider = LocationMonitor.getInstance();
    }

    /**
     * Get the current location
     *
     * @return location
     */
    protected GeoLocation getLocation() {
        Location location = null;
        try {
            location = locationProvider.getBestLocation();
        } catch (Exception e) {
            Diagnostics.logException(e);
        }
        // Returns null when no fix is available or the provider throws. Accuracy is widened from
        // float to double for GeoLocation.
        return location != null ?
                new GeoLocation(location.getLatitude(), location.getLongitude(), (double) location.getAccuracy()) :
                null;
    }

    @Override
    protected void release(final Object caller) {
        super.release(caller);

        // Other callers only go through the base release; the shared helpers are freed once, on
        // self-release.
        if (caller == this) {
            // release the resources we are using
            store.release(this);
            dataManager.release(this);
            locationProvider.release(this);
        }
    }
}
