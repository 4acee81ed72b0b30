/*
 * Puts logcat output and debug toasts behind two static switches that setDebug sets. Every
 * level-specific method ends in showLog, which drops the message when logging is off, builds the
 * tag from a fixed prefix and an optional title, and dispatches by level. Toast logs its text
 * first, then shows a centered toast, and posts to the main thread when it is called from another
 * thread. Both switches start off, so nothing is printed or shown until setDebug turns them on.
 */
package com.ixbevia.util;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class H5GameLog {

    private static final String TAG_LOG = "H5GAME-";

    private static boolean SHOW_TOAST_STATE = false;
    private static boolean SHOW_LOG_STATE = false;

    public static final int SHOW_LEVEL_ALL_CLOSE = 0; //全关
    public static final int SHOW_LEVEL_ONLY_LOG = 1;  //只打开log
    public static final int SHOW_LEVEL_ALL_SHOW = 2;  //全开

    /**
     * Levels are compared with >=, so any value above 2 acts as all on, and any value below 1,
     * including negatives, acts as all off.
     */
    public static void setDebug(int showLevel) {
        if (showLevel >= SHOW_LEVEL_ALL_SHOW) {
            SHOW_TOAST_STATE = true;
            SHOW_LOG_STATE = true;
        } else if (showLevel >= SHOW_LEVEL_ONLY_LOG) {
            SHOW_TOAST_STATE = false;
            SHOW_LOG_STATE = true;
        } else {
            SHOW_TOAST_STATE = false;
            SHOW_LOG_STATE = false;
        }
    }

    /**
     * Sets both switches together, so this form cannot turn on logging alone.
     */
    public static void setDebug(boolean isDebug) {
        SHOW_TOAST_STATE = isDebug;
        SHOW_LOG_STATE = isDebug;
    }


    public static void showLogV(String msg) {
        showLogV(null, msg);
    }

    public static void showLogV(String title, String msg) {
        showLog(Log.VERBOSE, title, msg);
    }

    public static void showLogD(String msg) {
        showLogD(null, msg);
    }

    public static void showLogD(String title, String msg) {
        showLog(Log.DEBUG, title, msg);
    }

    public static void showLogI(String msg) {
        showLogI(null, msg);
    }

    public static void showLogI(String title, String msg) {
        showLog(Log.INFO, title, msg);
    }

    public static void showLogW(String msg) {
        showLogW(null, msg);
    }

    public static void showLogW(String title, String msg) {
        showLog(Log.WARN, title, msg);
    }


    public static void showLogE(String msg) {
        showLogE(null, msg);
    }

    public static void showLogE(String title, String msg) {
        showLog(Log.ERROR, title, msg);
    }

    protected static void showLog(int level, String logTag, String msg) {
        if (!SHOW_LOG_STATE) {
            return;
        }

        if (!TextUtils.isEmpty(logTag)) {
            // Example: title Net and message ok give the tag H5GAME-_Net and the message Net : ok.
            msg = logTag + " : " + msg;
            logTag = TAG_LOG + "_" + logTag;
        } else {
            logTag = TAG_LOG;
        }

        // Levels outside VERBOSE to ASSERT match no case and print nothing.
        switch (level) {
            case Log.VERBOSE:
                Log.v(logTag, msg);
                break;
            case Log.DEBUG:
                Log.d(logTag, msg);
                break;
            case Log.INFO:
                Log.i(logTag, msg);
                break;
            case Log.WARN:
                Log.w(logTag, msg);
                break;
            case Log.ERROR:
                Log.e(logTag, msg);
                break;
            case Log.ASSERT:
                Log.wtf(logTag, msg);
                break;
        }

    }

    public static void Toast(Context context, String msg) {
        Toast(context, msg, false);
    }


    public static void Toast(Context context, String msg, boolean longTime) {

        // The toast text is logged even when toasts are off, so it reaches logcat whenever logging
        // alone is on.
        showLogI("Toast:" + msg);
        if (!SHOW_TOAST_STATE) {
            return;
        }
        if (isMainThread()) {
            Toast toast = Toast.makeText(context, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // Other threads hand the toast to the main thread's looper.
            ThreadManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(context, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }


    }

    /**
     * 判断当前的线程是不是在主线程
     */
    private static boolean isMainThread() {
        // Compares the calling thread's looper with the main one; a thread without a looper gets
        // null and so counts as not main.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return true;
        }
        return false;
    }


}
