package com.lannetro.rfconvertor.convertor;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lannetro.stubs.backend.BackendServer;
import com.lannetro.tools.helpers.TimeKeeper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;

import galtazo.com.egged.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: builds RfConverter as the app does (the app's settings, a phone with a
 * magnetometer) and records every listener callback, in order, as name and arguments; and the
 * plumbing that the SDK's tests share: the backend stand-in, the clock, the app's login.
 */
public final class SdkHarness implements InvocationHandler {
    /**
     * names and args are parallel lists: entry i of each belongs to the same callback, in arrival
     * order.
     */
    public final ArrayList<String> names = new ArrayList<>();
    public final ArrayList<Object[]> args = new ArrayList<>();
    /**
     * Index of the first recorded callback that await has not yet passed; each search starts here.
     */
    private int next;
    public final IRFConverterListener listener = (IRFConverterListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IRFConverterListener.class}, this);

    /**
     * synchronized because callbacks can arrive on background threads while await and count read
     * the lists.
     */
    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] a) {
        // Object's own methods on the proxy are answered here and not recorded: identity hashCode,
        // reference equals, a fixed toString.
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == a[0] : "listener";
        }
        names.add(method.getName());
        // The proxy passes null for a method without parameters. It is stored as an empty array so
        // args.get(i) is never null.
        args.add(a == null ? new Object[0] : a);
        return null;
    }

    /** A new RfConverter with the app's settings, on a phone that has a magnetometer. */
    public RfConverter start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // Added before construction, because an SDK built without the sensor reports
        // MISSING_SENSOR_MAGNETIC_FIELD.
        addMagnetometer();
        RfConverter sdk = new RfConverter(res.getString(R.string.sdk_app_key), listener, res.getInteger(R.integer.sdk_slot),
                res.getString(R.string.sdk_token_name), res.getString(R.string.sdk_token), app);
        // Runs the work construction posted, so its callbacks are recorded before start returns.
        idle(0);
        return sdk;
    }

    /**
     * Runs the main looper, letting background work (HTTP) finish, until a callback of that name
     * comes that no earlier await returned; its arguments, or null when the time is up.
     */
    public Object[] await(String callback, long maxMs) throws InterruptedException {
        // With maxMs 0 the loop still runs once: 10 ms of looper time, one look, a 10 ms sleep,
        // then null.
        long end = System.currentTimeMillis() + maxMs;
        do {
            idle(10);
            synchronized (this) {
                for (int i = next; i < names.size(); i++) {
                    if (names.get(i).equals(callback)) {
                        // next moves past the match. Any earlier unmatched callbacks of other
                        // names are passed over too, and no later await finds them.
                        next = i + 1;
                        return args.get(i);
                    }
                }
            }
            // A real sleep lets HTTP threads run between looper passes.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The first argument of the callback that await gives. */
    public Object awaitFirst(String callback, long maxMs) throws InterruptedException {
        Object[] a = await(callback, maxMs);
        return a == null ? null : a[0];
    }

    /** The callback's arguments once it has come within that much time passing (see pass), else null. */
    public Object[] awaitPassing(String callback, long ms) throws InterruptedException {
        // Looks, then lets 50 ms pass, until ms is reached; with ms 100 it looks at 0, 50 and 100
        // ms.
        for (long t = 0; ; t += 50) {
            Object[] a = await(callback, 0);
            if (a != null || t >= ms) return a;
            pass(50);
        }
    }

    /** Logs in with the app's account (its settings' username and password); the onLogin result. */
    public Object login(RfConverter sdk) throws InterruptedException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        sdk.login(res.getString(R.string.login_username), res.getString(R.string.login_password));
        // Allows 8 s of real time for the backend to answer.
        return awaitFirst("onLogin", 8000);
    }

    public synchronized int count(String callback) {
        int n = 0;
        for (String name : names) {
            if (name.equals(callback)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Advances only the main looper; TimeKeeper is left as it is, unlike in pass.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets time pass on the main looper and on the SDK's clock (TimeKeeper) together, in 10 ms steps. */
    public static void pass(long ms) {
        // Whole 10 ms steps while t < ms, so pass(25) takes 3 steps and moves both clocks by 30
        // ms.
        for (long t = 0; t < ms; t += 10) {
            TimeKeeper.setTime(TimeKeeper.currentTime() + 10);
            idle(10);
        }
    }

    /** Stops and releases the SDK, if there is one, lets the looper settle and puts the SDK's clock back to the phone's. */
    public static void release(RfConverter sdk, Object owner) {
        // try/finally, so release and the clock reset happen even when stop throws.
        try {
            if (sdk != null) sdk.stop();
        } finally {
            if (sdk != null) sdk.release(owner);
            idle(0);
            // Resets the SDK's clock so time added by pass does not carry into the next test.
            TimeKeeper.setTime(System.currentTimeMillis());
        }
    }

    /** The phone gets a magnetometer, if it has none. */
    public static void addMagnetometer() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Only when absent, so a second call adds no second sensor.
        if (sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
    }

    /** The backend stand-in on a free port, with the app's endpoint setting pointed at it. */
    public static BackendServer startBackend() throws IOException {
        // Port 0 lets the system choose a free port; the port actually bound is then read back.
        BackendServer backend = new BackendServer(0).start();
        pointAt(backend.getPort());
        return backend;
    }

    /** Points the app's endpoint setting at that port of this machine. */
    public static void pointAt(int port) {
        Application app = RuntimeEnvironment.getApplication();
        // The endpoint goes into the app's meta-data under this key, with a trailing slash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.lannetro.rfconvertor.ENDPOINT", "http://127.0.0.1:" + port + "/");
    }
}
