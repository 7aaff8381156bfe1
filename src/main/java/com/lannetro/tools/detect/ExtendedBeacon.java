/*
 * Decodes and holds the 19-byte frame whose first byte equals DeviceType.BEACON32.index. It adds
 * txPower, a reserved byte, a category and four flag bits to the PayloadFrame id and payload.
 * isExtendedBeacon performs the same three checks that parseExtendedBeacon makes before reading.
 * The parser returns null on a mismatch, and also, after logging, when a read throws. category is
 * private and read through getCategory.
 */
package com.lannetro.tools.detect;

import android.support.annotation.NonNull;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.log.Diagnostics;

import org.jetbrains.annotations.Contract;

public class ExtendedBeacon
        extends PayloadFrame
{
    public final byte txPower;
    public final byte reserved;
    /**
     * Held as a signed byte, so getCategory widens stored values 128-255 to negatives; for
     * example, 0xC8 reads as -56.
     */
    private final byte category;
    public final boolean unlocker;
    public final boolean touchBeacon;
    public final boolean dataTransaction;
    public final boolean groupMode;
    public final byte[] custom;

    public ExtendedBeacon(int branch, int index, int id, @NonNull byte[] payload,
                          byte txPower, byte reserved, byte category, boolean unlocker,
                          boolean touchBeacon, boolean dataTransaction, boolean groupMode, @NonNull byte[] custom)
    {
        super(DeviceType.BEACON32, branch, index, id, payload);
        this.txPower = txPower;
        this.reserved = reserved;
        this.category = category;
        this.unlocker = unlocker;
        this.touchBeacon = touchBeacon;
        this.dataTransaction = dataTransaction;
        this.groupMode = groupMode;
        this.custom = custom;
    }

    @Contract(pure = true, value = "null -> false")
    public static boolean isExtendedBeacon(byte[] frame)
    {
        return frame != null
                && frame.length == 19
                && frame[0] == DeviceType.BEACON32.index;
    }

    @Contract("null -> null")
    public static ExtendedBeacon parseExtendedBeacon(byte[] frame)
    {
        if(frame == null
                || frame.length != 19
                || frame[0] != DeviceType.BEACON32.index) return null;

        try
        {
            // Reads take a byte count then an offset, little-endian: branch at 1, index at 2-3, id
            // at 4-7, payload copied raw from 8-11, txPower at 12, reserved at 13, category at 14,
            // a flags byte at 15 and three custom bytes at 16-18.
            int branch = (int) ByteSerializer.readLongLE(frame, 1, 1);
            int index = (int) ByteSerializer.readLongLE(frame, 2, 2);
            int id = (int) ByteSerializer.readLongLE(frame, 4, 4);
            byte[] payload = new byte[4];
            System.arraycopy(frame, 8, payload, 0, 4);
            // The cast to byte makes txPower signed, so a stored 0xC5 yields -59.
            byte txPower = (byte) ByteSerializer.readLongLE(frame, 1, 12);
            byte reserved = (byte) ByteSerializer.readLongLE(frame, 1, 13);
            byte category = (byte) ByteSerializer.readLongLE(frame, 1, 14);
            byte variety = (byte) ByteSerializer.readLongLE(frame, 1, 15);
            // One flag per bit of the flags byte, as numbered by ByteSerializer.extractBits: bit 0
            // is unlocker, 1 touchBeacon, 2 dataTransaction and 3 groupMode. The upper four bits
            // are ignored.
            boolean unlocker = ByteSerializer.extractBits(variety, 0, 1) == 1;
            boolean touchBeacon = ByteSerializer.extractBits(variety, 1, 1) == 1;
            boolean dataTransaction = ByteSerializer.extractBits(variety, 2, 1) == 1;
            boolean groupMode = ByteSerializer.extractBits(variety, 3, 1) == 1;
            byte[] custom = new byte[3];
            System.arraycopy(frame, 16, custom, 0, 3);
            return new ExtendedBeacon(branch, index, id, payload, txPower,
                    reserved, category, unlocker, touchBeacon, dataTransaction, groupMode, custom);
        }
        catch (Exception ex)
        {
            Diagnostics.logException(ex);
        }

        return null;
    }

    public int getCategory()
    {
        return this.category;
    }

    @Override
    public String toString()
    {
        // Flags print only when set; a false flag simply leaves its label out.
        return "ID: " + this.id +
                ", branch: " + this.branch +
                ", TX: " + this.txPower +
                ", mac: " + CryptoUtils.toHex(this.payload) +
                ", category: " + this.category +
                (this.unlocker ? ", unlocker" : "") +
                (this.touchBeacon ? ", touchBeacon" : "") +
                (this.dataTransaction ? ", dataTransaction" : "") +
                (this.groupMode ? ", groupMode" : "") +
                ", custom: " + CryptoUtils.toHex(this.custom);
    }
}
