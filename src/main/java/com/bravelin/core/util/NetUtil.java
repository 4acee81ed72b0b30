/*
 * Classifies the active connection as Wi-Fi, cellular, other or none. API 23 and above use
 * NetworkCapabilities, while older releases use the legacy NetworkInfo. A missing context, missing
 * permission or any exception is reported as NONE, the same as being offline.
 */
package com.bravelin.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public final class NetUtil {
    public enum NetworkType {
        NONE,
        WIFI,
        CELLULAR,
        OTHER
    }

    private NetUtil() {
    }

    public static boolean isConnected(Context context) {
        return getNetworkType(context) != NetworkType.NONE;
    }

    /**
     * Wi-Fi is tested before cellular, so a network carrying both is reported as WIFI; VPN-only or
     * Ethernet networks fall through to OTHER.
     */
    public static NetworkType getNetworkType(Context context) {
        if (context == null) {
            return NetworkType.NONE;
        }

        if (!hasNetworkStatePermission(context)) {
            return NetworkType.NONE;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return NetworkType.NONE;
            }

            if (Build.VERSION.SDK_INT >= 23) {
                Network network = getActiveNetworkCompat(cm);
                if (network == null) {
                    return NetworkType.NONE;
                }
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null) {
                    return NetworkType.NONE;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkType.WIFI;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NetworkType.CELLULAR;
                }
                return NetworkType.OTHER;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NetworkType.NONE;
            }

            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.CELLULAR;
            }
            return NetworkType.OTHER;
        } catch (Throwable t) {
            return NetworkType.NONE;
        }
    }

    /**
     * Uses checkSelfPermission from API 23 on and checkCallingOrSelfPermission on older releases.
     */
    private static boolean hasNetworkStatePermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private static Network getActiveNetworkCompat(ConnectivityManager cm) {
        if (cm == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            return (Network) ConnectivityManager.class.getMethod("getActiveNetwork").invoke(cm);
        } catch (Throwable ignore) {
            return null;
        }
    }
}
