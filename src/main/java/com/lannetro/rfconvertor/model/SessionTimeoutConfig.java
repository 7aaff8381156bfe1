/*
 * Groups session timeout values, read either from JSON with defaults or from a byte stream, and
 * writes them back as bytes. The byte layout is fixed by the iterator constructor and writeTo,
 * which take the fields in the same order. That order is a 4-byte rfidTimeout, six 2-byte
 * timeouts, a 4-byte preloadTimeout, a 1-byte uartByteTimeout and a 2-byte uartResponseTimeout, 23
 * bytes in all.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.helpers.ByteSerializer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SessionTimeoutConfig extends JsonModel implements ByteSerializer.ByteSerializable
{
    /**
     * Held as a long because it is written as 4 bytes, like preloadTimeout; the other timeouts are
     * ints written as 2 bytes.
     */
    public final long rfidTimeout;
    public final int activationTimeout;
    public final int lastRFIDCommandTimeout;
    public final int haltTimeout;
    public final int fieldGoneTimeout;
    public final int waitForField;
    public final int rfidSessionTimeout;
    public final long preloadTimeout;
    /**
     * The byte cast keeps only the low 8 bits as a signed value, so the default 100 is stored
     * unchanged while 200 would become -56.
     */
    public final byte uartByteTimeout;
    public final int uartResponseTimeout;

    public SessionTimeoutConfig(final JSONObject params) throws Exception
    {
        super(params);

        // Assignment order here does not matter; only the iterator constructor and writeTo fix the
        // byte order.
        rfidTimeout = getLong(params, "rfidTimeout", 5000);
        activationTimeout = (int)getLong(params, "activationTimeout", 2000);
        lastRFIDCommandTimeout = (int)getLong(params, "lastRFIDCommandTimeout", 500);
        haltTimeout = (int)getLong(params, "haltTimeout", 200);
        fieldGoneTimeout = (int)getLong(params, "fieldGoneTimeout", 1000);
        waitForField = (int)getLong(params, "waitForField", 5000);
        preloadTimeout = getLong(params, "preloadTimeout", 5000);
        uartByteTimeout = (byte)getLong(params, "uartByteTimeout", 100);
        uartResponseTimeout = (int)getLong(params, "uartResponseTimeout", 200);
        rfidSessionTimeout = (int)getLong(params, "rfidSessionTimeout", 500);
    }

    public SessionTimeoutConfig(final Iterator<Byte> iterator) throws Exception
    {
        super(null);

        // Each read must mirror the matching write in writeTo, with the same width and position.
        // For example, dropping the 2-byte haltTimeout from one side only would make every later
        // field read 2 bytes early.
        rfidTimeout = ByteSerializer.readLong(iterator, 4);
        activationTimeout = (int)ByteSerializer.readLong(iterator, 2);
        lastRFIDCommandTimeout = (int)ByteSerializer.readLong(iterator, 2);
        haltTimeout = (int)ByteSerializer.readLong(iterator, 2);
        fieldGoneTimeout = (int)ByteSerializer.readLong(iterator, 2);
        waitForField = (int)ByteSerializer.readLong(iterator, 2);
        rfidSessionTimeout = (int)ByteSerializer.readLong(iterator, 2);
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
        size += ByteSerializer.writeLong(rfidSessionTimeout, 2, buffer);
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
