/*
 * Connects the crash-service interface to the Bugly CrashReport class through reflection, so
 * nothing here refers to that class at compile time. config keeps the application context, calls
 * initCrashReport with this library's DEBUG flag and marks the service ready. setUserId always
 * stores the trimmed ID but only forwards it once the service is ready, and config replays any ID
 * stored earlier. onDestroy clears the ready flag, so later IDs are stored without being
 * forwarded.
 */
package com.bravelin.common.bugly;

import android.content.Context;

import com.bravelin.api.crash.ICrashService;
import com.bravelin.core.log.LogUtils;

import java.lang.reflect.Method;

public class BuglyService implements ICrashService {
    private static final String TAG = "STBuglyLog ";

    private volatile Context appContext;
    private volatile boolean inited = false;
    private volatile String userId = "";

    @Override
    public void config(Context context, String appId) {
        if (context == null) {
            LogUtils.w(TAG + " init skipped: context=null");
            return;
        }
        this.appContext = context.getApplicationContext();
        initByReflection(this.appContext, appId, BuildConfig.DEBUG);
        // The flag is set whether or not initByReflection succeeded, since that method only logs
        // its failures.
        inited = true;
        if (!userId.isEmpty()) {
            setUserId(userId);
        }
        LogUtils.i(TAG + " init success, appId=" + appId);
    }

    @Override
    public void setUserId(String newUserId) {
        userId = newUserId == null ? "" : newUserId.trim();
        if (!inited) {
            return;
        }
        try {
            Class<?> clz = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            Method setUserId = clz.getMethod("setUserId", String.class);
            setUserId.invoke(null, userId);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onDestroy() {
        inited = false;
        appContext = null;
    }

    private void initByReflection(Context context, String appId, boolean debug) {
        try {
            Class<?> clz = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            Method init = clz.getMethod("initCrashReport", Context.class, String.class, boolean.class);
            init.invoke(null, context, appId, debug);
            LogUtils.i(TAG + " initCrashReport ok, appId=" + appId);
        } catch (Throwable e) {
            LogUtils.w(TAG + " initCrashReport failed: " + e);
        }
    }
}
