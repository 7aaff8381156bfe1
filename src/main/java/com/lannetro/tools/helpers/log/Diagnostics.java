/*
 * Thin wrappers over android.util.Log, a main-thread toast and package-manager lookups for the
 * app's label, version name and version code. Failures fall back to logging nothing or returning
 * an empty string, so error paths can call these freely. The shorter logException overloads fill
 * in the class tag and an empty message.
 */
package com.lannetro.tools.helpers.log;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lannetro.tools.helpers.AppContextHolder;
import com.lannetro.tools.helpers.Environment;

/**
 * Logging and app details. None of these methods throws.
 */
public final class Diagnostics {
    private static final String TAG = "Diagnostics";

    private Diagnostics() {
    }

    public static void init() {
    }

    public static void writeLog(int priority, String tag, String msg) {
        try {
            // String.valueOf makes a null message log as the text "null".
            Log.println(priority, tag, String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }

    public static void logException(Throwable t) {
        logException(TAG, "", t);
    }

    public static void logException(String tag, Throwable t) {
        logException(tag, "", t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        try {
            Log.e(tag, msg, t);
        } catch (Exception ignored) {
        }
    }

    public static void logDebug(Object msg) {
        logDebug(TAG, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        writeLog(Log.DEBUG, tag, msg);
    }

    public static void reportException(Throwable t) {
        logException(t);
    }

    /**
     * Shown on the main thread: LONG from 2000 ms up, else SHORT.
     */
    public static void showToast(final String text, final long durationMs) {
        // Posted because a Toast must be made on a thread with a looper, which lets background
        // callers use this too.
        Environment.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(AppContextHolder.getContext(), text,
                            durationMs >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    logException(ex);
                }
            }
        });
    }

    public static String getAppLabel() {
        try {
            final Context ctx = AppContextHolder.getContext();
            // Any failure, including a missing context, yields an empty label rather than an
            // exception.
            return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
        } catch (Exception ex) {
            return "";
        }
    }

    public static String getAppVersionNumber() {
        try {
            final Context ctx = AppContextHolder.getContext();
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            return "";
        }
    }

    public static int getAppVersionCode() {
        // Narrowed from the long version code; this is 0 when no context is set yet.
        return (int) AppContextHolder.getAppVersion();
    }

    /**
     * JSON has no NaN or infinity: those give null, which putOpt skips.
     */
    public static Object formatDouble(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
    }
}
