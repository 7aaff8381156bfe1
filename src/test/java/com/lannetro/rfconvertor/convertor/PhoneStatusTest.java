/*
 * Checks what RfConverter reports about the phone through its listener, for Bluetooth, NFC, the
 * network location provider, location permissions, the magnetometer and root. Each test shapes the
 * shadowed phone before building the SDK, reads the report made at construction, then changes that
 * state and runs the main looper so the SDK can report again. Reports are read through the shared
 * harness, whose await hands out each recorded callback once and in order, so first() always gives
 * the next unread one. A test that builds a second SDK releases the first; tearDown releases
 * whatever is left.
 */
package com.lannetro.rfconvertor.convertor;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

import galtazo.com.egged.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the SDK tells of the phone: its radios, location providers, permissions, sensors and
 * integrity, at construction and when they change.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStatusTest {
    /**
     * Every permission the SDK's checks name except the two location ones, so location is the only
     * thing missing once these are granted.
     */
    private static final String[] ALL_BUT_LOCATION = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CHANGE_WIFI_STATE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every listener callback for this test, across all the SDKs the test builds, so
     * counts add up over both of them.
     */
    private final SdkHarness harness = new SdkHarness();
    private RfConverter sdk;

    @After
    public void tearDown() {
        release();
    }

    /**
     * Clearing the field lets tearDown run after a test has already released, without releasing
     * the same SDK twice.
     */
    private void release() {
        if (sdk != null) sdk.release(this);
        sdk = null;
        SdkHarness.idle(0);
    }

    /**
     * Makes one 10 ms pass of the looper and gives the first argument of the next unread callback
     * of that name, or null if none has come.
     */
    private Object first(String callback) throws InterruptedException {
        return harness.awaitFirst(callback, 0);
    }

    // ------------------------------------------------------------------ the jobs

    /** Bluetooth's state at construction, then each time it is turned off and on. */
    @Test
    public void bluetoothStateIsReported() throws Exception {
        sdk = harness.start();
        assertEquals(false, first("onBtStatusChanged"));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        SdkHarness.idle(100);
        // The count is still 1, the report from construction, so STATE_TURNING_ON alone reports
        // nothing.
        assertEquals(1, harness.count("onBtStatusChanged"));
        // The adapter is switched on before the STATE_ON broadcast, so the shadowed adapter agrees
        // with the broadcast's extra.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        SdkHarness.idle(100);
        assertEquals(true, first("onBtStatusChanged"));

        // Unlike turning on, STATE_TURNING_OFF is reported at once as false.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        SdkHarness.idle(100);
        assertEquals(false, first("onBtStatusChanged"));
    }

    /** NFC's state at construction, then when it is turned on. */
    @Test
    public void nfcStateIsReported() throws Exception {
        // NFC has to exist before construction; without the feature there is no default adapter to
        // shadow later.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        sdk = harness.start();
        assertEquals(false, first("onNfcStatusChanged"));

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        SdkHarness.idle(100);
        assertEquals(true, first("onNfcStatusChanged"));
    }

    /** The network location provider's state at construction, then when it is switched. */
    @Test
    public void locationStateIsReported() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        sdk = harness.start();
        assertEquals(false, first("onLocationStatusChanged"));

        // No broadcast is sent for this change; it is reported once the looper has run for 100 ms.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SdkHarness.idle(100);
        assertEquals(true, first("onLocationStatusChanged"));
    }

    /** Without a location permission the SDK asks for one at construction; either of the two is enough. */
    @Test
    public void missingLocationPermissionIsRequested() throws Exception {
        shadowOf(app).grantPermissions(ALL_BUT_LOCATION);
        sdk = harness.start();
        // Compared as sets, because the order of the two requested permissions does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)),
                new HashSet<>(Arrays.asList((String[]) first("onPermissionRequired"))));
        release();

        // With coarse location alone granted, the second SDK makes no request, so the count stays
        // at the first SDK's single request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        sdk = harness.start();
        assertEquals(1, harness.count("onPermissionRequired"));
    }

    /** A phone without a magnetometer is told so at construction, and has no magnet touch. */
    @Test
    public void missingMagnetometerIsReported() throws Exception {
        Resources res = app.getResources();
        // Built directly instead of through harness.start, so no magnetometer is added and the
        // shadowed phone has none.
        sdk = new RfConverter(res.getString(R.string.sdk_app_key), harness.listener, res.getInteger(R.integer.sdk_slot),
                res.getString(R.string.sdk_token_name), res.getString(R.string.sdk_token), app);
        assertEquals(RFCResult.MISSING_SENSOR_MAGNETIC_FIELD, first("onUncaughtEvent"));
        assertFalse(sdk.isTouchAvailable());

        release();
        // harness.start adds the magnetometer, so this SDK reports no missing sensor and the count
        // stays 1.
        sdk = harness.start();
        assertTrue(sdk.isTouchAvailable());
        assertEquals(1, harness.count("onUncaughtEvent"));
    }

    /** A rooted phone is told so at construction, and every operation is refused. */
    @Test
    public void rootedPhoneRefusesEveryOperation() throws Exception {
        // A "test-keys" entry in Build.TAGS is what makes this phone count as rooted.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        sdk = harness.start();
        assertArrayEquals(new Object[]{RFCResult.DEVICE_ROOTED, "device rooted"}, harness.await("onUncaughtEvent", 0));

        // No backend runs here; each call is refused at once through its own callback.
        sdk.login("egged-service", "Egged#2026");
        assertEquals(RFCResult.DEVICE_ROOTED, first("onLogin"));
        sdk.performTransaction(1234);
        assertEquals(RFCResult.DEVICE_ROOTED, first("onTransaction"));
        sdk.getTagTypes();
        assertEquals(RFCResult.DEVICE_ROOTED, first("onTagTypes"));
        sdk.backupData();
        assertEquals(RFCResult.DEVICE_ROOTED, first("onBackupCompleted"));
        sdk.performTripValidation(1234, false);
        assertEquals(RFCResult.DEVICE_ROOTED, first("onTripValidation"));
    }
}
