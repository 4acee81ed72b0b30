/*
 * Keeps one set of service implementations per Channel and hands them out through the load
 * methods. Each load first calls ensureInstalled, which, once per channel, reflectively runs that
 * channel module's ChannelInstaller.install(). Slots are filled through the register methods,
 * whether by that installer or by any other caller. A load then returns the registered
 * implementation, or for an empty slot a no-op fallback that ignores the call or reports error
 * 501.
 */
package com.bravelin.core.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bravelin.api.ads.IAdsService;
import com.bravelin.api.ads.IChannelAdService;
import com.bravelin.api.analytics.IAnalyticsService;
import com.bravelin.api.auth.IAuthService;
import com.bravelin.api.init.IInitService;
import com.bravelin.api.lifecycle.IHostAppLifecycle;
import com.bravelin.api.lifecycle.IHostLifecycle;
import com.bravelin.api.pay.IPayService;
import com.bravelin.core.api.Channel;
import com.bravelin.core.log.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 渠道服务注册表（core）。
 *
 * 各渠道通过 registerXxx(...) 注册 Auth/Pay/Analytics 等实现；
 * 首次 loadXxx 时按类名约定反射调用渠道的 ChannelInstaller#install()（best-effort），
 * 未注册的服务返回 NoOp 实现。
 *
 * 平台键示例：
 * - OFFICIAL -> official
 * - GOOGLE_PLAY -> google
 */
public final class ChannelServiceRegistry {

    private ChannelServiceRegistry() {
    }

    /**
     * Per-channel slots, created lazily by register; a ServiceSet is changed in place after it is
     * fetched from this map.
     */
    private static final Map<Channel, ServiceSet> SERVICES = new ConcurrentHashMap<Channel, ServiceSet>();
    /**
     * Records channels whose installer has already been attempted; only the presence of a key
     * matters, and the value is always TRUE.
     */
    private static final Map<Channel, Boolean> INSTALLED = new ConcurrentHashMap<Channel, Boolean>();
    /**
     * The other fallbacks are created fresh on every load, but this one instance is shared.
     */
    private static final NoOpAppLifecycle NO_OP_APP_LIFECYCLE = new NoOpAppLifecycle();

    // ========= 加载 =========

    public static IAuthService loadAuth(Channel channel) {
        // The installer runs before the lookup, so a channel module can register its services on
        // first use instead of at startup.
        ensureInstalled(channel);
        ServiceSet set = SERVICES.get(channel);
        // Either a missing set or an empty auth slot leads to the no-op, whose login calls fail
        // with 501.
        if (null != set && null != set.auth) {
            return set.auth;
        }
        return new NoOpAuthService();
    }

    public static IPayService loadPay(Channel channel) {
        ensureInstalled(channel);
        ServiceSet set = SERVICES.get(channel);
        // Same lookup as loadAuth; the fallback's pay() reports 501 and its supports() is false
        // for every type.
        if (null != set && null != set.pay) {
            return set.pay;
        }
        return new NoOpPayService();
    }

    public static IChannelAdService loadAd(Channel channel) {
        ensureInstalled(channel);
        ServiceSet set = SERVICES.get(channel);
        if (null != set && null != set.ad) {
            return set.ad;
        }
        return new NoAdService();
    }

    public static IAnalyticsService loadAnalytics(Channel channel) {
        ensureInstalled(channel);
        ServiceSet set = SERVICES.get(channel);
        // The analytics fallback drops every event and setting.
        if (null != set && null != set.analytics) {
            return set.analytics;
        }
        return new NoOpAnalyticsService();
    }

    public static IHostLifecycle loadHostLifecycle(Channel channel) {
        ensureInstalled(channel);
        ServiceSet set = SERVICES.get(channel);
        if (null != set && null != set.hostLifecycle) {
            return set.hostLifecycle;
        }
        return new NoOpHostLifecycle();
    }

