/*
 * Static facade over the ad services held by AdsServiceRegistry: init installs them, and every
 * later call fans out through forEach, which catches and logs each service's failure so the
 * remaining services still run. The enabled flag is kept here and pushed to the services both by
 * init and by setEnabled, so a value set before init still reaches them. trackEvent passes its
 * work to an EventDispatcher rather than calling the services directly.
 */
package com.bravelin.core.service;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bravelin.api.ads.IAdsService;
import com.bravelin.core.util.EventDispatcher;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 广告统一管理器（对外稳定入口）
 *
 * 把调用统一分发给 {@link AdsServiceRegistry} 中已加载的各广告平台服务。
 */
public final class AdsManager {

    private AdsManager() {}

    private static volatile boolean enabled = true;
    private static final EventDispatcher DISPATCHER = new EventDispatcher("sfgame-ads-event", 128);
    private static final String PAY_DIAG_TAG = "sfgame-paydiag";

    public static void init(Context context, Map<String, String> config) {
        AdsServiceRegistry.tryInstall(context, config);
        applyEnabled();
    }

    public static void setEnabled(boolean enabled) {
        AdsManager.enabled = enabled;
        applyEnabled();
    }

    public static void setUserId(String userId) {
        forEach(s -> s.setUserId(userId));
    }

    public static void trackEvent(String eventName, Map<String, Object> params) {
        // A null params map is replaced with an empty one, and that same object is both logged and
        // passed to every service.
        Map<String, Object> safeParams = params == null ? Collections.emptyMap() : params;
        Log.e(PAY_DIAG_TAG, "AdsManager.trackEvent dispatch: event=" + eventName
                + ", serviceCount=" + AdsServiceRegistry.getAll().size()
                + ", params=" + safeParams);
        // The lambda captures eventName and safeParams; the services are called from the
        // dispatcher's callback, not from this method.
        DISPATCHER.post(eventName, safeParams, 300L, () -> forEach(s -> s.trackEvent(eventName, safeParams)));
    }

    public static boolean showToBidWindMillAd(Activity activity, IAdsService.AdCallback callback) {
        List<IAdsService> all = AdsServiceRegistry.getAll();
        if (all.isEmpty()) return false;
        boolean handled = false;
        // Services are tried in registry order and the first one that returns true ends the loop;
        // exceptions are logged and the next service is tried, so the result is false when the
        // registry is empty or no service handles the ad.
        for (IAdsService s : all) {
            try {
                if (s.showToBidWindMillAd(activity, callback)) {
                    handled = true;
                    Log.e(PAY_DIAG_TAG, "AdsManager.showToBidWindMillAd handled by " + s.getClass().getSimpleName());
                    break;
                }
            } catch (Throwable t) {
                Log.e(PAY_DIAG_TAG, "AdsManager.showToBidWindMillAd error: " + t);
            }
        }
        return handled;
    }

    public static void onResume() {
        forEach(IAdsService::onResume);
    }

    public static void onPause() {
        forEach(IAdsService::onPause);
    }

    public static void onDestroy() {
        forEach(IAdsService::onDestroy);
    }

    private static void applyEnabled() {
        forEach(s -> s.setEnabled(enabled));
    }

    private static void forEach(Consumer consumer) {
        List<IAdsService> all = AdsServiceRegistry.getAll();
        if (all.isEmpty()) return;
        for (IAdsService s : all) {
            try {
                Log.e(PAY_DIAG_TAG, "AdsManager.forEach -> " + s.getClass().getSimpleName());
                consumer.accept(s);
            } catch (Throwable t) {
                Log.e(PAY_DIAG_TAG, "AdsManager.forEach error: " + t);
            }
        }
    }

    private interface Consumer {
        void accept(IAdsService s);
    }
}
