package com.lannetro.rfconvertor.types;

/**
 * A {@link Enum} wrapper for values that can be undefined like  {@link Boolean} values
 */
public enum TriState {
    UNKNOWN(null),
    FALSE(false),
    TRUE(true);

    public final Boolean value;

    TriState(Boolean value)
    {
        this.value = value;
    }

    /**
     * Null maps to UNKNOWN, so fromBoolean(x).value equals x for true, false and null.
     */
    public static TriState fromBoolean(Boolean value)
    {
        if (value != null) {
            if (value)
                return TRUE;
            return FALSE;
        }
        return UNKNOWN;
    }
}
