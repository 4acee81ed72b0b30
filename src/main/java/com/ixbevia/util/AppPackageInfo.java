/*
 * Caches the package name, target SDK, version name and version code in static fields that init
 * fills from the package manager. The getters return null or 0 until init has run. If init fails
 * partway, the fields not yet set keep those defaults, because the catch only prints the error.
 */
package com.ixbevia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppPackageInfo {

    private static String packageName;
    private static String versionName;
    private static long versionCode;
    private static int targetSdkVersion;

    public static void init(Context context) {


        try {
            PackageManager packageManager = context.getPackageManager();
            packageName = context.getPackageName();
            targetSdkVersion = context.getApplicationInfo().targetSdkVersion;

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            versionName = packageInfo.versionName;
            // Below Android P only the int versionCode exists; from P on, getLongVersionCode also
            // carries the major version in its high 32 bits.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                versionCode = packageInfo.versionCode;
            } else {
                versionCode = packageInfo.getLongVersionCode();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String getPackageName() {
        return packageName;
    }


    public static int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public static long getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }


}
