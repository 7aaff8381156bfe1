/*
 * Frame identified by a 64-bit id. Only the low 32 bits become the hash value, while equals
 * compares the full id and the type.
 */
package com.lannetro.tools.detect;

import com.lannetro.tools.app.device.DeviceType;

public class LongIdFrame
        extends Frame
{
    public final long id;

    public LongIdFrame(DeviceType type, int branch, int index, long id)
    {
        super(type, branch, index, (int)id);
        this.id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof LongIdFrame ? ((LongIdFrame) o).id == this.id && super.equals(o) : false;
    }

    @Override
    public String toString()
    {
        return "ID: " + this.id;
    }
}
