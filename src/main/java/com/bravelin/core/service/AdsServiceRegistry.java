/*
 * Builds the process-wide list of ad services once: tryInstall instantiates four platform classes
 * by name, keeps those that implement IAdsService, and calls init on each with the given config.
 * AdsManager reads the list through getAll and iterates it in load order.
 */
package com.bravelin.core.service;

import android.content.Context;
import android.util.Log;

import com.bravelin.api.ads.IAdsService;
import com.bravelin.core.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 广告服务注册表（反射加载 + 统一初始化）
 *
 * 说明：
 * - 通过类名反射加载各平台 {@link IAdsService} 实现，未随包带上的实现会被跳过。
 */
public final class AdsServiceRegistry {

    private AdsServiceRegistry() {}
    private static volatile boolean installed = false;
    private static final String PAY_DIAG_TAG = "sfgame-paydiag";
    private static final List<IAdsService> SERVICES = new ArrayList<>();

    public static void tryInstall(Context context, Map<String, String> config) {
        // Double-checked on the volatile flag; installed is set even when no class loads or every
        // init fails, so later calls never retry.
        if (installed) return;
        synchronized (AdsServiceRegistry.class) {
            if (installed) return;
            loadAndAdd("com.bravelin.channel.ads.toutiao.ToutiaoAdsService");
            loadAndAdd("com.bravelin.channel.ads.gdt.GdtAdsService");
            loadAndAdd("com.bravelin.channel.ads.yinli.YinLiAdsService");
            loadAndAdd("com.bravelin.channel.ads.sigmob.SigmobAdsService");
            for (IAdsService s : SERVICES) {
                try {
                    Log.e(PAY_DIAG_TAG, "AdsServiceRegistry.init -> " + s.getClass().getSimpleName());
                    // A null config becomes an empty map; a failure in one service's init is
                    // logged and the other services still initialize.
                    s.init(context, config == null ? Collections.<String, String>emptyMap() : config);
                } catch (Throwable t) {
                    Log.e(PAY_DIAG_TAG, "AdsServiceRegistry.init error: " + t);
                }
            }
            installed = true;
        }
    }

    public static List<IAdsService> getAll() {
        // Returns the registry's own list, not a copy.
        return SERVICES;
    }

    @SuppressWarnings("unchecked")
    private static void loadAndAdd(String className) {
        try {
            Class<?> clz = Class.forName(className);
            Object obj = clz.getDeclaredConstructor().newInstance();
            // A class that loads but does not implement IAdsService is dropped without a log line;
            // missing classes and constructor failures end up in the catch.
            if (obj instanceof IAdsService) {
                SERVICES.add((IAdsService) obj);
                LogUtils.i("AdsServiceRegistry loaded: " + className);
                Log.e(PAY_DIAG_TAG, "AdsServiceRegistry.loaded: " + className);
            }
        } catch (Throwable ignore) {
            // 该实现未随包带上时，静默跳过，不影响其它平台。
            LogUtils.i("AdsServiceRegistry load failed: " + className);
            Log.e(PAY_DIAG_TAG, "AdsServiceRegistry.load failed: " + className + ", err=" + ignore);
        }
    }
}
