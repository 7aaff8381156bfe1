/*
 * Creates JsonModel instances by reflection, calling a concrete class's constructor that takes
 * either a JSONObject or a byte Iterator. The class comes from the caller, or from an enum whose
 * constants supply an entity class and are picked by a type number. That number is read from the
 * JSON "type" field or from the first data byte. Any exception is logged through Diagnostics and
 * turned into null or the given default, so callers must check the result.
 */
package com.lannetro.rfconvertor.codec;

import com.lannetro.rfconvertor.model.JsonModel;
import com.lannetro.rfconvertor.types.EntityClassProvider;
import com.lannetro.tools.helpers.CryptoUtils;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class MessageFactory
{
    public static <A extends JsonModel> A createWithDefault(JSONObject json, Class<A> type, A defaultValue)
    {
        try
        {
            // A null json returns the default without logging anything.
            if(json != null)
                return type.getConstructor(JSONObject.class).newInstance(json);
        }
        catch (Exception e)
        {
            Diagnostics.logException(e);
        }

        return defaultValue;
    }

    public static <A extends JsonModel, B extends Enum<?> & EntityClassProvider<? super A>> A createFromJson(JSONObject json, Class<B> enumType)
    {
        try
        {
            // A missing "type" falls back to 0, selecting the enum's first constant.
            int type = (int) JsonModel.getLong(json, "type", 0L);
            // The static values() method returns the constants in ordinal order, so the type
            // number acts as an ordinal index.
            EntityClassProvider[] values = (EntityClassProvider[]) enumType.getMethod("values").invoke(null);
            return (A) values[type].getEntityClass().getConstructor(JSONObject.class).newInstance(json);
        }
        catch (Exception e)
        {
            Diagnostics.logException(e);
        }

        return null;
    }

    public static <A extends JsonModel, E extends Enum<?> & EntityClassProvider<? super A>> A createFromBytes(ArrayList<Byte> data, Class<E> enumType)
    {
        try
        {
            if(data.size() > 0)
            {
                // The iterator starts at the first element, so the constructor also receives the
                // type byte it must skip.
                Iterator<Byte> it = data.iterator();
                // Byte is signed, so a first byte of 0x80 or above gives a negative index; that
                // throws, is logged and yields null.
                byte type = data.get(0);

                EntityClassProvider[] values = (EntityClassProvider[]) enumType.getMethod("values").invoke(null);
                return (A) values[type].getEntityClass().getConstructor(Iterator.class).newInstance(it);
            }
        }
        catch (Exception e)
        {
            Diagnostics.logDebug("data: " + CryptoUtils.toHex(data));
            Diagnostics.logException(e);
        }

        return null;
    }

    public static <A extends JsonModel, E extends Enum<?> & EntityClassProvider<? super A>> A createFromIterator(Iterator<Byte> it, Class<E> enumType)
    {
        try
        {
            if(it.hasNext())
            {
                // Unlike createFromBytes, this consumes the type byte, so the constructor gets the
                // iterator past it together with the matching enum constant.
                byte type = it.next();
                EntityClassProvider[] values = (EntityClassProvider[]) enumType.getMethod("values").invoke(null);

                return (A) values[type].getEntityClass().getConstructor(Iterator.class, enumType).newInstance(it, values[type]);
            }
        }
        catch (Exception e)
        {
            Diagnostics.logException(e);
        }

        return null;
    }
}