    public static IHostAppLifecycle loadHostAppLifecycle(Channel channel) {
        ensureInstalled(channel);
        ServiceSet set = SERVICES.get(channel);
        if (null != set && null != set.appLifecycle) {
            return set.appLifecycle;
        }
        return NO_OP_APP_LIFECYCLE;
    }

    public static IInitService loadInit(Channel channel) {
        ensureInstalled(channel);
        ServiceSet set = SERVICES.get(channel);
        // The init fallback still tries SharedInitDispatcher before reporting 501.
        if (null != set && null != set.init) {
            return set.init;
        }
        return new NoOpInitService();
    }

    // ========= 注册 =========

    public static void register(Channel channel,
                                 IAuthService auth,
                                 IPayService pay,
                                 IAnalyticsService analytics,
                                 IHostLifecycle hostLifecycle,
                                 IInitService init,
                                 IChannelAdService ad) {
        // A null channel is ignored silently; computeIfAbsent yields one shared ServiceSet per
        // channel even when registrations race.
        if (null == channel) {
            return;
        }
        ServiceSet set = SERVICES.computeIfAbsent(channel, c -> new ServiceSet());
        // Null arguments leave their slots untouched, so registrations merge: registerAuth
        // followed by registerPay for one channel keeps both, while a second non-null auth
        // replaces the first.
        if (null != auth) {
            set.auth = auth;
        }
        if (null != pay) {
            set.pay = pay;
        }
        if (null != analytics) {
            set.analytics = analytics;
        }
        if (null != hostLifecycle) {
            set.hostLifecycle = hostLifecycle;
        }
        if (null != init) {
            set.init = init;
        }
        if (null != ad) {
            set.ad = ad;
        }
    }

    /**
     * Each single-service helper passes null for every other slot and relies on register's merge
     * rule to keep them.
     */
    public static void registerAuth(Channel channel, IAuthService auth) {
        register(channel, auth, null, null, null, null, null);
    }

    public static void registerPay(Channel channel, IPayService pay) {
        register(channel, null, pay, null, null, null, null);
    }

    public static void registerAnalytics(Channel channel, IAnalyticsService analytics) {
        register(channel, null, null, analytics, null, null, null);
    }

    public static void registerHostLifecycle(Channel channel, IHostLifecycle hostLifecycle) {
        register(channel, null, null, null, hostLifecycle, null, null);
    }

    /**
     * register has no app-lifecycle parameter, so this slot is set directly here, with the same
     * rules for null channel and null value.
     */
    public static void registerAppLifecycle(Channel channel, IHostAppLifecycle appLifecycle) {
        if (null == channel) return;
        ServiceSet set = SERVICES.computeIfAbsent(channel, c -> new ServiceSet());
        if (null != appLifecycle) {
            set.appLifecycle = appLifecycle;
        }
    }

    public static void registerInit(Channel channel, IInitService init) {
        register(channel, null, null, null, null, init, null);
    }

    public static void registerAd(Channel channel, IChannelAdService ad) {
        register(channel, null, null, null, null, null, ad);
    }

    // ========= 内部实现 =========

    private static void ensureInstalled(Channel channel) {
        // Null and UNKNOWN never run an installer, so loads for them see only manual registrations
        // or the fallbacks.
        if (null == channel || channel == Channel.UNKNOWN) {
            return;
        }
        // Checking and marking under one lock lets only one thread start the install for a
        // channel. The mark is set before installing, so a missing or failing installer is not
        // tried again until resetForTest clears the map.
        synchronized (INSTALLED) {
            if (INSTALLED.containsKey(channel)) {
                return;
            }
            INSTALLED.put(channel, Boolean.TRUE);
        }
        // install runs outside the lock on the caller's thread; a second caller arriving meanwhile
        // returns at once and may receive a fallback before registration finishes.
        tryInstallChannel(channel);
    }

