/*
 * Checks, on Robolectric's Bluetooth shadows, that BluetoothMonitor reports devices only while
 * discovery runs, and that its accept task closes a client accepted after the monitor was
 * released. Discovery state comes from system broadcasts, which run on the main looper once it is
 * idled. The accept test waits on two threads: first for the task to open its server socket, then
 * for the accepted socket to be posted to the main looper.
 */
package com.lannetro.tools.connectivity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BluetoothMonitor on the phone's broadcasts and its accept task on Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One fixed remote device serves both as the discovered device and as the client that connects
     * to the accept task.
     */
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
    private BluetoothMonitor monitor;
    /**
     * Counts deviceFound events raised to the observer attached in the discovery test.
     */
    private int found;

    @Before
    public void setUp() {
        AppContextHolder.init(app);
        monitor = BluetoothMonitor.getInstance();
    }

    @After
    public void tearDown() {
        // The accept test releases the monitor itself and sets the field to null, so it is not
        // released twice.
        if (monitor != null) monitor.release(this);
    }

    /** A device found while discovery runs is reported; once discovery is stopped, it is not. */
    @Test
    public void devicesFoundDuringDiscoveryAreReported() {
        monitor.deviceFound.attachObserver(new Event.Observer<BluetoothMonitor>(this) {
            @Override
            public void action(BluetoothMonitor sender, Object... args) {
                found++;
            }
        });
        // The same intent is sent before and after stopDiscovery; RSSI goes as a short, the type
        // the platform uses for that extra.
        final Intent foundIntent = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);

        // Discovery must be marked as started first, or the found broadcast that follows would not
        // be counted.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(foundIntent);
        // Broadcast receivers run on the main looper, so it is idled before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found);

        monitor.stopDiscovery();
        app.sendBroadcast(foundIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found);
    }

    /** A client that an accept takes after the monitor's last release is closed, not left open. */
    @Test
    public void socketAcceptedAfterTheLastReleaseIsClosed() throws Exception {
        // The task's fields are set directly before it runs; it listens under this name and a
        // random UUID.
        final BluetoothMonitor.AcceptTask task = new BluetoothMonitor.AcceptTask();
        task.monitor = monitor;
        task.serviceName = "egged";
        task.serviceUuid = UUID.randomUUID();
        // Polls for up to 5 s (500 × 10 ms) until the task has opened its server socket, because
        // an incoming connection needs it.
        Environment.runTask(task, new Object[0]);
        for (int i = 0; i < 500 && task.socket == null; i++) {
            Thread.sleep(10);
        }
        // The release comes before any client connects, so the accept finishes after the monitor's
        // last release.
        monitor.release(this);
        assertTrue(monitor.isReleased());
        monitor = null;

        // The shadow server socket simulates an incoming connection from the device and returns
        // the client's end.
        final BluetoothSocket client = shadowOf(task.socket).deviceConnected(device);
        // the task posts the accepted socket to the main looper
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Runs the posted accept on the main looper; the client must be disconnected once it has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isConnected());
    }
}
