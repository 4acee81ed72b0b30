/*
 * Implements IAdsService by finding WindMill app and placement ids in the dynamic channel
 * configuration and passing them to the STAdManager singleton. init stores the application
 * context, registers a DynamicConfigCenter listener and tries to initialize. The listener, and any
 * show made while uninitialized, retry initialization, so it can succeed once the configuration is
 * present. inited becomes true only after STAdManager.config returns, under initLock. A show is
 * forwarded only when enabled and inited; otherwise the callback gets ERROR. onDestroy removes the
 * listener but keeps the initialization state.
 */
package com.bravelin.channel.ads.sigmob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bravelin.api.ads.IAdsService;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.DynamicConfigCenter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 广告服务实现类
 */
public class SigmobAdsService implements IAdsService {
    private static final String TAG = "SigmobAdsService";

    /**
     * Null until init, and while null tryInitWithChannelConf returns without doing anything.
     */
    private volatile Context appContext;
    /**
     * Gates only showToBidWindMillAd; init and the conf listener run regardless.
     */
    private volatile boolean enabled = true;
    /**
     * Set once, after STAdManager.config succeeds; volatile for the unlocked fast-path checks.
     */
    private volatile boolean inited = false;
    private volatile boolean channelConfListenerRegistered = false;
    /**
     * Copied before STAdManager.config runs, so after a failed attempt these hold ids that did not
     * initialize.
     */
    private volatile String appId = "";
    private volatile String adId = "";
    private final Object initLock = new Object();
    /**
     * The conf data is only logged; tryInitWithChannelConf reads the conf again and does nothing
     * once inited.
     */
    private final DynamicConfigCenter.ChannelConfListener channelConfListener = confData -> {
        LogUtils.i(TAG + " channel-conf ready callback: keys=" + (confData == null ? "[]" : confData.keySet()));
        tryInitWithChannelConf();
    };

    @Override
    public void init(Context context, Map<String, String> config) {
        if (context == null) {
            LogUtils.w(TAG + " init skipped: context=null");
            return;
        }
        // Stored before the listener is registered, so a listener call right after registration
        // finds a context.
        this.appContext = context.getApplicationContext();
        registerChannelConfListenerIfNeeded();
        tryInitWithChannelConf();
    }

