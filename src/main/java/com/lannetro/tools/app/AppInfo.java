/*
 * Holds the app's package name, read once from the shared application context when the class
 * loads.
 */
package com.lannetro.tools.app;

import com.lannetro.tools.helpers.AppContextHolder;

public final class AppInfo {
    public static final String packageName = AppContextHolder.getContext().getPackageName();

}
