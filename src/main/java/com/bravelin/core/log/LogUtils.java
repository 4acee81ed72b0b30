/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag; debug, info
 * and warning output depends on a process-wide switch, while both error overloads always log.
 */
package com.bravelin.core.log;

import android.util.Log;

/**
 * SDK 内部日志工具。
 */
public final class LogUtils {

    private LogUtils() {
    }

    private static final String TAG = "bravelin";
    /**
     * Volatile so a change made through setEnabled is seen by logging calls on other threads.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        LogUtils.enabled = enabled;
    }

    public static void d(String msg) {
        if (!enabled) return;
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (!enabled) return;
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (!enabled) return;
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        // 错误日志始终输出，不受 enabled 开关影响
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
