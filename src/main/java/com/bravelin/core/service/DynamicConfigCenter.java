/*
 * Serves two configuration sources: the SDK's init data, read fresh on each call, and a
 * channel_conf map that this class caches and owns. resolveApiUrl and resolvePolicyUrl walk the
 * init data by nested key paths, while resolveChannelParam searches the cached map under several
 * wrapper keys. cacheChannelConfData replaces the cache with a copy under a lock and then pushes a
 * snapshot to the registered listeners outside that lock. A listener registered after data was
 * cached gets the current snapshot at once, so it does not matter whether caching or registration
 * happens first. Lookups fall back to the caller's default or an empty string instead of throwing.
 */
package com.bravelin.core.service;

import android.text.TextUtils;

import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 动态配置中心。
 *
 * <p>统一管理：
 * <ul>
 *   <li>从 {@link BraveLinSDK} 读取最新初始化数据</li>
 *   <li>动态 API 地址组装</li>
 *   <li>policy 协议地址</li>
 *   <li>channel_conf 缓存与 key 检索</li>
 * </ul>
 */
public final class DynamicConfigCenter {
    /**
     * The copy-on-write list lets dispatch iterate without a lock while other threads register or
     * unregister; a listener added during a dispatch is not seen by that pass.
     */
    private static final CopyOnWriteArrayList<ChannelConfListener> CHANNEL_CONF_LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Guards only latestChannelConfData. Listeners are called outside this lock, so a slow
     * callback does not block readers.
     */
    private static final Object CHANNEL_CONF_LOCK = new Object();

    /**
     * Never null: it is only ever replaced by a fresh copy and never mutated in place.
     */
    private static Map<String, Object> latestChannelConfData = new HashMap<>();

    private DynamicConfigCenter() {
        // no instance
    }

    /**
     * 读取初始化动态数据。
     */
    public static Map<String, Object> getInitData() {
        return BraveLinSDK.getLatestInitData();
    }

    /**
     * 根据 api_cfg 动态组装 API 地址。
     */
    public static String resolveApiUrl(String apiKey, String fallbackUrl) {
        if (TextUtils.isEmpty(apiKey)) {
            return valueOr(fallbackUrl, "");
        }

        Map<String, Object> init = getInitData();
        if (init == null || init.isEmpty()) {
            return valueOr(fallbackUrl, "");
        }

        // Looks in the top level first, then under content_obj, then under content. The first
        // non-null object wins even if it is not a Map; asMap then yields null and the fallback is
        // returned without trying the deeper candidates.
        Map<String, Object> apiCfg = asMap(firstNonNull(
                init.get("api_cfg"),
                getNested(init, "content_obj", "api_cfg"),
                getNested(init, "content", "api_cfg")));
        if (apiCfg == null || apiCfg.isEmpty()) {
            return valueOr(fallbackUrl, "");
        }

        // A missing or blank protocol defaults to https.
        String protocol = valueOr(asString(apiCfg.get("protocol")), "https");
        String host = asString(apiCfg.get("host"));
        Map<String, Object> subdomain = asMap(apiCfg.get("subdomain"));
        Map<String, Object> api = asMap(apiCfg.get("api"));
        if (TextUtils.isEmpty(host) || subdomain == null || api == null) {
            return valueOr(fallbackUrl, "");
        }

        Map<String, Object> item = asMap(api.get(apiKey));
        if (item == null || item.isEmpty()) {
            return valueOr(fallbackUrl, "");
        }

        // f names a key in the subdomain map, and p is the path.
        String f = asString(item.get("f"));
        String p = asString(item.get("p"));
        if (TextUtils.isEmpty(f) || TextUtils.isEmpty(p)) {
            return valueOr(fallbackUrl, "");
        }

        String sub = asString(subdomain.get(f));
        if (TextUtils.isEmpty(sub)) {
            return valueOr(fallbackUrl, "");
        }

        String path = p.startsWith("/") ? p : ("/" + p);
        return protocol + "://" + sub + "." + host + path;
    }

    /**
     * 获取协议地址。
     */
    public static String resolvePolicyUrl(String policyKey) {
        if (TextUtils.isEmpty(policyKey)) {
            return "";
        }

        Map<String, Object> init = getInitData();
        if (init == null || init.isEmpty()) {
            return "";
        }

        // Nested url entries are checked before the bare values, under api_cfg.policy, then
        // policy, then the top level. An all-blank result returns an empty string.
        return firstNonEmpty(
                asString(getNested(init, "api_cfg", "policy", policyKey, "url")),
                asString(getNested(init, "policy", policyKey, "url")),
                asString(getNested(init, policyKey, "url")),
                asString(getNested(init, "api_cfg", "policy", policyKey)),
                asString(getNested(init, "policy", policyKey)),
                asString(init.get(policyKey))
        );
    }

