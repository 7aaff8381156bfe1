/*
 * Checks ByteSerializer's byte order, sign handling and list framing. Written values are
 * little-endian; reads shorter than eight bytes come back unsigned, and a full eight-byte read
 * keeps the sign. writeLongAt zero-fills any count past eight bytes, and number lists carry a
 * two-byte count ahead of their items.
 */
package com.lannetro.tools.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

public class ByteSerializerTest {

    @Test
    public void writeLongIsLittleEndianAndReadsBackUnsigned() {
        final ArrayList<Byte> out = new ArrayList<>();
        // Three bytes, low byte first: 0x80FF01 becomes 01 FF 80, and the return value is the
        // count written.
        assertEquals(3, ByteSerializer.writeLong(0x80FF01L, 3, out));
        assertEquals(Arrays.asList((byte) 0x01, (byte) 0xFF, (byte) 0x80), out);
        // -2 in eight bytes is FE followed by seven FF bytes, so reading all eight gives -2 back.
        ByteSerializer.writeLong(-2L, 8, out);
        ByteSerializer.writeLong(200, 1, out);

        final Iterator<Byte> in = out.iterator();
        assertEquals(0x80FF01L, ByteSerializer.readLong(in, 3));
        assertEquals(-2L, ByteSerializer.readLong(in, 8));
        // a one-byte ordinal of 200 stays positive
        assertEquals(200L, ByteSerializer.readLong(in, 1));
    }

    @Test
    public void readLongLETakesCountThenOffset() {
        final byte[] header = {9, 0x34, 0x12, (byte) 0xF0, 7};
        // Reads 3 bytes starting at offset 1: 34 12 F0, low first, give 0xF01234.
        assertEquals(0xF01234L, ByteSerializer.readLongLE(header, 3, 1));
        // One byte at offset 3 is F0, read as 240, not -16.
        assertEquals(0xF0L, ByteSerializer.readLongLE(header, 1, 3));
    }

    @Test
    public void writeLongAtZeroFillsPastTheEighthByte() {
        final byte[] packet = new byte[20];
        Arrays.fill(packet, (byte) 0x55);
        // Writes 18 bytes from offset 2: the eight bytes of -1 fill 2 to 9, and 10 to 19 become
        // zero rather than keeping 0x55.
        ByteSerializer.writeLongAt(-1L, 18, 2, packet);
        // Two bytes at offset 0: 0x0102 becomes 02 01.
        ByteSerializer.writeLongAt(0x0102, 2, 0, packet);

        final byte[] expected = new byte[20];
        expected[0] = 0x02;
        expected[1] = 0x01;
        Arrays.fill(expected, 2, 10, (byte) 0xFF);
        assertArrayEquals(expected, packet);
    }

    @Test
    public void extractBitsCountsFromTheLeastSignificantBit() {
        // With bits 1111 0110, bits 0–1 are 10 = 2, bit 2 is 1, and bits 4–7 are 1111 = 15.
        final byte variety = (byte) 0b1111_0110;
        assertEquals(2, ByteSerializer.extractBits(variety, 0, 2));
        assertEquals(1, ByteSerializer.extractBits(variety, 2, 1));
        assertEquals(0xF, ByteSerializer.extractBits(variety, 4, 4));
    }

    @Test
    public void numberListHasATwoByteCount() {
        final ArrayList<Byte> list = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            list.add((byte) i);
        }
        final ArrayList<Byte> out = new ArrayList<>();
        // 300 one-byte items plus a two-byte count make 302 bytes; 300 = 0x012C is written 2C 01.
        assertEquals(302, ByteSerializer.writeNumberList(list, 1, out));
        assertEquals(Arrays.asList((byte) 0x2C, (byte) 0x01), out.subList(0, 2));

        final ArrayList<Long> read = ByteSerializer.readLongList(out.iterator(), 1);
        assertEquals(300, read.size());
        // (byte) 255 is stored as -1 and read back as 255; (byte) 299 wraps to 299 − 256 = 43.
        assertEquals(255L, (long) read.get(255));
        assertEquals(43L, (long) read.get(299));
    }
}
