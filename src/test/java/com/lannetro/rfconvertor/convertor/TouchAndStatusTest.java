package com.lannetro.rfconvertor.convertor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.lannetro.rfconvertor.ble.controller.TouchDetector;
import com.lannetro.rfconvertor.ble.scan.DeviceTracker;
import com.lannetro.rfconvertor.ble.scan.LegacyScanner;
import com.lannetro.rfconvertor.codec.HexUtils;
import com.lannetro.rfconvertor.convertor.entities.RFCTag;
import com.lannetro.rfconvertor.convertor.entities.RFCTagType;
import com.lannetro.rfconvertor.scan.ble.LeScanner;
import com.lannetro.stubs.backend.BackendServer;
import com.lannetro.stubs.converter.ConverterDevice;
import com.lannetro.stubs.converter.ShadowConverterGatt;
import com.lannetro.stubs.converter.ShadowConverterGattServer;
import com.lannetro.tools.detect.Frame;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.TimeKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import static com.lannetro.rfconvertor.convertor.SdkHarness.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanning and touch jobs, from RfConverter's public calls or the phone's sensor and radio to
 * the listener, with the converter stand-in in range.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowConverterGatt.class, ShadowConverterGattServer.class})
public class TouchAndStatusTest {
    private static final int ID = 1234;
    private static final String MAC = "C0:FF:EE:00:12:34", OTHER_MAC = "C0:FF:EE:00:56:78";

    private SdkHarness harness;
    private RfConverter sdk;
    private ConverterDevice converter;

    @Before
    public void setUp() throws Exception {
        // Bluetooth is on before the SDK starts, in every test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        harness = new SdkHarness();
        sdk = harness.start();
    }

    @After
    public void tearDown() {
        if (converter != null) converter.stop();
        SdkHarness.release(sdk, this);
    }

    /** The callback's arguments if it has come (and no earlier check took it), else null. */
    private Object[] got(String callback) throws InterruptedException {
        // A zero wait: only callbacks already due are found.
        return harness.await(callback, 0);
    }

