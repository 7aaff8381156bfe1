/*
 * Groups timeout values, read either from JSON with defaults or from a byte stream, and writes
 * them back as bytes. The layout is a 4-byte rfidTimeout, six 2-byte timeouts ending with
 * lastWriteTimeout, a 4-byte preloadTimeout, a 1-byte uartByteTimeout and a 2-byte
 * uartResponseTimeout, 23 bytes in all. It matches SessionTimeoutConfig field for field except the
 * seventh, which there is rfidSessionTimeout.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class TimeoutConfig extends JsonModel implements ByteSerializer.ByteSerializable
{
    /**
     * Fields written as 4 bytes are held in longs, and the 2-byte ones in ints.
     */
    public final long rfidTimeout;
    public final int activationTimeout;
    public final int lastRFIDCommandTimeout;
    public final int haltTimeout;
    public final int fieldGoneTimeout;
    public final int waitForField;
    public final int lastWriteTimeout;
    public final long preloadTimeout;
    /**
     * The byte cast wraps JSON values above 127 to negative numbers, so 130 becomes -126.
     */
    public final byte uartByteTimeout;
    public final int uartResponseTimeout;

    public TimeoutConfig(final JSONObject params) throws Exception
    {
        super(params);

        rfidTimeout = getLong(params, "rfidTimeout", 5000);
        activationTimeout = (int)getLong(params, "activationTimeout", 2000);
        lastRFIDCommandTimeout = (int)getLong(params, "lastRFIDCommandTimeout", 500);
        haltTimeout = (int)getLong(params, "haltTimeout", 200);
        fieldGoneTimeout = (int)getLong(params, "fieldGoneTimeout", 1000);
        waitForField = (int)getLong(params, "waitForField", 5000);
        preloadTimeout = getLong(params, "preloadTimeout", 5000);
        uartByteTimeout = (byte)getLong(params, "uartByteTimeout", 100);
        uartResponseTimeout = (int)getLong(params, "uartResponseTimeout", 200);
        // The default is 50 here, while the field in the same byte slot of SessionTimeoutConfig
        // defaults to 500.
        lastWriteTimeout = (int)getLong(params, "lastWriteTimeout", 50);
    }

    public TimeoutConfig(final Iterator<Byte> iterator) throws Exception
    {
        super(null);

        // Reads must keep writeTo's widths and order; reading lastWriteTimeout with 4 bytes
        // instead of 2, for example, would shift preloadTimeout and everything after it by 2
        // bytes.
        rfidTimeout = ByteSerializer.readLong(iterator, 4);
        activationTimeout = (int)ByteSerializer.readLong(iterator, 2);
        lastRFIDCommandTimeout = (int)ByteSerializer.readLong(iterator, 2);
        haltTimeout = (int)ByteSerializer.readLong(iterator, 2);
        fieldGoneTimeout = (int)ByteSerializer.readLong(iterator, 2);
        waitForField = (int)ByteSerializer.readLong(iterator, 2);
        lastWriteTimeout = (int)ByteSerializer.readLong(iterator, 2);
        preloadTimeout = ByteSerializer.readLong(iterator, 4);
        uartByteTimeout = (byte)ByteSerializer.readLong(iterator, 1);
        uartResponseTimeout = (int)ByteSerializer.readLong(iterator, 2);
    }

    @Override
    public String toString()
    {
        return buildJson().toString();
    }

    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        int size = 0;

        size += ByteSerializer.writeLong(rfidTimeout, 4, buffer);
        size += ByteSerializer.writeLong(activationTimeout, 2, buffer);
        size += ByteSerializer.writeLong(lastRFIDCommandTimeout, 2, buffer);
        size += ByteSerializer.writeLong(haltTimeout, 2, buffer);
        size += ByteSerializer.writeLong(fieldGoneTimeout, 2, buffer);
        size += ByteSerializer.writeLong(waitForField, 2, buffer);
        size += ByteSerializer.writeLong(lastWriteTimeout, 2, buffer);
        size += ByteSerializer.writeLong(preloadTimeout, 4, buffer);
        size += ByteSerializer.writeLong(uartByteTimeout, 1, buffer);
        size += ByteSerializer.writeLong(uartResponseTimeout, 2, buffer);

        return size;
    }

    @Override
    public JSONObject buildJson()
    {
        return null;
    }
}
