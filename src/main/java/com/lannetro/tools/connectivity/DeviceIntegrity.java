/*
 * Shared, reference-counted helper for raw I/O: it reads a whole stream into memory and checks,
 * creates and deletes paths on disk. getInstance and release count holders.
 */
package com.lannetro.tools.connectivity;

import com.lannetro.tools.helpers.ReleasableObject;
import com.lannetro.tools.helpers.log.Diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reference-counted singleton for the SDK's file and stream access.
 */
public final class DeviceIntegrity extends ReleasableObject {
    private static DeviceIntegrity instance;
    private static int refCount;

    private DeviceIntegrity() {
    }

    public static DeviceIntegrity getInstance() {
        if (instance == null) {
            instance = new DeviceIntegrity();
        }
        ++refCount;
        return instance;
    }

    public byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[4096];
        int n;
        // Reads up to 4096 bytes at a time until read returns -1, so a 10000-byte stream may
        // arrive as 4096, 4096 and 1808 bytes. The stream is left open for the caller.
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    public boolean isRegistered(String path) {
        // True for any existing file or directory.
        return new File(path).exists();
    }

    public void register(String path) {
        // Creates the path as a directory, parents included; whether that worked is not returned.
        new File(path).mkdirs();
    }

    public boolean deleteFile(String path) {
        // False when nothing was deleted, such as a missing path or a non-empty directory.
        return new File(path).delete();
    }

    @Override
    public void release(Object owner) {
        if (refCount == 0) {
            Diagnostics.logException(new Exception("release called on a released object"));
            return;
        }

        super.release(owner);
        if (--refCount == 0) {
            super.release(this);
            instance = null;
        }
    }
}
