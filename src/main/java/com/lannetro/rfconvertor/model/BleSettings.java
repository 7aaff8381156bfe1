/*
 * Gathers BLE device settings from JSON and turns them back into JSON or into the byte layout that
 * writeTo emits. Numeric keys go through requireLong, while the MAC and advertisement lists come
 * through getBytes with the shared defaults below. There is no constructor from bytes, so the
 * layout here only goes one way. ModeSettings and PreloadSettings call this constructor first and
 * append their own bytes after the ones written here.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.tools.app.device.DeviceType;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class BleSettings extends JsonModel implements ByteSerializer.ByteSerializable
{
    /**
     * Six zero bytes, given to getBytes as the default for the "mac" key.
     */
    private static final ArrayList<Byte> ZERO_MAC = new ArrayList<>();
    static
    {
        ZERO_MAC.add((byte)0);
        ZERO_MAC.add((byte)0);
        ZERO_MAC.add((byte)0);
        ZERO_MAC.add((byte)0);
        ZERO_MAC.add((byte)0);
        ZERO_MAC.add((byte)0);
    }
    /**
     * Serialized by its ordinal, so reordering the DeviceType constants changes the first byte
     * written.
     */
    public final DeviceType bleType;
    public final ArrayList<Byte> mac;
    public final int subId;
    public final int tx;
    public final int interval;
    public final int keepaliveInterval;
    public final int uartSizeACKTimeout;
    public final int uartMessageACKTimeout;
    /**
     * Held in a long and written as 4 bytes, unlike the 2-byte timeouts before it.
     */
    public final long uartMessageResponseTimeout;
    /**
     * The byte cast keeps only the low 8 bits as a signed value, so 100 stays 100 but 200 becomes
     * -56.
     */
    public final byte uartByteTimeout;
    public final Beacon ibeacon;

    /**
     * Two zero bytes, given to getBytes as the default for the "customAdvertisement" key.
     */
    private static final ArrayList<Byte> DEFAULT_ADVERTISEMENT = new ArrayList<>();
    static
    {
        DEFAULT_ADVERTISEMENT.add((byte)0);
        DEFAULT_ADVERTISEMENT.add((byte)0);
    }

    public final ArrayList<Byte> customAdvertisement;

    public BleSettings(final JSONObject params) throws Exception
    {
        super(params);

        bleType = getEnum(params, "bleType", DeviceType.class);
        mac = getBytes(params, "mac", ZERO_MAC);
        // subId and tx are held as ints here, but writeTo writes each of them as a single byte.
        subId = (int)requireLong(params, "subId");
        tx = (int)requireLong(params, "tx");
        interval = (int)requireLong(params, "interval");
        keepaliveInterval = (int)requireLong(params, "keepaliveInterval");
        uartSizeACKTimeout = (int)requireLong(params, "uartSizeACKTimeout");
        uartMessageACKTimeout = (int)requireLong(params, "uartMessageACKTimeout");
        uartMessageResponseTimeout = requireLong(params, "uartMessageResponseTimeout");
        uartByteTimeout = (byte)requireLong(params, "uartByteTimeout");

        // "ibeacon" is optional, unlike the required keys above: without it there is no beacon.
        ibeacon = optJsonObject(params, "ibeacon") != null ? new Beacon(optJsonObject(params, "ibeacon")) : null;
        customAdvertisement = getBytes(params, "customAdvertisement", DEFAULT_ADVERTISEMENT);
    }

    @Override
    public JSONObject buildJson()
    {
        JSONObject json = new JSONObject();

        putEnum(json, "bleType", bleType);
        // The byte lists go into JSON as hex strings through CryptoUtils.toHex, and the
        // constructor reads those keys back with getBytes.
        putObject(json, "mac", CryptoUtils.toHex(mac));
        putInt(json, "subId", subId);
        putInt(json, "tx", tx);
        putInt(json, "interval", interval);
        putInt(json, "keepaliveInterval", keepaliveInterval);
        putInt(json, "uartSizeACKTimeout", uartSizeACKTimeout);
        putInt(json, "uartMessageACKTimeout", uartMessageACKTimeout);
        putLong(json, "uartMessageResponseTimeout", uartMessageResponseTimeout);
        putInt(json, "uartByteTimeout", uartByteTimeout);
        putModel(json, "ibeacon", ibeacon);
        putObject(json, "customAdvertisement", CryptoUtils.toHex(customAdvertisement));

        return json;
    }

    /**
     * This field order is the byte layout: type ordinal (1), mac list of 1-byte items, subId (1),
     * tx (1), four 2-byte fields, response timeout (4), byte timeout (1), beacon bytes (none
     * without a beacon), advertisement list. Returns the total bytes written.
     */
    @Override
    public int writeTo(ArrayList<Byte> buffer)
    {
        // The fixed-width fields add up to 16 bytes: 1+1+1, then 4×2, then 4+1. The total also
        // counts both lists and any beacon bytes.
        int size = 0;

        size += ByteSerializer.writeLong(bleType.ordinal(), 1, buffer);
        size += ByteSerializer.writeNumberList(mac, 1, buffer);
        size += ByteSerializer.writeLong(subId, 1, buffer);
        size += ByteSerializer.writeLong(tx, 1, buffer);
        size += ByteSerializer.writeLong(interval, 2, buffer);
        size += ByteSerializer.writeLong(keepaliveInterval, 2, buffer);
        size += ByteSerializer.writeLong(uartSizeACKTimeout, 2, buffer);
        size += ByteSerializer.writeLong(uartMessageACKTimeout, 2, buffer);
        size += ByteSerializer.writeLong(uartMessageResponseTimeout, 4, buffer);
        size += ByteSerializer.writeLong(uartByteTimeout, 1, buffer);
        if (ibeacon != null)
            size += ibeacon.writeTo(buffer);
        size += ByteSerializer.writeNumberList(customAdvertisement, 1, buffer);

        return size;
    }
}
