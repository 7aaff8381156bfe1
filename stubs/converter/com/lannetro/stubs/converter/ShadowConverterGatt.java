// Stand-in for the RF converter device: its end of the phone's GATT client link.
package com.lannetro.stubs.converter;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The phone's GATT client link to the converter (ble.md §3.7). The stock shadow answers discovery
 * and writes synchronously and keeps only the last write; this one posts the callbacks to the main
 * looper and hands every written packet to the {@link ConverterDevice} at the link's address.
 */
@Implements(BluetoothGatt.class)
public class ShadowConverterGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Override
    @Implementation
    protected boolean discoverServices() {
        // without a callback the stock shadow only fills in the services
        final BluetoothGattCallback callback = getGattCallback();
        setGattCallback(null);
        super.discoverServices();
        setGattCallback(callback);
        // Android returns true once discovery starts, even when there are no services; this stub
        // returns false then and posts no callback.
        if (callback == null || getServices().isEmpty()) {
            return false;
        }
        ConverterDevice.post(() -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final BluetoothGattCallback callback = getGattCallback();
        if (callback == null || characteristic.getValue() == null) {
            return false;
        }
        byte[] packet = characteristic.getValue().clone();
        // the write completes first, so the phone is in its next state when the device answers
        ConverterDevice.post(() -> callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        ConverterDevice device = ConverterDevice.at(gatt.getDevice());
        if (device != null) {
            device.onGattWrite(gatt, packet);
        }
        return true;
    }

    @Override
    @Implementation
    protected void close() {
        super.close();
        ConverterDevice device = ConverterDevice.at(gatt.getDevice());
        if (device != null) {
            device.onClosed(gatt);
        }
    }
}
