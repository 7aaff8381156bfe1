package com.lannetro.tools.detect;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.jetbrains.annotations.Contract;

/**
 * Fixed 25-byte frame: 0-3 prefix, 4-19 UUID, 20-21 major, 22-23 minor (all big-endian), 24
 * txPower (signed). branch and index are always 1.
 */
public class IBeacon
        extends Frame
{
    private static UUID uuidValue;
    public static final byte[] prefix = { 0x4c, 0x00, 0x02, 0x15 };
    public final UUID uuid = uuidValue;
    public final int major;
    public final int minor;
    public final int txPower;

    public IBeacon(@NonNull byte[] frame)
    {
        // loadUuid has to stay inside the super() argument: it runs before the instance
        // initializers, so uuid receives the value it has just stored.
        super(DeviceType.IBEACON, 1, 1, loadUuid(frame));
        this.major = ByteBuffer.wrap(frame).getShort(20) & 0xFFFF;
        this.minor = ByteBuffer.wrap(frame).getShort(22) & 0xFFFF;
        this.txPower = (byte)ByteSerializer.readLongLE(frame, 1, 24);
    }

    @Contract(pure = true, value = "null -> false")
    public static boolean isIBeacon(@Nullable byte[] frame)
    {
        return frame != null
                && frame.length == 25
                && frame[0] == prefix[0]
                && frame[1] == prefix[1]
                && frame[2] == prefix[2]
                && frame[3] == prefix[3];
    }

    // Stores the parsed UUID in a static field, picked up by the instance field initializer
    @Contract(pure = true)
    private static int loadUuid(@NonNull byte[] frame)
    {
        // Bytes 4-11 are the most significant half and bytes 12-19 the least significant half,
        // each big-endian.
        long mostSigBits = ByteBuffer.wrap(frame).getLong(4);
        long leastSigBits = ByteBuffer.wrap(frame).getLong(12);
        uuidValue = new UUID(mostSigBits, leastSigBits);
        return uuidValue.hashCode();
    }

    @Override
    public String toString()
    {
        return this.uuid.toString() +
                ", major: " + Integer.toHexString(this.major) +
                ", minor: " + Integer.toHexString(this.minor) +
                ", tx: " + this.txPower;
    }
}
