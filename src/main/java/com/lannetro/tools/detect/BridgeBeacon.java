/*
 * Decodes and holds the 20-byte frame whose first byte equals DeviceType.BRIDGE.index.
 * isBridgeBeacon applies the same three checks that parseBridgeBeacon makes before reading. The
 * parser returns null on a mismatch, and also, after logging, when a read throws. The four bytes
 * after the id are kept raw as the PayloadFrame payload, which toString shows in hex as the mac.
 */
package com.lannetro.tools.detect;

import android.support.annotation.NonNull;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.log.Diagnostics;

import org.jetbrains.annotations.Contract;

public class BridgeBeacon
        extends PayloadFrame
{
    public final long challenge;
    public final int subId;
    /**
     * Unlike the other fields, preconnectable and preloadable are not final and can be changed
     * after parsing.
     */
    public boolean preconnectable;
    public boolean preloadable;
    public final byte[] custom;

    public BridgeBeacon(int branch, int index, int id, @NonNull byte[] payload, long challenge,
                        int subId, boolean preconnectable, boolean preloadable, @NonNull byte[] custom)
    {
        super(DeviceType.BRIDGE, branch, index, id, payload);
        this.challenge = challenge;
        this.subId = subId;
        this.preconnectable = preconnectable;
        this.preloadable = preloadable;
        this.custom = custom;
    }

    @Contract(pure = true, value = "null -> false")
    public static boolean isBridgeBeacon(byte[] frame)
    {
        return frame != null
                && frame.length == 20
                && frame[0] == DeviceType.BRIDGE.index;
    }

    @Contract("null -> null")
    public static BridgeBeacon parseBridgeBeacon(byte[] frame)
    {
        if(frame == null
                || frame.length != 20
                || frame[0] != DeviceType.BRIDGE.index) return null;

        try
        {
            // Reads take a byte count then an offset, little-endian: branch at 1, index at 2-3, id
            // at 4-7, payload copied raw from 8-11, challenge at 12-15, a flags byte at 16 and
            // three custom bytes at 17-19.
            int branch = (int) ByteSerializer.readLongLE(frame, 1, 1);
            int index = (int) ByteSerializer.readLongLE(frame, 2, 2);
            int id = (int) ByteSerializer.readLongLE(frame, 4, 4);
            byte[] payload = new byte[4];
            System.arraycopy(frame, 8, payload, 0, 4);
            long challenge = ByteSerializer.readLongLE(frame, 4, 12);
            // The flags byte packs subId in bits 0-1 (values 0 to 3), preconnectable in bit 2 and
            // preloadable in bit 3, as numbered by ByteSerializer.extractBits; the upper four bits
            // are ignored. With bits 0 and 2 set, subId is 1 and only preconnectable is true.
            byte variety = (byte) ByteSerializer.readLongLE(frame, 1, 16);
            byte subId = ByteSerializer.extractBits(variety, 0, 2);
            boolean preconnectable = ByteSerializer.extractBits(variety, 2, 1) == 1;
            boolean preloadable = ByteSerializer.extractBits(variety, 3, 1) == 1;
            byte[] custom = new byte[3];
            System.arraycopy(frame, 17, custom, 0, 3);
            return new BridgeBeacon(branch, index, id, payload, challenge, subId,
                    preconnectable, preloadable, custom);
        }
        catch (Exception ex)
        {
            Diagnostics.logException(ex);
        }

        return null;
    }

    @Override
    public String toString()
    {
        return "ID: " + this.id +
                ", branch: " + this.branch +
                ", mac: " + CryptoUtils.toHex(this.payload) +
                ", sub ID: " + this.subId +
                ", challenge: " + this.challenge +
                (this.preconnectable ? ", preconnectable" : "") +
                (this.preloadable ? ", preloadable" : "") +
                ", custom: " + CryptoUtils.toHex(this.custom);
    }
}
