/*
 * Lists the kinds of device, each paired with the Frame class that detects it; UNKNOWN has no
 * detector. The array all holds every constant in declaration order, so all[t.index] gives back t.
 */
package com.lannetro.tools.app.device;

import com.lannetro.tools.detect.BasicBeacon;
import com.lannetro.tools.detect.BridgeBeacon;
import com.lannetro.tools.detect.ExtendedBeacon;
import com.lannetro.tools.detect.Frame;
import com.lannetro.tools.detect.IBeacon;
import com.lannetro.tools.detect.InjectorBeacon;
import com.lannetro.tools.detect.LockFrame;

public enum DeviceType {
    UNKNOWN(null),
    BEACON32(ExtendedBeacon.class),
    BRIDGE(BridgeBeacon.class),
    IBEACON(IBeacon.class),
    LOCK(LockFrame.class),
    INJECTOR(InjectorBeacon.class),
    BEACON(BasicBeacon.class);

    public final int index;
    public final Class<? extends Frame> detector;
    public static final DeviceType[] all = values();

    DeviceType(Class<? extends Frame> detector) {
        // index is just the ordinal, so inserting or reordering constants changes the index of
        // every constant after that point.
        this.index = this.ordinal();
        this.detector = detector;
    }
}
