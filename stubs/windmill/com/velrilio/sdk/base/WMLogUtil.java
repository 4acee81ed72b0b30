/*
 * Sends debug and error messages to Android's log under one fixed tag.
 */
package com.velrilio.sdk.base;

import android.util.Log;

/** STAND-IN: the ad SDK's log. */
public class WMLogUtil {

    private static final String TAG = "WindMill";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
