/*
 * Turns any object into a JSON string by reflection, walking from its class up to but not
 * including Object.
 */
package com.lannetro.tools.helpers.log;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class JsonHelper {
    private JsonHelper() {
    }

    /**
     * JSON of the object's instance fields, superclass fields included. Never throws.
     */
    public static String toJson(Object o) {
        if (o == null) {
            return "null";
        }
        try {
            final JSONObject json = new JSONObject();
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Subclass fields are seen first, so a superclass field with the same name is
                    // skipped rather than overwriting it.
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || json.has(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    final Object value = f.get(o);
                    // Enums are written by name, and values that JSONObject.wrap cannot handle
                    // fall back to their toString text.
                    Object wrapped = value instanceof Enum ? ((Enum<?>) value).name() : JSONObject.wrap(value);
                    if (wrapped == null) {
                        wrapped = String.valueOf(value);
                    }
                    json.put(f.getName(), wrapped);
                }
            }
            return json.toString();
        } catch (Exception ex) {
            // On any reflection or JSON failure the class name is returned instead.
            return o.getClass().getName();
        }
    }
}
