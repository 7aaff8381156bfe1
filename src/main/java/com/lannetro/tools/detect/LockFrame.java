/*
 * Decodes and holds the 19-byte frame whose first byte equals DeviceType.LOCK.index, carrying
 * lock, hotel, session and question values. It has no branch byte: branch is fixed at -1, and the
 * two bytes after the type form the index. Two lock frames are equal when their lockId and hotelId
 * match, whatever session or question they carry.
 */
package com.lannetro.tools.detect;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.log.Diagnostics;

import org.jetbrains.annotations.Contract;

public class LockFrame
        extends Frame
{
    public final int lockId;
    public final int hotelId;
    public final int sessionId;
    public final int question;

    public LockFrame(int index, int lockId, int hotelId, int sessionId, int question)
    {
        // The hash value shifts hotelId into the upper 16 bits and adds lockId; for example,
        // hotelId 2 and lockId 5 give 131077.
        super(DeviceType.LOCK, -1, index, (hotelId<<16)+lockId);
        this.lockId = lockId;
        this.hotelId = hotelId;
        this.sessionId = sessionId;
        this.question = question;
    }

    @Contract("null -> null")
    public static LockFrame parseLockFrame(byte[] frame)
    {
        if (frame != null
                && frame.length == 19
                && frame[0] == DeviceType.LOCK.index)
        {
            try
            {
                // Parse header
                int index = (int) ByteSerializer.readLongLE(frame, 2, 1);
                // After the index at bytes 1-2, the little-endian reads (byte count then offset)
                // take lockId from 3-6, hotelId from 7-10, sessionId from 11-14 and question from
                // 15-18, filling all 19 bytes.
                int lockId = (int) ByteSerializer.readLongLE(frame, 4, 3);
                int hotelId = (int) ByteSerializer.readLongLE(frame, 4, 7);
                int sessionId = (int) ByteSerializer.readLongLE(frame, 4, 11);
                int question = (int) ByteSerializer.readLongLE(frame, 4, 15);
                return new LockFrame(index, lockId, hotelId, sessionId, question);
            }
            catch (Exception ex)
            {
                Diagnostics.logException(ex);
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof LockFrame ? super.equals(o) && this.lockId == ((LockFrame) o).lockId && this.hotelId == ((LockFrame) o).hotelId : false;
    }

    @Override
    public String toString()
    {
        return "ID: " + this.lockId +
                ", hotel ID: " + this.hotelId +
                ", session ID: " + this.sessionId +
                ", question: " + this.question;
    }
}