    /**
     * 缓存 channel_conf，并通知监听者。
     */
    public static void cacheChannelConfData(Map<String, Object> data) {
        Map<String, Object> snapshot;
        synchronized (CHANNEL_CONF_LOCK) {
            // This is a shallow copy: later top-level changes to the caller's map do not reach the
            // cache, but nested maps are still shared.
            latestChannelConfData = data == null ? new HashMap<>() : new HashMap<>(data);
            // The snapshot is taken inside the lock so that listeners see exactly the data just
            // stored, even if another thread caches new data before dispatch.
            snapshot = new HashMap<>(latestChannelConfData);
        }
        notifyChannelConfUpdated(snapshot);
    }

    /**
     * 获取 channel_conf 只读副本。
     */
    public static Map<String, Object> getChannelConfData() {
        synchronized (CHANNEL_CONF_LOCK) {
            // A new read-only copy on each call; nested maps inside it stay mutable.
            return Collections.unmodifiableMap(new HashMap<>(latestChannelConfData));
        }
    }

    /**
     * 从 channel_conf 提取任意 key（支持 content / content_obj / data）。
     */
    public static String resolveChannelParam(String key, String fallback) {
        if (TextUtils.isEmpty(key)) {
            return valueOr(fallback, "");
        }

        Map<String, Object> data = getChannelConfData();
        if (data.isEmpty()) {
            return valueOr(fallback, "");
        }

        // Top-level keys beat the wrapped ones. A value that is blank after trimming counts as
        // empty, so the search continues to the next candidate.
        String value = firstNonEmpty(
                asString(data.get(key)),
                asString(getNested(data, "content_obj", key)),
                asString(getNested(data, "content", key)),
                asString(getNested(data, "data", key)),
                asString(getNested(data, "data", "content_obj", key)),
                asString(getNested(data, "data", "content", key))
        );

        return valueOr(value, valueOr(fallback, ""));
    }

    /**
     * 注册 channel_conf 更新监听器；注册时会立即回放当前快照。
     */
    public static void registerChannelConfListener(ChannelConfListener listener) {
        if (listener == null) {
            return;
        }

        // Duplicates are detected by equals, so the same listener instance is added only once.
        if (!CHANNEL_CONF_LISTENERS.contains(listener)) {
            CHANNEL_CONF_LISTENERS.add(listener);
        }

        // The replay happens only when something is cached. A failure in it is logged, and the
        // listener stays registered.
        Map<String, Object> current = getChannelConfData();
        if (!current.isEmpty()) {
            try {
                listener.onChannelConfUpdated(current);
            } catch (Throwable tr) {
                LogUtils.w("DynamicConfigCenter listener immediate dispatch failed: " + tr);
            }
        }
    }

    /**
     * 取消 channel_conf 监听。
     */
    public static void unregisterChannelConfListener(ChannelConfListener listener) {
        if (listener == null) {
            return;
        }
        CHANNEL_CONF_LISTENERS.remove(listener);
    }

    private static void notifyChannelConfUpdated(Map<String, Object> data) {
        if (CHANNEL_CONF_LISTENERS.isEmpty()) {
            return;
        }

        // All listeners in one dispatch share the same read-only copy.
        Map<String, Object> payload = data == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(data));
        for (ChannelConfListener listener : CHANNEL_CONF_LISTENERS) {
            if (listener == null) {
                continue;
            }
            try {
                listener.onChannelConfUpdated(payload);
            } catch (Throwable tr) {
                LogUtils.w("DynamicConfigCenter listener dispatch failed: " + tr);
            }
        }
    }

    /**
     * Example: with {"a":{"b":"x"}}, keys ("a","b") give "x", while ("a","b","c") give null
     * because "x" is not a Map.
     */
    private static Object getNested(Map<String, Object> map, String... keys) {
        if (map == null || keys == null || keys.length == 0) {
            return null;
        }

        Object current = map;
        for (String key : keys) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * The cast is unchecked: keys are not verified to be Strings.
     */
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            //noinspection unchecked
            return (Map<String, Object>) value;
        }
        return null;
    }

    /**
     * Non-string values are converted, so the number 8 becomes "8"; a null value becomes an empty
     * string.
     */
    private static String asString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static Object firstNonNull(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static String valueOr(String value, String def) {
        return TextUtils.isEmpty(value) ? def : value;
    }

    /**
     * channel_conf 监听器。
     */
    public interface ChannelConfListener {
        /**
         * Called on the thread that runs cacheChannelConfData or registerChannelConfListener, with
         * a read-only map.
         */
        void onChannelConfUpdated(Map<String, Object> data);
    }
}
