package com.lannetro.rfconvertor.codec;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashSet;

/**
 * Checks which of the given permissions this process lacks, using its own pid and uid.
 */
public final class PermissionChecker
{

    private static final HashSet<String> deniedPermissions = new HashSet<String>();

    /**
     * Each call clears and refills one shared set, one caller at a time, and returns a copy of it,
     * so a later call leaves what an earlier caller holds alone.
     */
    public static synchronized HashSet<String> getDeniedPermissions(Context context, String[] permissions)
    {
        deniedPermissions.clear();
        try {
            final int pid = android.os.Process.myPid();
            final int uid = android.os.Process.myUid();
            for (String s : permissions) {
                if (context.checkPermission(s, pid, uid) != PackageManager.PERMISSION_GRANTED)
                    deniedPermissions.add(s);
            }
        }
        catch (Exception error) {
        }

        return new HashSet<String>(deniedPermissions);
    }
}
