/*
 * Base for channel ad services that put off platform SDK setup until channel configuration
 * arrives. init stores the application context and registers a listener with DynamicConfigCenter.
 * When that listener fires, tryInitWithChannelConf picks an ad entry from the center's current
 * channel data, stores it in adConfig and calls the subclass's initAd. onDestroy removes the
 * listener, and both the register and unregister steps are guarded by a flag so that repeated
 * calls act only once.
 */
package com.bravelin.core.service;

import android.content.Context;

import com.bravelin.api.ads.AdConfigModel;
import com.bravelin.api.ads.IChannelAdService;
import com.bravelin.core.log.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 广告服务基类（channel-conf 到达后再初始化）
 *
 * <p>统一处理：
 * - 维护 inited / appContext 状态
 * - 监听 {@link DynamicConfigCenter.ChannelConfListener}：channel-conf 到达后再初始化
 *
 * <p>子类需要实现：
 * - {@link #getChannelAdvNameKeyword()} / {@link #getChannelAdvId()}：用于从 channel-conf 的 ad_configs 中定位 adv_conf
 * - {@link #initAd(Context)}：完成平台 SDK 初始化
 */
public abstract class BaseAdService implements IChannelAdService {

    protected final String TAG = "SFADLog ";

    /**
     * When true, tryInitWithChannelConf returns before resolving the config or calling initAd.
     */
    protected volatile boolean inited = false;
    protected volatile Context appContext;

    protected AdConfigModel adConfig;
    protected volatile boolean isRewardValid;

    // channel-conf 监听是否已注册
    private volatile boolean channelConfListenerRegistered = false;
    private final Object initLock = new Object();

    // ==================== 子类必须实现的抽象方法 ====================
    protected abstract String getChannelAdvNameKeyword();
    protected abstract String getChannelAdvId();
    protected abstract void initAd(Context context);

    /**
     * Kept in a final field so the same listener instance is passed to both register and
     * unregister.
     */
    private final DynamicConfigCenter.ChannelConfListener channelConfListener = channelConf -> onChannelConfReady(channelConf);

    protected void onChannelConfReady(Map<String, Object> channelConf) {
        LogUtils.i(TAG + " channel-conf ready callback: keys=" + (channelConf == null ? "[]" : channelConf.keySet()));
        tryInitWithChannelConf();
    }

    @Override
    public void init(Context context) {
        // Needs a non-null context; the application context is stored before the listener is
        // registered, so it is already set when a callback reaches initAd.
        appContext = context.getApplicationContext();
        registerChannelConfListenerIfNeeded();
    }

    @Override
    public void onDestroy() {
        unregisterChannelConfListenerIfNeeded();
    }

    private void registerChannelConfListenerIfNeeded() {
        if (channelConfListenerRegistered) return;
        // Locks on this instance; the volatile flag checked outside the lock skips locking once
        // registration has happened.
        synchronized (this) {
            if (channelConfListenerRegistered) return;
            DynamicConfigCenter.registerChannelConfListener(channelConfListener);
            channelConfListenerRegistered = true;
        }
    }

    private void unregisterChannelConfListenerIfNeeded() {
        if (!channelConfListenerRegistered) return;
        synchronized (this) {
            if (!channelConfListenerRegistered) return;
            DynamicConfigCenter.unregisterChannelConfListener(channelConfListener);
            channelConfListenerRegistered = false;
        }
    }

    /**
     * channel-conf 回调发生时，尝试从配置中选择匹配当前渠道的 adv_conf，然后触发平台初始化。
     * inited 为 true 后不再重复初始化。
     */
    private void tryInitWithChannelConf() {
        if (inited) return;
        // Double-checked with initLock; an exception from initAd is caught and logged and leaves
        // inited as it was, so a later channel-conf callback tries again unless the subclass has
        // set the flag.
        synchronized (initLock) {
            if (inited) return;
            // Resolution reads DynamicConfigCenter's stored channel data rather than the map that
            // was passed to the callback.
            adConfig = resolveSigmobConfigFromChannelConf();
            try {
                LogUtils.i(TAG + "读取广告参数成功: " + adConfig);
                initAd(appContext);
            } catch (Throwable t) {
                LogUtils.w(TAG + "读取广告参数失败: " + t);
            }
        }
    }

    /**
     * 从 channelConf 里解析出当前渠道对应的 adv_conf。
     * <p>依次查找三种路径：
     * 1) ad_configs
     * 2) data.ad_configs
     * 3) conf_obj.ad_configs
     * 没有名称或 id 匹配的项时，返回第一个可用项。
     */
    private AdConfigModel resolveSigmobConfigFromChannelConf() {
        Map<String, Object> channelConf = DynamicConfigCenter.getChannelConfData();

        // 1. ad_configs
        Map<String, Object> adConfigs = asMap(channelConf == null ? null : channelConf.get("ad_configs"));
        // 2. data.ad_configs
        if (adConfigs == null) {
            adConfigs = asMap(nested(channelConf, "data", "ad_configs"));
        }
        // 3. conf_obj.ad_configs
        if (adConfigs == null) {
            adConfigs = asMap(nested(channelConf, "conf_obj", "ad_configs"));
        }
        // A missing level or a value of the wrong type ends in AdConfigModel.empty(), and so does
        // an absent or empty adv_configs list.
        if (adConfigs == null) return AdConfigModel.empty();

        List<Object> advConfigs = asList(adConfigs.get("adv_configs"));
        if (advConfigs == null || advConfigs.isEmpty()) return AdConfigModel.empty();
        LogUtils.w(TAG + " advConfigs=" + advConfigs.toString());

        AdConfigModel fallback = AdConfigModel.empty();
        for (Object itemObj : advConfigs) {
            Map<String, Object> item = asMap(itemObj);
            // Items that are not maps or have no adv_conf map are skipped and can never become the
            // fallback.
            if (item == null) continue;

            Map<String, Object> advConf = asMap(item.get("adv_conf"));
            if (advConf == null) continue;
            String advName = asString(item.get("adv_name"));
            String advId = asString(item.get("adv_id"));
            String localAdId = asString(advConf.get("ad_id"));
            String localAppId = asString(advConf.get("app_id"));
            String localAppKey = asString(advConf.get("app_key"));
            String localAppName = asString(advConf.get("app_name"));
            // A flag is true only when the trimmed text is exactly "1": the number 1 or the string
            // " 1 " count, while "true" or "2" do not.
            boolean isDebug = "1".equals(asString(advConf.get("is_debug")));
            boolean isReward = "1".equals(asString(advConf.get("is_reward")));
            boolean isLandscape = "1".equals(asString(advConf.get("is_landscape")));
            // asString turns a missing adv_name into "", so toLowerCase never receives null.
            String lower = advName.toLowerCase(Locale.ROOT);
            boolean nameMatch = lower.contains(getChannelAdvNameKeyword());
            boolean idMatch = getChannelAdvId().equals(advId);

            // The first item that matches either the name keyword in the lowercased name or the
            // exact id is returned at once. Example: with keyword "abc" and id "9", items named
            // "Other" with id "3" and then "ABC Ads" with id "5" return the second, after the
            // first has become the fallback.
            if (nameMatch || idMatch) {
                    AdConfigModel cfg = new AdConfigModel(
                            localAdId,
                            localAppId,
                            localAppKey,
                            localAppName,
                            isDebug,
                            isReward,
                            isLandscape,
                            advId,
                            advName);
                return cfg;
            }
            // A valid non-matching item replaces the fallback only while the fallback is still
            // empty by AdConfigModel's own test.
            if (fallback.isEmpty()) {
                fallback = new AdConfigModel(
                        localAdId,
                        localAppId,
                        localAppKey,
                        localAppName,
                        isDebug,
                        isReward,
                        isLandscape,
                        advId,
                        advName);
            }
        }
        return fallback;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    private static Object nested(Map<String, Object> root, String... path) {
        if (root == null || path == null || path.length == 0) return null;
        Object cur = root;
        for (String key : path) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(key);
            if (cur == null) return null;
        }
        return cur;
    }

    /**
     * Null becomes "" and any other value is stringified and trimmed, so the later equals and
     * toLowerCase calls get a non-null string.
     */
    private static String asString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
