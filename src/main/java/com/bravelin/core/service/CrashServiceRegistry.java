package com.bravelin.core.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bravelin.api.crash.ICrashService;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Crash service registry/installer.
 *
 * <p>Flow:
 * <ol>
 *   <li>Listen to channel config updates from SDK.</li>
 *   <li>Load optional Bugly service by reflection.</li>
 *   <li>When bugly id is extracted from {@code channel_conf}, install only once.</li>
 * </ol>
 */
public final class CrashServiceRegistry {
    private static final String TAG = "STBuglyLog ";
    /**
     * Filled by loadAndAdd and iterated by tryInstall. Services are configured only once, by the
     * first successful tryInstall.
     */
    private static final List<ICrashService> SERVICES = new ArrayList<>();

    /**
     * Installing needs both a loaded service and a bugly id. Either can arrive first, so both
     * paths call tryInstall.
     */
    private static volatile boolean hasLoaded = false;
    private static volatile boolean hasInstalled = false;
    private static volatile String buglyId;
    private static volatile Context appContext;

    private CrashServiceRegistry() {
        // no instance
    }

    /**
     * The listener is registered before the service is loaded. Registration replays any cached
     * channel_conf at once, so buglyId may already be set when loadAndAdd runs.
     */
    public static void init(Activity activity) {
        if (activity == null) return;
        appContext = activity.getApplicationContext();

        // Listen for channel config updates
        // hope to get buglyId from the latest config
        DynamicConfigCenter.registerChannelConfListener(data -> {
            checkParams(data);
        });

        // Only handle bugly
        loadAndAdd("com.bravelin.common.bugly.BuglyService");
    }

    // only get params related to crash service
    private static void checkParams(Map<String, Object> data) {
        String bid = resolveBuglyId(data);
        // if buglyId is empty now, do nothing and waiting
        if (TextUtils.isEmpty(bid)) {
            LogUtils.i(TAG + "no bugly_id found yet, waiting...");
            return;
        }

        // if buglyId is not empty now, save it and install
        LogUtils.i(TAG + "detected bugly_id=" + bid + ", installing...");
        // Later configs still overwrite buglyId, but after the first install a new id has no
        // effect.
        buglyId = bid;
        
        tryInstall();
    }

    private static void loadAndAdd(String className) {
        try {
            Class<?> clz = Class.forName(className);
            Object obj = clz.getDeclaredConstructor().newInstance();
            if (obj instanceof ICrashService) {
                SERVICES.add((ICrashService) obj);
                LogUtils.i("CrashServiceRegistry loaded: " + className);
            }
            // Set even when the instance is not an ICrashService. Install then runs over an empty
            // list and still marks itself done.
            hasLoaded = true;
            tryInstall();
        } catch (Throwable e) {
            // On failure hasLoaded stays false, so no install ever happens.
            LogUtils.i("CrashServiceRegistry load failed: " + className);
            e.printStackTrace();
        }
    }

    private static void tryInstall() {
        // The lock makes the check-and-install step happen once when the config callback and
        // loadAndAdd race.
        synchronized (CrashServiceRegistry.class) {
            if (hasInstalled) {
                return;
            }
            if (!hasLoaded || TextUtils.isEmpty(buglyId)) {
                return;
            }

            String deviceId = BraveLinSDK.getUnifiedDeviceId(appContext);
            for (ICrashService s : SERVICES) {
                // One failing service does not stop the others. hasInstalled is still set
                // afterwards, so there is no retry.
                try {
                    s.config(appContext, buglyId);
                    s.setUserId(deviceId);
                    LogUtils.i(TAG + "config " + s);
                } catch (Throwable e) {
                    LogUtils.w(TAG + "init error: " + e);
                }   
            }
            hasInstalled = true;
        }
    }

    /**
     * Only reads data.channel_conf.bugly_id when channel_conf is a Map. The value is trimmed, so "
     * abc " gives "abc".
     */
    private static String resolveBuglyId(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        try {
            Object ccObj = data.get("channel_conf");
            if (ccObj instanceof Map) {
                Object v = ((Map<?, ?>) ccObj).get("bugly_id");
                if (v != null && !String.valueOf(v).trim().isEmpty()) {
                    return String.valueOf(v).trim();
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }
}
