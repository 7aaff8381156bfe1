package com.lannetro.rfconvertor.codec;

public enum Keyword
{
    UNKNOWN,
    REQUEST, RESPONSE, REPORTS,
    VERSION, PLUGGED, UNPLUGGED,
    TYPE, UID, DID, JSON,
    USER, PASSWORD,
    DEVICE, ANDROID, VER, ISSUER;

    private final String label;

    /**
     * The label is the constant name with ASCII letters lower-cased and underscores turned into
     * spaces. Every name here is ASCII, so each char is one byte.
     */
    Keyword()
    {
        byte[] bytes = this.name().getBytes();

        /// transform name to lower case.
        char ch;
        for (int i = 0; i < bytes.length; i++)
        {
            ch = (char)bytes[i];
            // is it English letter?
            if (ch >= 'A' && ch <= 'Z')
            {
                // transform to ASCII lower case.
                bytes[i] += 32;
            }
            // replace underscore character with space
            else if (ch == '_')
                bytes[i] = ' ';
        }

        // transform result back to string.
        label = new String(bytes);
    }

    /**
     * Concatenation and String.valueOf yield the lower-case label, while name() still returns the
     * upper-case constant.
     */
    @Override
    public String toString()
    {
        return label;
    }
}
