/*
 * Gathers device environment signals and exposes them to the network layer, looking both classes
 * up by name through reflection at run time. collect calls EnvironmentDetector.collect and then
 * its snapshot's toMap, and swaps in a fresh string-keyed copy as the cache. get returns that
 * cache, and installNetworkCommonParams registers a proxy whose getCommonParams calls get, so
 * later collections reach requests without a second install.
 */
package com.bravelin.core.security;

import android.content.Context;

import com.bravelin.core.log.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 终端安全信号聚合：通过反射调用 {@code EnvironmentDetector} 采集结果并缓存，
 * 并把信号注入到网络层 {@code NetworkConfig} 的公共参数提供者里。
 */
public final class SecuritySignals {

    private SecuritySignals() {
    }

    /**
     * collect replaces this map as a whole and never changes it in place, so readers see either
     * the old map or the new one.
     */
    private static volatile Map<String, Object> cached = Collections.emptyMap();
    private static volatile long lastCollectMs;
    private static volatile boolean networkInstalled;

    /** 采集一次信号（失败不抛异常） */
    public static void collect(Context context) {
        if (context == null) return;
        try {
            Class<?> detectorClz = Class.forName("com.bravelin.security.EnvironmentDetector");
            Method collect = detectorClz.getMethod("collect", Context.class);
            // The null receiver means collect is invoked as a static method of the detector class.
            Object snapshot = collect.invoke(null, context);
            if (snapshot == null) return;
            Method toMap = snapshot.getClass().getMethod("toMap");
            Object map = toMap.invoke(snapshot);
            if (map instanceof Map) {
                Map<String, Object> copy = new HashMap<>();
                // Entries whose key is not a String are dropped; if toMap returns anything other
                // than a Map, the cache and the timestamp stay unchanged.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
                    if (e.getKey() instanceof String) {
                        copy.put((String) e.getKey(), e.getValue());
                    }
                }
                cached = copy;
                lastCollectMs = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            LogUtils.i("SecuritySignals: collect failed: " + t);
        }
    }

    /** 获取最近一次采集的信号 */
    public static Map<String, Object> get() {
        return cached == null ? Collections.emptyMap() : cached;
    }

    public static long getLastCollectMs() {
        return lastCollectMs;
    }

    /**
     * 反射把 SecuritySignals 注册到 {@code NetworkConfig} 的公共参数提供者。
     * <p>
     * 若找不到 NetworkConfig 或方法签名不匹配，静默跳过。
     */
    public static void installNetworkCommonParams() {
        if (networkInstalled) return;
        // Double-checked on the volatile flag so the proxy is registered once; the flag is set
        // only after a successful registration, so a failed attempt is tried again on the next
        // call.
        synchronized (SecuritySignals.class) {
            if (networkInstalled) return;
            try {
                Class<?> configClz = Class.forName("com.bravelin.network.NetworkConfig");
                Class<?> providerClz = Class.forName("com.bravelin.network.NetworkConfig$CommonParamsProvider");
                Object provider = java.lang.reflect.Proxy.newProxyInstance(
                        providerClz.getClassLoader(),
                        new Class[]{providerClz},
                        (proxy, method, args) -> {
                            if ("getCommonParams".equals(method.getName())) {
                                return get();
                            }
                            return null;
                        });
                // 优先用 addCommonParamsProvider，找不到时回退到 setCommonParamsProvider
                try {
                    Method add = configClz.getMethod("addCommonParamsProvider", providerClz);
                    add.invoke(null, provider);
                } catch (NoSuchMethodException ignore) {
                    Method set = configClz.getMethod("setCommonParamsProvider", providerClz);
                    set.invoke(null, provider);
                }
                networkInstalled = true;
            } catch (Throwable t) {
                LogUtils.i("SecuritySignals: installNetworkCommonParams failed: " + t);
            }
        }
    }

    /** 单元测试用 */
    public static void resetForTest() {
        cached = Collections.emptyMap();
        lastCollectMs = 0L;
        networkInstalled = false;
    }
}
