/*
 * Event that records the acting object and an optional parent, forming a chain that toString
 * renders from this event up to the root. message is public and can be reassigned after
 * construction.
 */
package com.lannetro.tools.model;

import java.text.MessageFormat;

public class TraceEvent<T extends Enum<?>>
        extends BaseEvent<T>
{
    public final Object actor;
    public final TraceEvent<? extends Enum<?>> parent;
    public String message;
    private final StringBuilder builder = new StringBuilder();


    public TraceEvent(Object actor, T type)
    {
        this(actor, type, null, null);
    }

    public TraceEvent(Object actor, T type, String message)
    {
        this(actor, type, message, null);
    }

    public TraceEvent(Object actor, T type, TraceEvent<? extends Enum<?>> parent)
    {
        this(actor, type, null, parent);
    }

    public TraceEvent(Object actor, T type, String message, TraceEvent<? extends Enum<?>> parent)
    {
        super(type);
        this.actor = actor;
        this.message = message;
        this.parent = parent;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString()
    {
        // The builder is reused across calls, so it is cleared first; without this, earlier output
        // would be repeated.
        builder.setLength(0);

        TraceEvent<? extends Enum<?>> evt = this;
        while (true)
        {
            // Each link prints as, for example, "actor: Reader, type: 2 (Kind: DONE), message:
            // ok", and links are joined with " <- " from child to parent. actor must be non-null,
            // because its class name is read.
            builder.append(MessageFormat.format("actor: {0}, type: {1} ({2}: {3})",
                    evt.actor.getClass().getSimpleName(), evt.type.ordinal(),
                    evt.type.getDeclaringClass().getSimpleName(),
                    evt.type.name()));

            if (evt.message != null)
            {
                builder.append(", message: ");
                builder.append(evt.message);
            }

            if (evt.parent == null) break;
            builder.append(" <- ");
            evt = evt.parent;
        }

        return new String(builder);
    }
}
