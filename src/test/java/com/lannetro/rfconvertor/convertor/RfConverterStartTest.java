package com.lannetro.rfconvertor.convertor;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import galtazo.com.egged.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RfConverterStartTest {

    /** The SDK starts on the main looper with the app's settings and the native library, and releases cleanly. */
    @Test
    public void startsWithTheAppSettingsAndReleases() throws Exception {
        final ArrayList<String> failures = new ArrayList<>();
        IRFConverterListener listener = (IRFConverterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRFConverterListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onException") || method.getName().equals("onUncaughtEvent")) {
                            failures.add(method.getName() + Arrays.toString(args));
                        }
                        return null;
                    }
                });
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // the phone has the magnetometer that the magnet touch reads
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        RfConverter sdk = new RfConverter(res.getString(R.string.sdk_app_key), listener, res.getInteger(R.integer.sdk_slot),
                res.getString(R.string.sdk_token_name), res.getString(R.string.sdk_token), app);
        shadowOf(Looper.getMainLooper()).idle();
        sdk.release(this);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new ArrayList<String>(), failures);
    }
}