    private void tryInitWithChannelConf() {
        // The unlocked read skips locking after success; the locked read keeps two threads from
        // configuring the SDK twice.
        if (inited) {
            return;
        }
        synchronized (initLock) {
            if (inited) {
                return;
            }
            Context context = appContext;
            if (context == null) {
                return;
            }
            SigmobConfig cfg = resolveSigmobConfigFromChannelConf();
            // Missing ids are not treated as failure; a later listener call or show retries.
            if (TextUtils.isEmpty(cfg.appId) || TextUtils.isEmpty(cfg.adId)) {
                LogUtils.w(TAG + " init delayed: ad_configs sigmob params missing");
                return;
            }
            appId = cfg.appId;
            adId = cfg.adId;
            try {
                STAdManager.getInstance(context).config(appId, adId);
                inited = true;
                LogUtils.i(TAG + " init success: advId=" + cfg.advId + ", advName=" + cfg.advName + ", appId=" + appId + ", adId=" + adId);
            } catch (Throwable tr) {
                LogUtils.w(TAG + " init failed: " + tr);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> params) {
    }

    /**
     * Always returns true; each outcome goes through callback, which may be null.
     */
    @Override
    public boolean showToBidWindMillAd(Activity activity, AdCallback callback) {
        if (!enabled) {
            if (callback != null) {
                callback.onFinish(AdResult.ERROR, "ads disabled");
            }
            return true;
        }
        if (!inited) {
            tryInitWithChannelConf();
        }
        if (!inited) {
            if (callback != null) {
                callback.onFinish(AdResult.ERROR, "sigmob not initialized");
            }
            return true;
        }
        try {
            // Once inited, getInstance has already built the singleton, so the context chosen here
            // is ignored; STAdManager reports a null activity as ERROR.
            STAdManager.getInstance(activity == null ? appContext : activity.getApplicationContext())
                    .showToBidWindMillAd(activity, callback);
        } catch (Throwable tr) {
            if (callback != null) {
                callback.onFinish(AdResult.ERROR, "show exception: " + tr.getMessage());
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        LogUtils.d(TAG + " onResume");
    }

    @Override
    public void onPause() {
        LogUtils.d(TAG + " onPause");
    }

    @Override
    public void onDestroy() {
        // Stops only conf updates: inited, the ids and the SDK state remain, and a later init
        // registers again.
        unregisterChannelConfListenerIfNeeded();
    }

    /**
     * Locks on this rather than initLock; the flag keeps repeated init calls from adding the
     * listener twice.
     */
    private void registerChannelConfListenerIfNeeded() {
        if (channelConfListenerRegistered) {
            return;
        }
        synchronized (this) {
            if (channelConfListenerRegistered) {
                return;
            }
            DynamicConfigCenter.registerChannelConfListener(channelConfListener);
            channelConfListenerRegistered = true;
        }
    }

    private void unregisterChannelConfListenerIfNeeded() {
        if (!channelConfListenerRegistered) {
            return;
        }
        synchronized (this) {
            if (!channelConfListenerRegistered) {
                return;
            }
            DynamicConfigCenter.unregisterChannelConfListener(channelConfListener);
            channelConfListenerRegistered = false;
        }
    }

    /**
     * ad_configs is looked up at the root, then under data, then under conf_obj, and the first Map
     * found is used. Its adv_configs items are skipped when they lack an adv_conf map or have an
     * empty app_id or ad_id.
     */
    private SigmobConfig resolveSigmobConfigFromChannelConf() {
        Map<String, Object> root = DynamicConfigCenter.getChannelConfData();
        Map<String, Object> adConfigs = asMap(root == null ? null : root.get("ad_configs"));
        if (adConfigs == null) {
            adConfigs = asMap(nested(root, "data", "ad_configs"));
        }
        if (adConfigs == null) {
            adConfigs = asMap(nested(root, "conf_obj", "ad_configs"));
        }
        if (adConfigs == null) {
            return SigmobConfig.empty();
        }

        List<Object> advConfigs = asList(adConfigs.get("adv_configs"));
        if (advConfigs == null || advConfigs.isEmpty()) {
            return SigmobConfig.empty();
        }

        SigmobConfig fallback = SigmobConfig.empty();
        for (Object itemObj : advConfigs) {
            Map<String, Object> item = asMap(itemObj);
            if (item == null) {
                continue;
            }
            Map<String, Object> advConf = asMap(item.get("adv_conf"));
            if (advConf == null) {
                continue;
            }
            String advName = asString(item.get("adv_name"));
            String advId = asString(item.get("adv_id"));
            String localAppId = asString(advConf.get("app_id"));
            String localAdId = asString(advConf.get("ad_id"));
            if (TextUtils.isEmpty(localAppId) || TextUtils.isEmpty(localAdId)) {
                continue;
            }
            // Name match is case-insensitive and advName is never null. For example, with items
            // Alpha/id 7/a1,b1 and WindRv/id 9/a2,b2, Alpha matches nothing and becomes the
            // fallback, while WindRv contains "wind" and returns a2,b2. Without WindRv the result
            // would be a1,b1.
            String lower = advName.toLowerCase(Locale.ROOT);
            boolean nameMatch = lower.contains("sigmob") || lower.contains("wind") || lower.contains("tobid");
            boolean idMatch = "168".equals(advId);
            if (nameMatch || idMatch) {
                return new SigmobConfig(localAppId, localAdId, advId, advName);
            }
            // Only the first usable item that does not match is kept as the fallback.
            if (fallback.isEmpty()) {
                fallback = new SigmobConfig(localAppId, localAdId, advId, advName);
            }
        }
        return fallback;
    }

    /**
     * Checks only that the object is a Map; key and value types are not verified.
     */
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /**
     * Walks one level per key: nested(root, "data", "ad_configs") yields root.data.ad_configs, or
     * null if any step is missing or is not a Map.
     */
    private static Object nested(Map<String, Object> map, String... keys) {
        if (map == null || keys == null || keys.length == 0) {
            return null;
        }
        Object cur = map;
        for (String key : keys) {
            if (!(cur instanceof Map)) {
                return null;
            }
            cur = ((Map<?, ?>) cur).get(key);
            if (cur == null) {
                return null;
            }
        }
        return cur;
    }

    /**
     * Null becomes an empty string; other values are stringified and trimmed, so an Integer 42
     * becomes "42".
     */
    private static String asString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static final class SigmobConfig {
        final String appId;
        final String adId;
        final String advId;
        final String advName;

        /**
         * Nulls are normalized to empty strings, so readers never see null.
         */
        SigmobConfig(String appId, String adId, String advId, String advName) {
            this.appId = appId == null ? "" : appId;
            this.adId = adId == null ? "" : adId;
            this.advId = advId == null ? "" : advId;
            this.advName = advName == null ? "" : advName;
        }

        static SigmobConfig empty() {
            return new SigmobConfig("", "", "", "");
        }

        /**
         * Needs both ids; advId and advName are not required.
         */
        boolean isEmpty() {
            return TextUtils.isEmpty(appId) || TextUtils.isEmpty(adId);
        }
    }
}
