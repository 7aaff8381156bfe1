/*
 * IntIdFrame that also keeps a raw payload byte array, stored by reference as the caller passed
 * it.
 */
package com.lannetro.tools.detect;

import android.support.annotation.NonNull;

import com.lannetro.tools.app.device.DeviceType;

public class PayloadFrame
        extends IntIdFrame
{
    public final byte[] payload;

    public PayloadFrame(DeviceType type, int branch, int index, int id, @NonNull byte[] payload)
    {
        super(type, branch, index, id);
        this.payload = payload;
    }
}
