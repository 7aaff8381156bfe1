/*
 * Decodes and holds the 14-byte frame whose first byte equals DeviceType.BEACON.index: a one-byte
 * branch, a two-byte index, an eight-byte id, then txPower and a reserved byte. parseBasicBeacon
 * returns null for any other input, and also when a read throws, after logging the exception.
 */
package com.lannetro.tools.detect;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.log.Diagnostics;

import org.jetbrains.annotations.Contract;

public class BasicBeacon
        extends LongIdFrame
{
    public final byte txPower;
    public final byte reserved;

    public BasicBeacon(int branch, int index, long id, byte txPower, byte reserved)
    {
        super(DeviceType.BEACON, branch, index, id);
        this.txPower = txPower;
        this.reserved = reserved;
    }

    @Contract("null -> null")
    public static BasicBeacon parseBasicBeacon(byte[] frame)
    {
        if (frame != null
                && frame.length == 14
                && frame[0] == DeviceType.BEACON.index)
        {
            try
            {
                // Each read takes a byte count then an offset, little-endian: branch at 1, index
                // at 2-3, id at 4-11, txPower at 12 and reserved at 13, ending exactly at the
                // 14-byte length.
                int branch = (int) ByteSerializer.readLongLE(frame, 1, 1);
                int index = (int)ByteSerializer.readLongLE(frame, 2, 2);
                long id = ByteSerializer.readLongLE(frame, 8, 4);
                byte txPower = (byte) ByteSerializer.readLongLE(frame, 1, 12);
                byte reserved = (byte)ByteSerializer.readLongLE(frame, 1, 13);
                return new BasicBeacon(branch, index, id, txPower, reserved);
            }
            catch (Exception ex)
            {
                Diagnostics.logException(ex);
            }
        }

        return null;
    }

    @Override
    public String toString()
    {
        return "ID: " + this.id +
                ", TX: " + this.txPower;
    }
}
