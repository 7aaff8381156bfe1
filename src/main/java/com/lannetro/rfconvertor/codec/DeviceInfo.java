/*
 * Builds one line describing the Android device from the static Build and Build.VERSION fields, as
 * comma-separated "label: value" pairs in a fixed order.
 */
package com.lannetro.rfconvertor.codec;

import android.os.Build;

public final class DeviceInfo
{
	// describes the Android device hardware.
    public static String describe()
    {
        // Numeric fields such as TIME and SDK_INT become decimal text through string
        // concatenation, and the last pair carries no trailing comma.
        return
        		"board: " + Build.BOARD + ", " +
        		"boot loader: " + Build.BOOTLOADER + ", " +
        		"brand: " + Build.BRAND + ", " +
        		"cpu abi: " + Build.CPU_ABI + ", " +
        		"cpu abi2: " + Build.CPU_ABI2 + ", " +
        		"device: " + Build.DEVICE + ", " +
        		"display: " + Build.DISPLAY + ", " +
        		"fingerprint: " + Build.FINGERPRINT + ", " +
        		"hardware: " + Build.HARDWARE + ", " +
        		"host: " + Build.HOST + ", " +
        		"typeId: " + Build.ID + ", " +
        		"manufacturer: " + Build.MANUFACTURER + ", " +
        		"model: " + Build.MODEL + ", " +
        		"product: " + Build.PRODUCT + ", " +
        		"radio: " + Build.RADIO + ", " +
        		"serial: " + Build.SERIAL + ", " +
        		"tags: " + Build.TAGS + ", " +
        		"time: " + Build.TIME + ", " +
        		"type: " + Build.TYPE + ", " +
        		"user: " + Build.USER + ", " +
        		"version code name: " + Build.VERSION.CODENAME + ", " +
        		"version incremental: " + Build.VERSION.INCREMENTAL + ", " +
        		"version release: " + Build.VERSION.RELEASE + ", " +
        		"version SDK: " + Build.VERSION.SDK + ", " +
        		"version SDK INT: " + Build.VERSION.SDK_INT
    		;
    }
}
