package com.lannetro.tools.detect;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.AppContextHolder;

public class LongIdFrame
        extends Frame
{
    public final long id;
    private static final long seed2 = AppContextHolder.getAppVersion();

    /**
     * The hash keeps only the low 32 bits of id, while equals compares the full value.
     */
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