    private static void tryInstallChannel(Channel channel) {
        String key = channelKey(channel);
        // channelKey returns null for any constant it does not list, and then no class lookup is
        // made.
        if (null == key || key.isEmpty()) {
            return;
        }
        // 约定：每个渠道模块提供 com.bravelin.channel.{key}.ChannelInstaller#install()
        String className = "com.bravelin" + ".channel" + "." + key + "." + "ChannelInstaller";
        // Example: HUAWEI gives com.bravelin.channel.huawei.ChannelInstaller. Its install() must be
        // public, static and take no arguments.
        LogUtils.e("ChannelServiceRegistry: installer " + className);
        try {
            // Each kind of failure is caught and logged separately and none propagates, so the
            // load method still returns a fallback.
            Class<?> clz = Class.forName(className);
            Method m = clz.getMethod("install");
            m.invoke(null);
        } catch (ClassNotFoundException tr) {
            LogUtils.e("ChannelServiceRegistry: installer class not found for "
                    + channel + ": " + className + ", cause=" + tr);
        } catch (NoSuchMethodException tr) {
            LogUtils.e("ChannelServiceRegistry: installer method missing for "
                    + channel + ": " + className + ".install(), cause=" + tr);
        } catch (InvocationTargetException tr) {
            // getTargetException holds what install() itself threw; the wrapper is logged only
            // when that is null.
            Throwable target = tr.getTargetException() == null ? tr : tr.getTargetException();
            LogUtils.e("ChannelServiceRegistry: installer invocation failed for "
                    + channel + ", class=" + className + ", target=" + target
                    + "\n" + stackTraceToString(target));
        } catch (Throwable tr) {
            LogUtils.e("ChannelServiceRegistry: installer invoke failed for "
                    + channel + ", class=" + className + ", cause=" + tr
                    + "\n" + stackTraceToString(tr));
        }
    }

