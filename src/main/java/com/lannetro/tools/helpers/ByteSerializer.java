package com.lannetro.tools.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Little-endian codec of the binary messages. List counts take 2 bytes.
 */
public final class ByteSerializer {
    private ByteSerializer() {
    }

    public interface ByteSerializable {
        int writeTo(ArrayList<Byte> out);
    }

    /**
     * Appends byteCount bytes, least significant first; bytes past the 8th are 0. Returns
     * byteCount.
     */
    public static int writeLong(long value, int byteCount, ArrayList<Byte> out) {
        // For example, 0x1234 with byteCount 3 appends 0x34, 0x12, 0x00.
        for (int i = 0; i < byteCount; i++) {
            out.add(byteAt(value, i));
        }
        return byteCount;
    }

    /**
     * There is no bounds check: target must hold offset + byteCount bytes.
     */
    public static void writeLongAt(long value, int byteCount, int offset, byte[] target) {
        for (int i = 0; i < byteCount; i++) {
            target[offset + i] = byteAt(value, i);
        }
    }

    private static byte byteAt(long value, int index) {
        // a shift by 64 or more would wrap around, so those bytes are written as 0
        return index < 8 ? (byte) (value >>> (8 * index)) : 0;
    }

    /**
     * Unsigned: the bytes are zero-extended. Throws NoSuchElementException when the input ends.
     */
    public static long readLong(Iterator<Byte> in, int byteCount) {
        long value = 0;
        for (int i = 0; i < byteCount; i++) {
            // The mask undoes the Byte's sign extension, so byte -1 reads as 255.
            final long b = in.next() & 0xFF;
            if (i < 8) {
                // Bytes past the 8th are consumed but ignored, matching the zeros writeLong
                // writes.
                value |= b << (8 * i);
            }
        }
        return value;
    }

    /**
     * Note the order: count before offset.
     */
    public static long readLongLE(byte[] data, int byteCount, int offset) {
        long value = 0;
        // Reads at most 8 bytes; the array is not touched past offset + 8.
        for (int i = 0; i < byteCount && i < 8; i++) {
            value |= (data[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }

    /**
     * Bit 0 is the least significant bit.
     */
    public static byte extractBits(byte value, int firstBit, int bitCount) {
        // For example, 0b10110100 with firstBit 2 and bitCount 3 gives 0b101 = 5.
        return (byte) (((value & 0xFF) >>> firstBit) & ((1 << bitCount) - 1));
    }

    public static ArrayList<Long> readLongList(Iterator<Byte> in, int elementSize) {
        // The count is at most 65535.
        final int count = (int) readLong(in, 2);
        final ArrayList<Long> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(readLong(in, elementSize));
        }
        return list;
    }

    public static int writeNumberList(ArrayList<Byte> list, int elementSize, ArrayList<Byte> out) {
        // Only the low 2 bytes of the size are kept, so 65536 items write a count of 0.
        int size = writeLong(list.size(), 2, out);
        for (Byte b : list) {
            // Each Byte is sign-extended, so byte -1 with elementSize 2 writes 0xFF, 0xFF.
            size += writeLong(b, elementSize, out);
        }
        return size;
    }

    /**
     * A null collection is written as count 0.
     */
    public static int writeCollection(Collection<? extends ByteSerializable> items, ArrayList<Byte> out) {
        if (items == null) {
            return writeLong(0, 2, out);
        }
        int size = writeLong(items.size(), 2, out);
        for (ByteSerializable item : items) {
            size += item.writeTo(out);
        }
        return size;
    }

    public static int writeDouble(double value, ArrayList<Byte> out) {
        // Keeps the raw bits, so -0.0 round-trips; every NaN becomes the canonical NaN.
        return writeLong(Double.doubleToLongBits(value), 8, out);
    }

    public static double readDouble(Iterator<Byte> in) {
        return Double.longBitsToDouble(readLong(in, 8));
    }
}
