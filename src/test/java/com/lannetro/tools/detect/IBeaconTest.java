/*
 * Builds a big-endian iBeacon frame with ByteBuffer and checks that Frame.parseFrame returns an
 * IBeacon whose UUID, major, minor and calibrated power match.
 */
package com.lannetro.tools.detect;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;

public class IBeaconTest {

    /** A standard iBeacon frame: UUID, major and minor big-endian, a negative calibrated power. */
    @Test
    public void standardFrameReadsAsSent() {
        final UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // 0xA304 does not fit a signed short: it is stored as -23804, so the parser must read
        // minor unsigned to get 41732 back.
        final ByteBuffer frame = ByteBuffer.allocate(25).put(IBeacon.prefix)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 0x0102).putShort((short) 0xA304).put((byte) -59);

        final IBeacon beacon = (IBeacon) Frame.parseFrame(frame.array());
        assertEquals(uuid, beacon.uuid);
        assertEquals(0x0102, beacon.major);
        assertEquals(0xA304, beacon.minor);
        assertEquals(-59, beacon.txPower);
    }
}
