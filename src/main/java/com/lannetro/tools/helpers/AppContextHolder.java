package com.lannetro.tools.helpers;

import android.content.Context;

public final class AppContextHolder {
    private static volatile Context context;

    private AppContextHolder() {
    }

    /**
     * Must run before any of the singletons read getContext in their constructors.
     */
    public static void init(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The host app's versionCode. Read in static initialisers, so it never throws: 0 when there is
     * no context yet.
     */
    public static long getAppVersion() {
        try {
            final Context ctx = context;
            // versionCode is an int, widened to long.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }
}
