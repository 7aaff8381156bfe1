/*
 * Decodes and holds the 16-byte frame whose first byte equals DeviceType.INJECTOR.index.
 * parseInjectorBeacon returns null on any other input, and also, after logging, when a read
 * throws.
 */
package com.lannetro.tools.detect;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.log.Diagnostics;

import org.jetbrains.annotations.Contract;

public class InjectorBeacon
        extends LongIdFrame
{
    public final int challenge;

    public InjectorBeacon(int branch, int index, long id, int challenge)
    {
        super(DeviceType.INJECTOR, branch, index, id);
        this.challenge = challenge;
    }

    @Contract("null -> null")
    public static InjectorBeacon parseInjectorBeacon(byte[] frame)
    {
        if (frame != null
                && frame.length == 16
                && frame[0] == DeviceType.INJECTOR.index)
        {
            try
            {
                // Parse header
                int branch = (int) ByteSerializer.readLongLE(frame, 1, 1);
                // Little-endian reads, byte count then offset: index at 2-3, id as eight bytes at
                // 4-11, and challenge as four bytes at 12-15, whose cast to int keeps all 32 bits.
                int index = (int)ByteSerializer.readLongLE(frame, 2, 2);
                long id = ByteSerializer.readLongLE(frame, 8, 4);
                int challenge = (int)ByteSerializer.readLongLE(frame, 4, 12);
                return new InjectorBeacon(branch, index, id, challenge);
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
        return "ID: " + this.id + ", challenge: " + this.challenge;
    }
}
