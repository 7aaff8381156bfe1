/*
 * Keeps one shared, reference-counted monitor of the default Bluetooth adapter that turns system
 * broadcasts into events. Each getInstance call must be matched by release(observer); the last
 * release stops discovery, accepting and connecting, unregisters all four receivers and drops the
 * instance. The receivers store the latest device and signal strength in fields, then fire events,
 * so that state is shared and each broadcast overwrites it. An accept runs as an AcceptTask that
 * posts its socket, or null, to AcceptHandler, and connect results arrive through ConnectHandler.
 * In both handlers a null task field means the operation was stopped first.
 */
package com.lannetro.tools.connectivity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.Event;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.Contract;

public final class BluetoothMonitor extends ReleasableObject {

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checking state drops ACTION_FOUND broadcasts that still arrive after stopDiscovery
            // has set STOPPED.
            if (state != ScanState.STOPPED) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE marks a broadcast that has no RSSI extra.
                rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                state = ScanState.PROCESSING;
                deviceFound.invokeAll();
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Integer.MIN_VALUE stands in when the extra is absent, and that value is passed to
            // stateChanged observers as it is.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            Diagnostics.writeLog(Log.INFO, "BleScanner", "state"+state);
            stateChanged.invokeAll(state);
        }
    };

    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                // Devices found from now on are reported, until stopDiscovery().
                state = ScanState.STARTED;
                discoveryStarted.invokeAll();
            } else { // BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                // Finishing does not change state, which keeps its last value until stopDiscovery
                // sets STOPPED.
                discoveryFinished.invokeAll();
            }
        }
    };

    private BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // A failed read leaves device null, so observers of the ACL events must expect a null
            // device.
            try {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            } catch (Exception e) {
                Diagnostics.logException(e);
                device = null;
            }
            // ACTION_ACL_DISCONNECT_REQUESTED is also in the filter and reaches aclOther.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(s)) {
                aclConnected.invokeAll();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(s)) {
                aclDisconnected.invokeAll();
            } else {
                aclOther.invokeAll();
            }
        }
    };

    /**
     * Counts getInstance calls that have no matching release yet; it is shared by every caller
     * because there is only one instance.
     */
    private static int refCount;
    private static BluetoothMonitor instance;

    public final Event<BluetoothMonitor> deviceFound = new Event<>(this);
    public final Event<BluetoothMonitor> stateChanged = new Event<>(this);
    public final Event<BluetoothMonitor> discoveryStarted = new Event<>(this);
    public final Event<BluetoothMonitor> discoveryFinished = new Event<>(this);
    /**
     * Fires both when a client socket arrives and when stopAccepting cancels, and in the second
     * case acceptedSocket is null.
     */
    public final Event<BluetoothMonitor> accepted = new Event<>(this);
    public final Event<BluetoothMonitor> connected = new Event<>(this);

    public final Event<BluetoothMonitor> aclConnected = new Event<>(this);
    public final Event<BluetoothMonitor> aclDisconnected = new Event<>(this);
    public final Event<BluetoothMonitor> aclOther = new Event<>(this);


    final BluetoothAdapter adapter;
    /**
     * STOPPED at construction and after stopDiscovery, STARTED on the discovery-start broadcast,
     * and PROCESSING after each found device.
     */
    private ScanState state;
    private BluetoothDevice device;
    private short rssi;
    private long timestamp;

    /**
     * Both handlers use the no-argument Handler constructor, so they run on the thread that first
     * calls getInstance; that thread needs a Looper.
     */
    final AcceptHandler acceptHandler;
    private final ConnectHandler connectHandler;

    private AcceptTask acceptTask;
    private Environment.Task connectTask;
    private BluetoothSocket acceptedSocket;
    private BluetoothSocket connectedSocket;

    private BluetoothMonitor() {
        final Context context = AppContextHolder.getContext();
        context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        context.registerReceiver(aclReceiver, filter);

        adapter = BluetoothAdapter.getDefaultAdapter();
        state = ScanState.STOPPED;
        device = null;
        rssi = 0;
        timestamp = 0;
        acceptHandler = new AcceptHandler(this);
        connectHandler = new ConnectHandler();
        acceptTask = null;
        connectTask = null;
        acceptedSocket = null;
        connectedSocket = null;
    }

    @NonNull
    public static BluetoothMonitor getInstance() {
        if (instance == null) {
            instance = new BluetoothMonitor();
        }
        ++refCount;
        return instance;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    @Contract(pure = true)
    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    public void enable() {
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public void stopDiscovery() {
        adapter.cancelDiscovery();
        state = ScanState.STOPPED;
    }

    public void stopAccepting() {
        if (acceptTask != null) {
            // The task is cancelled before its socket is closed, and acceptTask is cleared
            // afterwards, so a result posted late reaches AcceptHandler as a cancelled accept and
            // is closed there.
            Environment.cancel(acceptTask);
            // Closing the listening socket ends an accept that is blocked on it.
            acceptTask.close();
            acceptTask = null;
            acceptedSocket = null;
            accepted.invokeAll();
        }
    }

    public void stopConnecting() {
        if (connectTask != null) {
            // Nothing is closed here, and a result posted later is dropped by ConnectHandler
            // because connectTask is null.
            Environment.cancel(connectTask);
            connectTask = null;
            connectedSocket = null;
            connected.invokeAll();
        }
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})
    @Override
    public void release(Object observer) {
        // A release with no outstanding getInstance is only logged, so refCount cannot go
        // negative.
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(observer);

        // remove events
        deviceFound.detachObservers(observer);
        stateChanged.detachObservers(observer);
        discoveryStarted.detachObservers(observer);
        discoveryFinished.detachObservers(observer);
        accepted.detachObservers(observer);
        connected.detachObservers(observer);
        aclConnected.detachObservers(observer);
        aclDisconnected.detachObservers(observer);
        aclOther.detachObservers(observer);

        // Example: after three getInstance calls, the first two releases only detach those
        // observers and the third one tears everything down. The stop calls that follow may still
        // fire accepted or connected to observers that were never detached.
        if (--refCount == 0) {
            super.release(this);
            stopDiscovery();
            stopAccepting();
            stopConnecting();

            Context context = AppContextHolder.getContext();
            context.unregisterReceiver(stateReceiver);
            context.unregisterReceiver(discoveryReceiver);
            context.unregisterReceiver(foundReceiver);
            context.unregisterReceiver(aclReceiver);
            // The next getInstance builds a new monitor and registers the receivers again.
            instance = null;
        }
    }

    public enum ScanState {
        UNKNOWN, STOPPED, STARTED, PROCESSING
    }

    private static final class ConnectHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Works on the current shared instance rather than one it holds, and ignores results
            // that arrive after stopConnecting.
            if (instance.connectTask != null) {
                instance.connectTask = null;
                instance.connectedSocket = (BluetoothSocket) msg.obj;
                instance.connected.invokeAll();
            }
        }
    }

    /**
     * Package-private so the accept task can post its result here. It answers to the monitor that
     * built it, which may have been released since.
     */
    static final class AcceptHandler extends Handler {
        private final BluetoothMonitor monitor;

        private AcceptHandler(BluetoothMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void handleMessage(Message msg) {
            // A null acceptTask means accepting was cancelled, so a socket that arrives late is
            // closed and discarded.
            if (monitor.acceptTask != null) {
                // Clearing acceptTask first marks the accept as finished, so a later stopAccepting
                // neither closes anything nor fires accepted a second time.
                monitor.acceptTask = null;
                monitor.acceptedSocket = (BluetoothSocket) msg.obj;
                monitor.accepted.invokeAll();
            } else if (msg.obj != null) {
                try {
                    ((BluetoothSocket) msg.obj).close();
                } catch (IOException e) {
                    Diagnostics.logException(e);
                }
            }
        }
    }

    /**
     * execute opens an RFCOMM listening socket advertised under serviceName and serviceUuid, waits
     * for one client, closes the listener and posts the client socket, or null on any failure, to
     * the monitor's AcceptHandler. All three fields must be set before execute runs.
     */
    static class AcceptTask
            extends Environment.Task {
        String serviceName;
        UUID serviceUuid;

        BluetoothMonitor monitor;
        /**
         * The listening socket, kept so that stopping the accept or an error can close it.
         */
        volatile BluetoothServerSocket socket;

        @Override
        @RequiresPermission(Manifest.permission.BLUETOOTH)
        public void execute() {
            // The message is built before the try block, so one is posted whether the accept
            // succeeds or fails.
            final Message msg = new Message();

            try {
                socket = monitor.adapter
                        .listenUsingInsecureRfcommWithServiceRecord(serviceName, serviceUuid);

                // Blocks until a client connects or close() shuts the listener; in the second case
                // accept throws and the catch block reports null.
                BluetoothSocket bluetoothSocket = socket.accept();
                // Only one client is taken per task, so the listener is closed as soon as that
                // client arrives.
                socket.close();

                msg.obj = bluetoothSocket;
            } catch (Exception e) {
                Diagnostics.logException(e);
                msg.obj = null;
                close();
            }

            // The message is posted even after a cancellation, and the handler decides whether to
            // keep the socket or close it.
            monitor.acceptHandler.sendMessage(msg);
        }

        /**
         * Closes the listening socket, if there is one yet; a blocked accept then ends.
         */
        void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Diagnostics.logException(e);
            }
        }
    }
}
