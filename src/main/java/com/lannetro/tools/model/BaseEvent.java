/*
 * Event tagged with an enum constant. Equality compares only that constant by identity, hashCode
 * is its ordinal, and toString renders the object as JSON through JsonHelper.
 */
package com.lannetro.tools.model;

import com.lannetro.tools.helpers.log.JsonHelper;

public class BaseEvent<T extends Enum<?>>
{
    public final T type;


    public BaseEvent(T type)
    {
        this.type = type;
    }

    public boolean sameType(BaseEvent<T> e)
    {
        return e != null ? e.type == type : false;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof BaseEvent ? sameType((BaseEvent<T>) other) : false;
    }

    @Override
    public int hashCode()
    {
        return type.ordinal();
    }

    @Override
    public String toString()
    {
        return JsonHelper.toJson(this);
    }
}