    /** Magnetometer readings every 20 ms: a steady field, or one that swings by 300 uT at each reading, as a magnet does at a touch. */
    private static void magnet(boolean swing, int readings) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (int i = 0; i < readings; i++) {
            // Odd readings are 330 and even ones 30, a 300 uT swing on x every 20 ms. Steady mode
            // keeps x at 30.
            float x = swing && i % 2 == 1 ? 330 : 30;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[]{x, 0, -40}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            // Moves the looper and the SDK's clock together, so each reading is stamped 20 ms
            // after the last.
            pass(20);
        }
    }

    /** The converter's bridge advertisement, as a tracker takes it from that address at that time of the SDK's clock. */
    private boolean seen(DeviceTracker tracker, String mac, long at) {
        // 22 bytes: the length byte 0x15 (21, covering the type byte and the 20 after it), type
        // 0xFF, then the frame. put throws if the frame is longer than 20 bytes.
        byte[] ad = ByteBuffer.allocate(22).put(new byte[]{0x15, (byte) 0xFF}).put(converter.bridgeFrame()).array();
        // Seen at -60 dBm; returns addScanResult's answer.
        return tracker.addScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), (short) -60, ad, at);
    }

    // ------------------------------------------------------------------ the jobs

    /** start() scans: the converter's frames make scanning reported once; when they stop, it is reported gone; stop() ends it. */
    @Test
    public void startScansAndReportsTheScanningState() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        sdk.start();
        pass(1500);
        assertTrue(sdk.isScanning());
        assertArrayEquals(new Object[]{true}, got("onBLEScanningStateChanged"));
        assertEquals(ID, sdk.getConverter());

        converter.stop();
        // 3 s without frames is enough for the converter to be reported gone.
        pass(3000);
        assertArrayEquals(new Object[]{false}, got("onBLEScanningStateChanged"));
        // One report for each change, not one per frame.
        assertEquals(2, harness.count("onBLEScanningStateChanged"));

        sdk.stop();
        assertFalse(sdk.isScanning());
        // With scanning stopped, the returning converter brings no report and no converter (-1).
        converter = ConverterDevice.start(ID, MAC);
        pass(1500);
        assertEquals(2, harness.count("onBLEScanningStateChanged"));
        assertEquals(-1, sdk.getConverter());

        // a new start reports scanning afresh
        sdk.start();
        pass(1500);
        assertArrayEquals(new Object[]{true}, got("onBLEScanningStateChanged"));
    }

    /** The magnet's swing at the converter is a touch of that converter; the field settling ends it. */
    @Test
    public void magnetSwingTouchesTheNearestConverter() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        sdk.enableTouchMagnet(true);
        sdk.start();
        pass(500);
        // 60 steady readings (1.2 s) make no touch; only a swing does.
        magnet(false, 60);
        assertEquals(0, harness.count("onMagnetTouch"));

        // 40 swinging readings, 800 ms in all.
        magnet(true, 40);
        assertNotNull(got("onMagnetTouch"));
        // The second argument is false here because automatic payment is off;
        // automaticPaymentTransactsOnTouch gets true.
        assertArrayEquals(new Object[]{ID, false}, got("onTouch"));
        // The touch holds while the field keeps swinging.
        assertNull(got("onUntouch"));

        // 80 steady readings (1.6 s) let the field settle and end the touch.
        magnet(false, 80);
        assertNotNull(got("onMagnetUnTouch"));
        assertNotNull(got("onUntouch"));
    }

    /** performTouch() and performUnTouch() touch and release by hand. */
    @Test
    public void performTouchTouchesByHand() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        sdk.start();
        pass(500);

        sdk.performTouch();
        pass(100);
        assertNotNull(got("onMagnetTouch"));
        assertArrayEquals(new Object[]{ID, false}, got("onTouch"));

        sdk.performUnTouch();
        pass(100);
        assertNotNull(got("onMagnetUnTouch"));
        assertNotNull(got("onUntouch"));
    }

    /** With automatic payment on, the touch starts the transaction on the touched converter. */
    @Test
    public void automaticPaymentTransactsOnTouch() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        sdk.enabledAutomaticTouchPayment(true);
        assertTrue(sdk.isAuthomaticTouchPaymentEnabled());
        sdk.start();
        pass(500);

        sdk.performTouch();
        pass(100);
        // With automatic payment on, the second argument becomes true.
        assertArrayEquals(new Object[]{ID, true}, got("onTouch"));
        // no user is logged in, so the transaction is refused for that converter
        assertArrayEquals(new Object[]{RFCResult.ACCESS_DENIED, ID, null, null}, got("onTransaction"));
    }

    /** With BLE touch on, the touch beacon close by is a touch; when it fades, the touch ends after the untouch timeout. */
    @Test
    public void bleTouchFollowsTheTouchBeacon() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        sdk.enableBleTouch(true);
        assertTrue(sdk.isBleTouch());
        sdk.start();
        pass(1500);
        assertArrayEquals(new Object[]{ID, false}, got("onTouch"));

        // -95 dBm counts as faded. The untouch waits for the timeout: none after 4 s, one by 7 s.
        converter.rssi = -95;
        pass(4000);
        assertNull(got("onUntouch"));
        pass(3000);
        assertNotNull(got("onUntouch"));
        // One touch only, though the beacon was seen again and again.
        assertEquals(1, harness.count("onTouch"));
    }

    /** Group mode ends by itself after the group-mode timeout (20 s); turning it off first ends it silently. */
    @Test
    public void groupModeExpires() throws Exception {
        sdk.setGroupMode(true);
        // idle, not pass: the group-mode timer runs on the looper. 19 s falls short of the 20 s
        // timeout; 20.5 s passes it.
        SdkHarness.idle(19000);
        assertNull(got("onGroupModeExpire"));
        SdkHarness.idle(1500);
        assertNotNull(got("onGroupModeExpire"));

        sdk.setGroupMode(true);
        SdkHarness.idle(10000);
        // Turned off at 10 s. A further 15 s, past the 20 s mark, brings no second expire.
        sdk.setGroupMode(false);
        SdkHarness.idle(15000);
        assertEquals(1, harness.count("onGroupModeExpire"));
    }

    /**
     * With a user logged in and an active tag, enablePreconnect links a preconnectable converter
     * in range by itself and enablePreload preloads the tag there, so executeCommand runs at once;
     * with disableWifi, Wi-Fi is off while the commands run and on again after them.
     */
    @Test
    public void preconnectAndPreloadPrepareTheConverterInRange() throws Exception {
        BackendServer server = SdkHarness.startBackend();
        Context app = RuntimeEnvironment.getApplication();
        try {
            // Login and tag issue need the backend. It is stopped before the converter part, which
            // runs without it.
            assertEquals(RFCResult.SUCCESS, harness.login(sdk));
            sdk.issueTag(new RFCTagType(1, "Monthly pass"), null);
            sdk.setActiveTag(((RFCTag) harness.await("onTagIssued", 5000)[1]).id);
        } finally {
            server.stop();
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        converter = ConverterDevice.start(ID, MAC);
        sdk.disableWifi(true);
        sdk.start();
        pass(500);
        assertFalse(sdk.closeSession());
        sdk.executeCommand(ID);
        // Before preload, executeCommand answers MISSING_FIELD.
        assertEquals(RFCResult.MISSING_FIELD, got("onExecute")[0]);

        sdk.enablePreload(true);
        sdk.enablePreconnect(true);
        boolean wifiWentOff = false;
        // 50 steps of 10 ms, checking Wi-Fi after each, since it is off only while the commands
        // run.
        for (int i = 0; i < 50; i++) {
            pass(10);
            wifiWentOff |= !wifi.isWifiEnabled();
        }
        sdk.enablePreconnect(false);
        assertTrue(wifiWentOff);
        assertTrue(wifi.isWifiEnabled());
        // Neither callback is expected in this sequence.
        assertEquals(0, harness.count("onPreConnect") + harness.count("onPreloadCompleted"));
        sdk.executeCommand(ID);
        pass(500);
        assertEquals(RFCResult.SUCCESS, got("onExecute")[0]);
    }

    // ------------------------------------------------------------------ what the jobs rest on

    /** A touch with no converter in sight waits for one while it lasts; once released, a converter that comes does not make it a touch. */
    @Test
    public void touchWaitsForAConverterWhileHeld() throws Exception {
        sdk.start();
        // No converter is in range yet.
        sdk.performTouch();
        pass(300);
        assertNotNull(got("onMagnetTouch"));
        sdk.performUnTouch();
        pass(100);
        assertNotNull(got("onUntouch"));
        // The touch is already released, so a converter arriving now brings no onTouch.
        converter = ConverterDevice.start(ID, MAC);
        pass(500);
        assertEquals(0, harness.count("onTouch"));

        converter.stop();
        // 1.5 s lets the stopped converter drop out of sight before the next touch.
        pass(1500);
        sdk.performTouch();
        pass(1000);
        assertEquals(0, harness.count("onTouch"));
        converter = ConverterDevice.start(ID, MAC);
        pass(500);
        // The converter arriving while the touch is held makes it a touch of that converter.
        assertArrayEquals(new Object[]{ID, false}, got("onTouch"));
    }

    /** A touch while Bluetooth is off is dropped. */
    @Test
    public void touchIsDroppedWhileBluetoothIsOff() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        sdk.start();
        pass(500);
        // Bluetooth goes off after scanning began; not even onMagnetTouch comes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        sdk.performTouch();
        pass(300);
        assertEquals(0, harness.count("onMagnetTouch") + harness.count("onTouch"));
    }

    /** A beacon seen too weak never touches. */
    @Test
    public void weakTouchBeaconIsNoTouch() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        // Too weak to touch at any point, while a touch already made ends only at -95 with the
        // timeout.
        converter.rssi = -92;
        sdk.enableBleTouch(true);
        sdk.start();
        pass(3000);
        assertEquals(0, harness.count("onTouch"));
    }

    /**
     * After five scan starts in 30 s the scanner postpones the next; a touch then finds no
     * converter and is told that the scanning window is closed.
     */
    @Test
    public void touchWhileScanningIsThrottledReportsTheClosedWindow() throws Exception {
        // Five quick starts use up the allowance, so the sixth start is postponed.
        for (int i = 0; i < 5; i++) {
            sdk.start();
            sdk.stop();
        }
        sdk.start();
        converter = ConverterDevice.start(ID, MAC);
        pass(500);
        // Scanning is postponed, so the converter in range is not found.
        assertEquals(-1, sdk.getConverter());

        sdk.performTouch();
        pass(100);
        assertNotNull(got("onMagnetTouch"));
        // The touch is told why no converter came.
        assertNotNull(got("onBleScanningExpire"));
        assertEquals(0, harness.count("onTouch"));
    }

    /**
     * A tracker lets samples go oldest first and keeps the latest frame; a device removed and seen
     * again starts afresh; one of two holders letting go leaves the devices to the other.
     */
    @Test
    public void trackedSamplesExpireInTimeOrderForEveryHolder() throws Exception {
        converter = ConverterDevice.start(ID, MAC);
        converter.preconnectable = false;
        LegacyScanner tracker = LegacyScanner.getInstance(), holder = LegacyScanner.getInstance();
        try {
            // All times are relative to the SDK's clock, not the phone's.
            long now = TimeKeeper.currentTime();
            // A first sighting of a device returns true.
            assertTrue(seen(tracker, MAC, now - 2000));
            seen(tracker, MAC, now - 500);
            seen(tracker, OTHER_MAC, now - 100);
            Frame latest = tracker.getLastRecord();
            // At now, the sample from 2000 ms ago is past 1000 ms and goes; the latest frame stays
            // as it was.
            tracker.expire(1000);
            assertSame(latest, tracker.getLastRecord());
            // At now+600, MAC's other sample (1100 ms old) goes too, leaving only OTHER_MAC's (700
            // ms old).
            TimeKeeper.setTime(now + 600);
            tracker.expire(1000);
            assertEquals(Arrays.asList(HexUtils.parseHex(OTHER_MAC)), new ArrayList<>(tracker.getDevices().keySet()));

            tracker.removeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER_MAC));
            // Seen again after removal at now+600, it is 400 ms old at the next expire and stays
            // as the device's one sample.
            seen(tracker, OTHER_MAC, now + 600);
            TimeKeeper.setTime(now + 1000);
            tracker.expire(1000);
            assertEquals(1, tracker.getDevices().get(HexUtils.parseHex(OTHER_MAC)).count);

            // The other holder lets go with the harness as owner; the devices stay for the
            // tracker's owner.
            holder.release(harness);
            assertEquals(1, tracker.getDevices().size());
        } finally {
            tracker.release(this);
        }
    }

    /** An owner that lets go of the touch detector hears no more touches while others hold it. */
    @Test
    public void touchDetectorOwnerThatLetsGoHearsNoMoreTouches() throws Exception {
        TouchDetector detector = TouchDetector.getInstance();
        final int[] heard = {0};
        // The observer is attached with this test as its owner.
        detector.touchListeners.attachObserver(new Event.Observer<TouchDetector>(this) {
            @Override
            public void action(TouchDetector sender, Object... args) {
                heard[0]++;
            }
        });
        // Once this owner releases, invokeAll no longer reaches its observer.
        detector.release(this);
        detector.touchListeners.invokeAll();
        assertEquals(0, heard[0]);
    }

    /** Every result of the older phones' LE scan reaches the listener, though several come before the main thread runs. */
    @Test
    public void leScanDeliversEachResult() throws Exception {
        final ArrayList<BluetoothDevice> found = new ArrayList<>();
        LeScanner scanner = LeScanner.create();
        try {
            assertTrue(scanner.start((device, rssi, record, at) -> found.add(device)));
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
            BluetoothDevice first = adapter.getRemoteDevice(MAC), second = adapter.getRemoteDevice(OTHER_MAC);
            // Both results arrive before the looper runs; idle(0) then delivers them in order.
            callback.onLeScan(first, -60, new byte[0]);
            callback.onLeScan(second, -70, new byte[0]);
            SdkHarness.idle(0);
            assertEquals(Arrays.asList(first, second), found);
        } finally {
            scanner.release(this);
        }
    }
}
