/*
 * Base for objects whose state persists in a private app file named by cacheKey. saveState writes
 * whatever the subclass's serialize returns. readState reads the whole file, asks deserialize for
 * a new object and copies its fields into this one, so callers keep their existing reference. Both
 * methods report failure as false rather than throwing.
 */
package com.lannetro.tools.helpers.serializers;

import android.content.Context;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * State kept in a private file, named by the key, under the app's files folder.
 */
public abstract class Serialized implements Serializable {
    private final String cacheKey;

    protected Serialized(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    protected abstract byte[] serialize();

    protected abstract Serialized deserialize(byte[] buffer);

    /**
     * Copies the stored fields into this object. False when nothing could be loaded.
     */
    public boolean readState() {
        try {
            final byte[] buffer;
            final InputStream in = AppContextHolder.getContext().openFileInput(cacheKey);
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    out.write(chunk, 0, n);
                }
                buffer = out.toByteArray();
            } finally {
                in.close();
            }

            final Serialized loaded = deserialize(buffer);
            // A missing result, or one of another class, is refused, so the field copy below never
            // reads fields that this object lacks.
            if (loaded == null || loaded.getClass() != getClass()) {
                return false;
            }
            // Walks up to but not including Serialized, so cacheKey is never overwritten; static,
            // transient and synthetic fields keep their current values.
            for (Class<?> c = getClass(); c != Serialized.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    final int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    f.set(this, f.get(loaded));
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean saveState() {
        try {
            final byte[] buffer = serialize();
            // A null buffer means the subclass has nothing to write, and the existing file is left
            // untouched.
            if (buffer == null) {
                return false;
            }
            final FileOutputStream out = AppContextHolder.getContext().openFileOutput(cacheKey, Context.MODE_PRIVATE);
            try {
                out.write(buffer);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception ex) {
            Diagnostics.logException(ex);
            return false;
        }
    }
}
