package com.lannetro.rfconvertor.codec;

public final class ByteUtils
{
    /**
     * @return an estimated distance for the given signal rssi (experimental).
     */
    public static double rssiToDistance(double signalDbm)
    {
        double P0 = -20.0;        // reference of rssi signal power
        double gamma = 19.0;    // exponential rate of decay of the rssi signal

        // Worked numbers: -20 dBm gives (exp(0) - 0.82) / 2 = 0.09, and -39 dBm gives (exp(1) -
        // 0.82) / 2 ≈ 0.95.
        return (Math.exp((P0 - signalDbm) / gamma) - 0.82) / 2.0;
    }

    /**
     * Find the specified tag within the TLV data and return its value (trims extra bytes).
     * @param data          the byte array containing the TLV data.
     * @param tag           the tag of the required field.
     * @return the specified value as byte array or null if the requested tag was not found.
     */
    public static byte[] findTlvValue(byte[]data, byte tag)
    {
        int index = 0;
        byte[] result = null;
        int len = 0;

        while(index < data.length)
        {
            // read the length of the next tag-length-value, a zero length ends the data.
            if(len == 0)
            {
                len = data[index];
                if(len == 0)
                    break;
                index++;
                continue;
            }

            // found the correct tag?
            if(tag == data[index])
            {
                // copy its value to the output buffer.
                len --;
                // The result is the value without its tag, so its size is the record length minus
                // one.
                result = new byte[len];
                System.arraycopy(data, ++index, result, 0, len);
                break;
            }

            // pass over current tag-length-value without reading its data to find the next tag.
            index += len;
            len = 0;
        }

        return result;
    }
}
