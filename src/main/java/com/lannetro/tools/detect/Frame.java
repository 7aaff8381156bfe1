/*
 * Common base for every decoded frame, and the entry point that turns raw bytes into the right
 * subclass. parseFrame tries the fixed IBeacon prefix first. Otherwise it treats the first byte as
 * an index into DeviceType.all and hands the bytes to the matching parser, which applies its own
 * length checks. Subclasses supply the value hashCode returns and narrow equals, which here
 * compares only the type.
 */
package com.lannetro.tools.detect;

import android.support.annotation.Nullable;

import com.lannetro.tools.app.device.DeviceType;

import java.io.Serializable;

import org.jetbrains.annotations.Contract;

public abstract class Frame
        implements Serializable
{
    public final DeviceType type;
    public final int branch;
    public final int index;
    private final int hashValue;

    public Frame(DeviceType type, int branch, int index, int hashValue)
    {
        this.type = type;
        this.branch = branch;
        this.index = index;
        this.hashValue = hashValue;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Contract(pure = true, value = "null -> null")
    public static Frame parseFrame(@Nullable byte[] frame)
    {
        if (frame != null && frame.length > 0)
        {
            DeviceType deviceType = null;
            // Checked before the type byte, because these frames begin with a fixed four-byte
            // prefix rather than a type index.
            if(IBeacon.isIBeacon(frame)) return new IBeacon(frame);
            byte typeIndex = frame[0];
            // Bytes are signed, so first bytes 0x80-0xFF are negative and rejected here. Any type
            // without a case below yields null.
            if(typeIndex >= 0 && typeIndex < DeviceType.all.length)
            {
                deviceType = DeviceType.all[typeIndex];
                switch (deviceType)
                {
                    case LOCK:
                        return LockFrame.parseLockFrame(frame);
                    case BEACON:
                        return BasicBeacon.parseBasicBeacon(frame);
                    case INJECTOR:
                        return InjectorBeacon.parseInjectorBeacon(frame);
                    case BRIDGE:
                        return BridgeBeacon.parseBridgeBeacon(frame);
                    case BEACON32:
                        return ExtendedBeacon.parseExtendedBeacon(frame);
                }
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Frame ? ((Frame) o).type == this.type : false;
    }

    @Contract(pure = true)
    @Override
    public final int hashCode()
    {
        return this.hashValue;
    }
}
