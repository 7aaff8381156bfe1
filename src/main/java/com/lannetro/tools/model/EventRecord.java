/*
 * Event with a timestamp, a message and up to five arguments; equality and hashing use only the
 * type and timestamp.
 */
package com.lannetro.tools.model;

import org.jetbrains.annotations.Contract;

public class EventRecord<T extends Enum<?>> extends BaseEvent<T>
{
    public final long timestamp;
    public final String message;
    public final Object[] args;


    public EventRecord(T type, long timestamp, String message, Object... args)
    {
        super(type);
        this.timestamp = timestamp;
        // (2 << 15) - 1 is 65535, so longer messages are cut to their first 65535 characters; a
        // null message passes through unchanged.
        int maxLength = (2 << 15) - 1;
        this.message = message != null && message.length() > maxLength ? message.substring(0, maxLength) : message;
        // Always five slots: extra arguments are dropped, and unused slots stay null.
        this.args = new Object[5];
        int i = 0;

        for (Object a : args)
        {
            if (i >= 5) break;
            this.args[i++] = a;
        }
    }

    public EventRecord(T type, String message, Object... args)
    {
        // Timestamp in whole seconds since the epoch.
        this(type, System.currentTimeMillis() / 1000, message, args);
    }

    @Contract(pure = true, value = "null -> false")
    public final boolean sameAs(EventRecord<T> other)
    {
        return other != null ? other.type == type && other.timestamp == timestamp : false;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof EventRecord ? sameAs((EventRecord<T>)other) : false;
    }

    @Override
    public final int hashCode()
    {
        return (int) timestamp;
    }
}
