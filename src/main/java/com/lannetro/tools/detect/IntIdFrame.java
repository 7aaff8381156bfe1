/*
 * Frame identified by a 32-bit id, which also serves as its hash value; equals requires a matching
 * id and, through Frame, the same type.
 */
package com.lannetro.tools.detect;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.log.Diagnostics;

public class IntIdFrame
        extends Frame
{
    public final int id;

    public IntIdFrame(DeviceType type, int branch, int index, int id)
    {
        super(type, branch, index, id);
        this.id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IntIdFrame ? ((IntIdFrame) o).id == this.id && super.equals(o) : false;
    }

    /**
     * Reads the four little-endian bytes at offset 4 without checking the type byte. Returns -1
     * when the array is null, shorter than 8 bytes, or a read throws.
     */
    public static long parseId(byte[] frame)
    {
        long id = -1;

        if(frame != null
                && frame.length >= 8)
        {
            try
            {
                id = ByteSerializer.readLongLE(frame, 4, 4);
            }
            catch (Exception ex)
            {
                Diagnostics.logException(ex);
            }
        }

        return id;
    }

    @Override
    public String toString()
    {
        return "ID: " + this.id;
    }
}
