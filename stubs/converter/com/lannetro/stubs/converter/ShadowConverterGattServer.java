// Stand-in for the RF converter device: its end of the phone's GATT server link.
package com.lannetro.stubs.converter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * The converter's side of the phone's own GATT server, where the roles are reversed (ble.md §3.7
 * item 8, §4). Each notification the phone sends is handed to the {@link ConverterDevice} it is sent to and
 * acknowledged with a posted onNotificationSent.
 */
@Implements(BluetoothGattServer.class)
public class ShadowConverterGattServer extends ShadowBluetoothGattServer {
    @RealObject
    private BluetoothGattServer server;

    @Implementation
    protected boolean notifyCharacteristicChanged(final BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
        final BluetoothGattServerCallback callback = getGattServerCallback();
        if (callback == null || characteristic.getValue() == null) {
            return false;
        }
        ConverterDevice converter = ConverterDevice.at(device);
        if (converter != null && converter.refuseNotification) {
            converter.refuseNotification = false;
            return false;
        }
        byte[] packet = characteristic.getValue().clone();
        // The confirm flag is ignored: GATT_SUCCESS is always posted, whatever the remote does.
        ConverterDevice.post(() -> callback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS));
        if (converter != null) {
            converter.onServerNotification(server, device, packet);
        }
        return true;
    }
}
