/*
 * Holds the GATT service and characteristic UUIDs shared by the BLE classes.
 */
package com.lannetro.rfconvertor.ble.settings;

import java.util.Locale;
import java.util.UUID;

/**
 * GATT related constants.
 */
public final class BleUuids {
    public static final UUID serviceUuid = UUID.fromString("00002b00-0000-1000-8000-00805f9b34fb");
    public static final UUID characteristicUuid = UUID.fromString("00002b01-0000-1000-8000-00805f9b34fb");

    /**
     * The device locale's language code, read once when the class loads.
     */
    public static final String language = Locale.getDefault().getLanguage();
}
