/*
 * Answers two questions about the running app: whether its manifest marks it debuggable, and what
 * the current process is named. It returns false or an empty string when the context is null or a
 * call fails.
 */
package com.bravelin.core.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.List;

/**
 * 进程与系统状态工具。
 * - 无反射
 * - Context 为 null 或异常返回默认值
 * - Android 9+ 优先使用 Application.getProcessName
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    public static boolean isDebuggable(Context ctx) {
        if (ctx == null) return false;
        try {
            ApplicationInfo ai = ctx.getApplicationInfo();
            return (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getProcessName(Context ctx) {
        if (ctx == null) return "";
        // From Android 9 the static Application.getProcessName is used and the context is only
        // checked for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try {
            // Before Android 9 the name is found by matching this process id in the
            // running-process list; no match gives an empty string.
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return "";
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return "";
            for (ActivityManager.RunningAppProcessInfo p : list) {
                if (p != null && p.pid == pid) {
                    return p.processName != null ? p.processName : "";
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return "";
    }
}
