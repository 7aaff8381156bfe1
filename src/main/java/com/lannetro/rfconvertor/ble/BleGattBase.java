package com.lannetro.rfconvertor.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lannetro.rfconvertor.ble.settings.BleUuids;
import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.model.TraceEvent;

import org.jetbrains.annotations.Contract;

/**
 * The base class for BLE GATT operation controllers.
 */
public abstract class BleGattBase extends ReleasableObject {
    //---------------------------------------------------------------------------------------------
    //	Constants
    //---------------------------------------------------------------------------------------------
    /**
     * An enumeration holding possible results of all BLE GATT operations.
     */
    public enum Result {
        UNKNOWN,              // initial state
        SUCCESS,              // success, no error
        FAILURE,              // general error
        BUSY,                 // can't start BLE operation
        COMMUNICATION_ERROR,  // communication error
        TIMEOUT,              // timeout period expired
        DISCONNECTED,         // connection with gatt server closed
    }

    /**
     * The data {@link BluetoothGattCharacteristic} instance.
     */
    public static final BluetoothGattCharacteristic dataCharacteristic = new BluetoothGattCharacteristic(BleUuids.characteristicUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

    /**
     * The {@link BluetoothGattService} instance holding the data characteristic.
     */
    public static final BluetoothGattService bleService = new BluetoothGattService(BleUuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    // add the data characteristic
    static {
        // Static initializers run in source order, so this block must stay below both field
        // declarations.
        bleService.addCharacteristic(dataCharacteristic);
    }

    //---------------------------------------------------------------------------------------------
    //	Members
    //---------------------------------------------------------------------------------------------
    /**
     * A reference to an instance of {@link GattClient}.
     */
    protected final GattClient controller;

    //---------------------------------------------------------------------------------------------
    //	Constructors
    //---------------------------------------------------------------------------------------------
    protected BleGattBase() {
        // init members
        controller = GattClient.getInstance();
    }

    //---------------------------------------------------------------------------------------------
    //	Interface
    //---------------------------------------------------------------------------------------------
    /**
     * {@link BleGattBase} abstract methods.
     */
    public abstract void cleanup();

    /**
     * Callback interface used to handle results of all BLE gatt operations.
     */
    public interface Callback {
        /**
         * Called when the link to the remote device is lost.
         */
        void onDisconnected();

        /**
         * Called when a connection attempt finishes.
         *
         * @param resultEvent The event generated to report results.
         */
        void onConnectionStateChanged(@NonNull TraceEvent<Result> resultEvent);

        /**
         * Called when a write operation finishes.
         *
         * @param resultEvent The event generated to report results.
         */
        void onWriteComplete(@NonNull TraceEvent<Result> resultEvent);

        /**
         * Called when data is ready and the read operation finishes with the received data.
         *
         * @param resultEvent The event generated to report results.
         * @param data        Data to be used with this callback. It may be {@code null}.
         */
        void onReadComplete(@NonNull TraceEvent<Result> resultEvent, @Nullable byte[] data);

    }

    //---------------------------------------------------------------------------------------------
    //	Properties
    //---------------------------------------------------------------------------------------------
    /**
     * @return true if the controller is up and running properly.
     */
    @Contract(pure = true)
    public final boolean isReady() {
        // Reports the shared GattClient's connection, not any state held by this object.
        return controller.isConnected();
    }

    //---------------------------------------------------------------------------------------------
    //	Methods
    //---------------------------------------------------------------------------------------------
    @Override
    public void release(@Nullable Object target) {
        // Only a release aimed at this object tears down. cleanup runs while controller is still
        // held, then this object's reference on the GattClient is dropped.
        if (target == this) {
            // cleanup
            cleanup();
            // release controller
            controller.release(this);
        }

        // Forwarded for every target, after any cleanup above.
        super.release(target);
    }

}
