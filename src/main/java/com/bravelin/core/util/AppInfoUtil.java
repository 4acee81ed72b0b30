package com.bravelin.core.util;

import android.content.Context;

/**
 * Reads this app's package info straight from the PackageManager, so it works before any init.
 */
public final class AppInfoUtil {

    private AppInfoUtil() {
    }

    /**
     * "" for a null context, a missing versionName or any failure.
     */
    public static String getVersionName(Context context) {
        if (context == null) return "";
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Throwable t) {
            return "";
        }
    }
}
