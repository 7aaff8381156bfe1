package com.lannetro.tools.connectivity;

import android.Manifest;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.support.annotation.RequiresPermission;

import com.lannetro.tools.helpers.Environment;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.IOException;
import java.util.UUID;

/**
 * Background task that waits for one incoming insecure RFCOMM connection. It posts the socket, or
 * null on failure, to the monitor's accept handler.
 */
class BluetoothMonitor$1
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
        final Message msg = new Message();

        try {
            socket = monitor.adapter
                    .listenUsingInsecureRfcommWithServiceRecord(serviceName, serviceUuid);

            // accept blocks until a client connects. The server socket is closed right after, so
            // only one connection is taken.
            BluetoothSocket bluetoothSocket = socket.accept();
            socket.close();

            msg.obj = bluetoothSocket;
        } catch (Exception e) {
            Diagnostics.logException(e);
            msg.obj = null;
            close();
        }

        // Always posted, even after an error, so the handler clears acceptTask.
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