    /**
     * Renders the full stack trace into a string for the log line; returns empty for null, and
     * falls back to toString if printing fails.
     */
    private static String stackTraceToString(Throwable t) {
        if (null == t) {
            return "";
        }
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        } catch (Throwable ignored) {
            return String.valueOf(t);
        }
    }

    /**
     * Maps each supported channel to the package segment used in the installer class name, e.g.
     * OFFICIAL gives com.bravelin.channel.official.ChannelInstaller; unlisted constants, including
     * UNKNOWN, give null.
     */
    private static String channelKey(Channel channel) {
        if (channel == Channel.OFFICIAL) {
            return "official";
        }
        if (channel == Channel.GOOGLE_PLAY) {
            return "google";
        }
        if (channel == Channel.HUAWEI) {
            return "huawei";
        }
        if (channel == Channel.HONOR) {
            return "honor";
        }
        if (channel == Channel.TAPTAP) {
            return "taptap";
        }
        if (channel == Channel.OPPO) {
            return "oppo";
        }
        if (channel == Channel.VIVO) {
            return "vivo";
        }
        if (channel == Channel.XIAOMI) {
            return "xiaomi";
        }
        if (channel == Channel.UC) {
            return "uc";
        }
        if (channel == Channel.BILIBILI) {
            return "bilibili";
        }
        if (channel == Channel.GAMEFUN) {
            return "gamefun";
        }
        return null;
    }

    /**
     * 仅用于单元测试：清空已注册/标记的服务实现，避免测试间互相影响。
     */
    public static void resetForTest() {
        // Clearing INSTALLED as well lets the next load run the installer again.
        SERVICES.clear();
        INSTALLED.clear();
    }

    /**
     * 判断指定渠道是否已注册任意服务（不含广告服务）。
     */
    public static boolean isInstalled(Channel channel) {
        // Looks only at the registered slots, not at INSTALLED, so a manual registration counts
        // even if no installer ran.
        ServiceSet set = SERVICES.get(channel);
        if (null == set) {
            return false;
        }
        return null != set.auth || null != set.pay || null != set.analytics
                || null != set.hostLifecycle || null != set.appLifecycle || null != set.init;
    }

    /**
     * Mutable holder of one channel's implementations; a null field means that service was never
     * registered.
     */
    private static final class ServiceSet {
        private IAuthService auth;
        private IPayService pay;
        private IAnalyticsService analytics;
        private IHostLifecycle hostLifecycle;
        private IHostAppLifecycle appLifecycle;
        private IInitService init;
        private IChannelAdService ad;
    }

    /**
     * Auth fallback: both login calls and the callback form of logout fail with 501, the plain
     * logout does nothing, and the queries report a logged-out user with an empty info map and an
     * empty token.
     */
    private static final class NoOpAuthService implements IAuthService {
        @Override
        public void login(Callback callback) {
            fail(callback);
        }

        @Override
        public void silentLogin(Callback callback) {
            fail(callback);
        }

        @Override
        public void logout() {
        }

        @Override
        public void logout(LogoutCallback callback) {
            if (null != callback) {
                callback.onError(501, "Auth service not installed", null);
            }
        }

        @Override
        public boolean isLoggedIn() {
            return false;
        }

        @Override
        public Map<String, Object> getCachedUserInfo() {
            return Collections.emptyMap();
        }

        @Override
        public String getLtoken() {
            return "";
        }

        private void fail(Callback callback) {
            if (null != callback) {
                callback.onError(501, "Auth service not installed", null);
            }
        }
    }

    private static final class NoOpPayService implements IPayService {
        @Override
        public void pay(String prepareId, String productName, String amount, Callback callback) {
            if (null != callback) {
                callback.onError(501, "Pay service not installed", null);
            }
        }

        @Override
        public boolean supports(String payType) {
            return false;
        }

        @Override
        public void release() {
        }
    }

    /**
     * Ad fallback: init and onDestroy do nothing, and showAd always returns false.
     */
    private static final class NoAdService implements IChannelAdService {
        @Override
        public void init(Context context) {
        }

        @Override
        public boolean showAd(Activity activity, IAdsService.AdCallback callback) {
            return false;
        }

        @Override
        public void onDestroy() {
        }
    }

    private static final class NoOpAnalyticsService implements IAnalyticsService {
        @Override
        public void trackEvent(String eventName, Map<String, Object> params) {
        }

        @Override
        public void setUserId(String userId) {
        }

        @Override
        public void setUserProperty(String key, String value) {
        }

        @Override
        public void setEnabled(boolean enabled) {
        }
    }

    /**
     * Host lifecycle fallback ignores every callback, and onBackPressed returns false.
     */
    private static final class NoOpHostLifecycle implements IHostLifecycle {
        @Override
        public void onCreate(Activity activity) {
        }

        @Override
        public void onStart(Activity activity) {
        }

        @Override
        public void onResume(Activity activity) {
        }

        @Override
        public void onPause(Activity activity) {
        }

        @Override
        public void onStop(Activity activity) {
        }

        @Override
        public void onDestroy(Activity activity) {
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onNewIntent(Activity activity, Intent intent) {
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        }

        @Override
        public boolean onBackPressed(Activity activity) {
            return false;
        }
    }

    private static final class NoOpAppLifecycle implements IHostAppLifecycle {
        @Override
        public void attachBaseContext(Application application, Context base) {
        }

        @Override
        public void onCreate(Application application) {
        }
    }

    private static final class NoOpInitService implements IInitService {
        @Override
        public void requestInit(Context context, Map<String, String> extras, Callback callback) {
            // A null context is reported as -1 before dispatching is tried.
            if (null == context) {
                if (null != callback) {
                    callback.onError(-1, "context is null", null);
                }
                return;
            }
            // When dispatch returns true, this method reports nothing further; otherwise the
            // callback receives 501.
            if (SharedInitDispatcher.dispatch(context, extras, callback)) {
                return;
            }
            if (null != callback) {
                callback.onError(501, "Init service not installed", null);
            }
        }
    }
}
