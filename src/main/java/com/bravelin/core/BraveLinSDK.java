/*
 * Static facade through which the host game drives the SDK. init resolves the config, loads
 * GameConfig, picks the channel, installs RuntimeRouter and the host lifecycle dispatcher, then
 * sets the initialized flag while holding the class monitor. The auth, pay, analytics, init, ads
 * and host-lifecycle services live in volatile static fields. Each is filled either by its setter
 * or lazily by an ensure* method that loads it from ChannelServiceRegistry for
 * RuntimeRouter.current(), the router that init installs. Public calls wrap the channel callbacks
 * to add side effects: syncing the user id after login, caching init data, and sending logout
 * results to a global listener. Main-activity hooks forward to HostLifecycleDispatcher and
 * AdsManager, and creation of the main activity also starts ads, crash reporting and a one-time
 * device-active report.
 */
package com.bravelin.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.bravelin.api.ads.IAdsService;
import com.bravelin.api.ads.IChannelAdService;
import com.bravelin.api.analytics.IAnalyticsService;
import com.bravelin.api.analytics.RoleEvent;
import com.bravelin.api.analytics.RoleInfo;
import com.bravelin.api.auth.IAuthService;
import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;
import com.bravelin.api.lifecycle.IHostLifecycle;
import com.bravelin.api.pay.IPayService;
import com.bravelin.core.api.Channel;
import com.bravelin.core.api.BraveLinConfig;
import com.bravelin.core.api.BraveLinStatus;
import com.bravelin.core.bootstrap.Bootstrap;
import com.bravelin.core.gm.GMHelper;
import com.bravelin.core.integrity.IntegrityCenter;
import com.bravelin.core.lifecycle.HostLifecycleDispatcher;
import com.bravelin.core.lifecycle.LifecycleCenter;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.privacy.PrivacyHelper;
import com.bravelin.core.router.RuntimeRouter;
import com.bravelin.core.security.SecuritySignals;
import com.bravelin.core.service.AdsConfig;
import com.bravelin.core.service.AdsManager;
import com.bravelin.core.service.ChannelServiceRegistry;
import com.bravelin.core.service.CpkgIdResolver;
import com.bravelin.core.service.CrashServiceRegistry;
import com.bravelin.core.service.DynamicConfigCenter;
import com.bravelin.core.service.GameConfig;
import com.bravelin.core.service.RunLogBridge;
import com.bravelin.core.util.CallGuard;
import com.bravelin.core.util.EventDispatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK 对外统一入口。
 */
public final class BraveLinSDK {
    /**
     * Log tag used only by trackEvent's error-level diagnostic line.
     */
    private static final String PAY_DIAG_TAG = "sfgame-paydiag";
    /**
     * Set only as the last step of init, inside the class monitor, and cleared by resetForTest. It
     * is volatile so the unlocked first check in init and isInitialized see the latest value.
     */
    private static volatile boolean initialized = false;
    /**
     * Service caches. Each one is filled by its setter or by the matching ensure* method on first
     * use, and once non-null it is reused until resetForTest clears it.
     */
    private static volatile IAuthService authService;
    private static volatile IPayService payService;
    private static volatile IAnalyticsService analyticsService;
    private static volatile IChannelAdService adsService;
    private static volatile IHostLifecycle hostLifecycleService;
    private static volatile IInitService initService;
    /**
     * Application recorded by init, or by resolveApp while still null. initAds reads it directly
     * and does nothing while it is null.
     */
    private static volatile Application appRef;
    /**
     * Guards every read and replacement of latestInitData.
     */
    private static final Object INIT_CACHE_LOCK = new Object();
    /**
     * Guards deviceActiveReporting and deviceActiveReported together, so the check and the set
     * happen as one step.
     */
    private static final Object DEVICE_ACTIVE_LOCK = new Object();
    /**
     * Replaced as a whole under INIT_CACHE_LOCK and never changed in place. Readers only ever get
     * a copy.
     */
    private static Map<String, Object> latestInitData = new HashMap<>();
    /**
     * reporting marks a dispatch in flight. reported turns true only after a dispatch that
     * returned true, so failed attempts can be retried by a later call.
     */
    private static boolean deviceActiveReporting = false;
    private static boolean deviceActiveReported = false;
    /**
     * Used only by trackEvent, which posts each analytics event through it instead of calling the
     * analytics service directly.
     */
    private static final EventDispatcher ANALYTICS_DISPATCHER =
            new EventDispatcher("sfgame-analytics-event", 256);

    /**
     * App-wide logout listener. dispatchLogoutResult notifies it after any per-call callback, for
     * both logout() and notifyLogoutResult.
     */
    private static volatile IAuthService.LogoutCallback logoutListener;

    /**
     * Only static members, so no instances are made.
     */
    private BraveLinSDK() {
    }

    // ---------------------------------------------------------------------
    // SDK 初始化
    // ---------------------------------------------------------------------

    public static void init(Application app) {
        // Reads the config from the manifest; the two-argument overload does the work.
        init(app, BraveLinConfig.fromManifest(app));
    }

    /**
     * Double-checked lock: a fast return when already initialized, then a second check inside the
     * class monitor, so concurrent callers run the setup steps only once.
     */
    public static void init(Application app, BraveLinConfig config) {
        if (initialized) {
            return;
        }
        synchronized (BraveLinSDK.class) {
            if (initialized) {
                return;
            }
            appRef = app;
            // A null config falls back to the manifest, the same result as the one-argument
            // overload.
            BraveLinConfig resolved = config == null ? BraveLinConfig.fromManifest(app) : config;

            // 配置日志确认渠道号是否正确
            LogUtils.i("Game.init: resolved channel=" + resolved.channel()
                    + ", channelId=" + resolved.channelId()
                    + ", appId=" + resolved.appId());

            // Order matters here. GameConfig must be loaded before the runtime cpkgId override and
            // before resolvedChannel reads it. RuntimeRouter must be installed before
            // ensureHostLifecycle below reads RuntimeRouter.current().
            Bootstrap.start(app, resolved);
            GameConfig.load(app, resolved);
            applyDynamicCpkgId(app);
            Channel channel = GameConfig.resolvedChannel(resolved.channel());
            RuntimeRouter.install(channel);
            // The channel's host app lifecycle receives onCreate with the Application. This object
            // is separate from the IHostLifecycle service that is handed to the dispatcher.
            ChannelServiceRegistry.loadHostAppLifecycle(channel).onCreate(app);
            installNetworkDefaults(app);
            // Optional eager loading. The return values are not stored in the service fields, so
            // ensureInit and ensureAuth still ask the registry on their first use.
            if (resolved.preloadChannelServices()) {
                ChannelServiceRegistry.loadInit(channel);
                ChannelServiceRegistry.loadAuth(channel);
            }
            // Only logged: init carries on with a channel that is not installed.
            if (!ChannelServiceRegistry.isInstalled(channel)) {
                LogUtils.i("Game.init: channel not installed: " + channel);
            }
            // ensureHostLifecycle takes the class monitor again from inside init; this works
            // because the monitor is reentrant.
            HostLifecycleDispatcher.install(app, resolved, ensureHostLifecycle());
            LogUtils.i("Game.init: HostLifecycleDispatcher installed");
            // Set last, so a throw in any earlier step leaves the flag false and the next init
            // call runs every step again. appRef has already been assigned by then.
            initialized = true;
        }
    }

    public static BraveLinStatus status() {
        // Delegates to IntegrityCenter and does not look at the initialized flag.
        return IntegrityCenter.currentStatus();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Application getApp() {
        return appRef;
    }

    // 通过反射安装网络通用参数配置
    private static void installNetworkDefaults(Application app) {
        // Reflection lets the SDK run without the network module. If the class or its
        // install(Context) method is missing, the Throwable is logged and init goes on.
        try {
            Class<?> clz = Class.forName("com.bravelin.network.NetworkConfig");
            java.lang.reflect.Method method = clz.getMethod("install", Context.class);
            method.invoke(null, app);
        } catch (Throwable ignore) {
            LogUtils.i("Game: installNetworkDefaults failed: " + ignore);
        }
    }

    private static void applyDynamicCpkgId(Application app) {
        // Any failure while resolving or applying the media SDK cpkgId is logged and swallowed, so
        // init continues with the cpkgId from the loaded config.
        try {
            GameConfig.applyRuntimeCpkgId(CpkgIdResolver.resolveFromMediaSdk(app), "media-sdk");
        } catch (Throwable tr) {
            LogUtils.i("Game: applyDynamicCpkgId failed: " + tr);
        }
    }

    public static String getChannelId() {
        return GameConfig.channelId();
    }

    public static String getAppId() {
        return GameConfig.appId();
    }

    public static String getRsaPublicKey() {
        // A null or empty configured key falls back to the built-in key string below; any
        // non-empty configured value is returned as is.
        String key = GameConfig.rsaPublicKey();
        if (key == null || key.isEmpty()) {
            return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng1OjmTHI1KtEqlPyjtSCRhnqRn4RU7DhuVIxX2L6dIPQ7Xkmd1PmHGyql1oTO/+PFxVRAFcynFZkb4fjOEOKSWpfbmqFowTYy2nzrhDVPegEx+KWii9ahdASP/k8j7zkk7IE6IaJ9Cr7L7nEd73IkgGeS7IQfTY3eHRSoi1yJlZN8TsgyN/DpQbIPOdekw1FBAGMKQilF7Uv1NJ49NgCG9VIguGsVMlyszjxVuOVC3lscx6k4Cgh+3gZ2UePPq5DUVIv/Eeao7Xj0a2wvUAAkO0VHh6sMG9zMM9bM6Mkc6C40GMGow5x2ZNNspTXWev5oyr4sYQ+kTwtOrKCZCKBwIDAQAB";
        }
        return key;
    }

    public static String getCpkgId() {
        return GameConfig.cpkgId();
    }

    public static void setCpkgId(String cpkgId) {
        // Same override path that init uses for the media SDK value, with this method's name
        // passed as the source label.
        GameConfig.applyRuntimeCpkgId(cpkgId, "SFGame.setCpkgId");
    }

    // Service Registry
    public static void setAuthService(IAuthService service) {
        // The setters replace a cached service without taking the lock. A non-null value set here
        // stops the matching ensure* method from loading one from the registry.
        authService = service;
    }

    public static void setPayService(IPayService service) {
        payService = service;
    }

    public static void setAnalyticsService(IAnalyticsService service) {
        analyticsService = service;
    }

    public static void setHostLifecycle(IHostLifecycle service) {
        hostLifecycleService = service;
    }

    public static void setInitService(IInitService service) {
        initService = service;
    }

    /**
     * Independent of init. It loads the manifest config and GameConfig itself and resolves the
     * channel without RuntimeRouter, so the channel's host app lifecycle can receive
     * attachBaseContext. A null app returns quietly.
     */
    public static void attachBaseContext(Application app, Context base) {
        if (app == null) {
            return;
        }
        BraveLinConfig resolved = BraveLinConfig.fromManifest(app);
        GameConfig.load(app, resolved);
        Channel channel = GameConfig.resolvedChannel(resolved.channel());
        ChannelServiceRegistry.loadHostAppLifecycle(channel).attachBaseContext(app, base);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        HostLifecycleDispatcher.dispatchNewIntent(activity, intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        HostLifecycleDispatcher.dispatchActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        HostLifecycleDispatcher.dispatchConfigurationChanged(activity, newConfig);
    }

    /**
     * After the dispatch it loads the ads config from the activity, then starts ads, the crash
     * service and the one-time device-active report. The ads step does nothing while appRef is
     * null.
     */
    public static void onMainActivityCreated(Activity activity, Bundle savedInstanceState) {
        HostLifecycleDispatcher.dispatchMainActivityCreated(activity, savedInstanceState);
        initAds(AdsConfig.load(activity));
        CrashServiceRegistry.init(activity);
        reportDeviceActiveAfterMain(activity);
    }

    public static void onMainActivityStarted(Activity activity) {
        HostLifecycleDispatcher.dispatchMainActivityStarted(activity);
    }

    public static void onMainActivityResumed(Activity activity) {
        // On resume, pause and destroy, AdsManager is told after HostLifecycleDispatcher.
        HostLifecycleDispatcher.dispatchMainActivityResumed(activity);
        AdsManager.onResume();
    }

    public static void onMainActivityPaused(Activity activity) {
        HostLifecycleDispatcher.dispatchMainActivityPaused(activity);
        AdsManager.onPause();
    }

    public static void onMainActivityStopped(Activity activity) {
        HostLifecycleDispatcher.dispatchMainActivityStopped(activity);
    }

    public static void onMainActivitySaveInstanceState(Activity activity, Bundle outState) {
        HostLifecycleDispatcher.dispatchMainActivitySaveInstanceState(activity, outState);
    }

    public static void onMainActivityDestroyed(Activity activity) {
        HostLifecycleDispatcher.dispatchMainActivityDestroyed(activity);
        AdsManager.onDestroy();
    }

    /**
     * A null activity, or any throw from the host lifecycle service, yields false, meaning the
     * back press was not consumed.
     */
    public static boolean onBackPressed(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            return ensureHostLifecycle().onBackPressed(activity);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Works through reflection. A non-null listener that is not a NetworkEventListener is dropped
     * without a log, while null is still passed on to setEventListener. A missing network module
     * is logged.
     */
    public static void setNetworkEventListener(Object listener) {
        try {
            Class<?> configClz = Class.forName("com.bravelin.network.NetworkConfig");
            Class<?> listenerClz = Class.forName("com.bravelin.network.NetworkEventListener");
            if (listener != null && !listenerClz.isInstance(listener)) {
                return;
            }
            java.lang.reflect.Method method = configClz.getMethod("setEventListener", listenerClz);
            method.invoke(null, listener);
        } catch (Throwable ignore) {
            LogUtils.i("Game: setNetworkEventListener failed: " + ignore);
        }
    }

    /**
     * Clears the static state under each owning lock in turn, then resets the collaborators. The
     * network reset is reflective and tolerates the network module being absent. logoutListener is
     * not cleared here.
     */
    public static void resetForTest() {
        synchronized (BraveLinSDK.class) {
            initialized = false;
            appRef = null;
            authService = null;
            payService = null;
            analyticsService = null;
            hostLifecycleService = null;
            initService = null;
            adsService = null;
        }
        synchronized (INIT_CACHE_LOCK) {
            latestInitData = new HashMap<>();
        }
        synchronized (DEVICE_ACTIVE_LOCK) {
            deviceActiveReporting = false;
            deviceActiveReported = false;
        }
        RuntimeRouter.resetForTest();
        IntegrityCenter.resetForTest();
        GameConfig.resetForTest();
        SecuritySignals.resetForTest();
        ChannelServiceRegistry.resetForTest();
        try {
            Class<?> clz = Class.forName("com.bravelin.network.NetworkConfig");
            java.lang.reflect.Method method = clz.getMethod("resetForTest");
            method.invoke(null);
        } catch (Throwable ignore) {
            LogUtils.i("SFGame: resetForTest network failed: " + ignore);
        }
    }

    // ---------------------------------------------------------------------
    // 认证 API
    // ---------------------------------------------------------------------

    public static void login(final IAuthService.Callback callback) {
        LogUtils.i("cp call login");
        // Throttled through CallGuard under the login key with 800 as the argument. A refused call
        // reports -2 "too fast" to the caller and never reaches the channel.
        if (!CallGuard.allow("bravelin_login", 800)) {
            if (callback != null) {
                callback.onError(-2, "too fast", null);
            }
            return;
        }
        // 执行登录
        LogUtils.i("执行渠道登录");
        // The wrapper pushes the user id into analytics and ads before the caller sees success.
        // Errors and cancels pass straight through.
        ensureAuth().login(new IAuthService.Callback() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                syncUserIdFromLoginResult(data);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                if (callback != null) {
                    callback.onError(code, message, tr);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    public static void silentLogin(final IAuthService.Callback callback) {
        LogUtils.i("cp call silentLogin");
        // Unlike login, a throttled silent login reports onCancel rather than an error.
        if (!CallGuard.allow("bravelin_silent_login", 800)) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        ensureAuth().silentLogin(new IAuthService.Callback() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                syncUserIdFromLoginResult(data);
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                if (callback != null) {
                    callback.onError(code, message, tr);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    public static void logout() {
        logout(null);
    }

    public static void logout(final IAuthService.LogoutCallback callback) {
        // Both outcomes go through dispatchLogoutResult, so the per-call callback and the global
        // listener see the same result.
        ensureAuth().logout(new IAuthService.LogoutCallback() {
            @Override
            public void onSuccess() {
                dispatchLogoutResult(true, 0, "ok", null, callback);
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                dispatchLogoutResult(false, code, message, tr, callback);
            }
        });
    }

    public static void setLogoutListener(IAuthService.LogoutCallback listener) {
        logoutListener = listener;
    }

    public static void clearLogoutListener() {
        logoutListener = null;
    }

    public static void notifyLogoutResult(int code, String message, Throwable tr) {
        // Entry point for reporting a logout from outside: code 0 counts as success and any other
        // code as an error. There is no per-call callback, so only logoutListener hears it.
        dispatchLogoutResult(code == 0, code, message, tr, null);
    }

    public static boolean isLoggedIn() {
        // Like the other auth getters, this loads the channel auth service on first use.
        return ensureAuth().isLoggedIn();
    }

    public static Map<String, Object> getCachedUserInfo() {
        return ensureAuth().getCachedUserInfo();
    }

    public static String getLtoken() {
        return ensureAuth().getLtoken();
    }

    public static String getUnifiedDeviceId(Context context) {
        // A null context falls back to the resolved Application. If none is found the result is
        // "".
        Context ctx = context == null ? resolveApp(null) : context.getApplicationContext();
        if (ctx == null) {
            return "";
        }
        try {
            // Sources are tried in order: first OfficialSession's cached device id through
            // reflection, then "device_id" in the sfgame_common_channel preferences, otherwise "".
            // Values are trimmed and empty ones are skipped.
            String sessionClassName = "com.bravelin.channel" + ".official.core.OfficialSession";
            Class<?> sessionClz = Class.forName(sessionClassName);
            Object session = sessionClz.getMethod("get").invoke(null);
            Object value = sessionClz.getMethod("getCachedDeviceId", Context.class).invoke(session, ctx);
            if (value != null) {
                String deviceId = String.valueOf(value).trim();
                if (!deviceId.isEmpty()) {
                    return deviceId;
                }
            }
        } catch (Throwable ignore) {
        }
        try {
            String common = ctx.getSharedPreferences("sfgame_common_channel", Context.MODE_PRIVATE)
                    .getString("device_id", "");
            if (common != null) {
                common = common.trim();
                if (!common.isEmpty()) {
                    return common;
                }
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    public static boolean contactCustomerService() {
        // Uses the top activity tracked by LifecycleCenter; a null top activity yields false.
        Activity top = LifecycleCenter.topActivity();
        return contactCustomerService(top);
    }

    public static boolean contactCustomerService(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // The GM customer-service alert comes first. When it shows, the channel auth service
            // is not asked. Any throw is logged and yields false.
            if (GMHelper.showCustomerServiceAlert(activity)) {
                return true;
            }
            return ensureAuth().contactCustomerService(activity);
        } catch (Throwable tr) {
            LogUtils.i("SFGame.contactCustomerService failed: " + tr);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // 支付 API
    // ---------------------------------------------------------------------

    public static void pay(String prepareId, String productName, String amount, IPayService.Callback callback) {
        // Same CallGuard throttle pattern as login, under its own key.
        if (!CallGuard.allow("bravelin_pay", 800)) {
            if (callback != null) {
                callback.onError(-2, "too fast", null);
            }
            return;
        }
        ensurePay().pay(prepareId, productName, amount, callback);
    }

    public static void pay(String prepareId, IPayService.Callback callback) {
        // Empty strings stand in for the product name and amount.
        pay(prepareId, "", "", callback);
    }

    public static boolean supportsPay(String payType) {
        return ensurePay().supports(payType);
    }

    public static void releasePay() {
        // Reads the field instead of calling ensurePay, so no service is loaded just to be
        // released. It does nothing when none is cached.
        IPayService service = payService;
        if (service != null) {
            service.release();
        }
    }

    // ---------------------------------------------------------------------
    // 数据上报
    // ---------------------------------------------------------------------

    public static void trackEvent(String eventName, Map<String, Object> params) {
        // Every event is logged at error level under the pay diagnostic tag, with the full params.
        Log.e(PAY_DIAG_TAG, "SFGame.trackEvent: event=" + eventName + ", params=" + (params == null ? "{}" : params.toString()));
        // The analytics call runs through the dispatcher with 200L as the delay argument, so
        // ensureAnalytics loads the service only when the task runs. AdsManager receives the same
        // event directly afterwards.
        ANALYTICS_DISPATCHER.post(eventName, params, 200L, () ->
                ensureAnalytics().trackEvent(eventName, params)
        );
        AdsManager.trackEvent(eventName, params);
    }


    public static void reportRunLog(String scene, String point, int status, String errorMessage) {
        // Plain pass-through to RunLogBridge for the game's scene and point logs.
        RunLogBridge.reportGame(scene, point, status, errorMessage);
    }

    public static void reportRoleEvent(RoleEvent event, RoleInfo roleInfo) {
        // A null event stops everything. Otherwise the role data goes to GMHelper, even when
        // roleInfo is null, before the name-based overload checks it.
        if (event == null) {
            return;
        }
        GMHelper.setRoleData(roleInfo);
        reportRoleEvent(event.eventName(), roleInfo);
    }

    public static void reportRoleEvent(String eventName, RoleInfo roleInfo) {
        // A null roleInfo, or a name that normalizes to "", means nothing is tracked.
        if (roleInfo == null) {
            return;
        }
        String normalized = normalizeRoleEventName(eventName);
        if (normalized.isEmpty()) {
            return;
        }
        trackEvent(normalized, roleInfo.toMap());
    }

    private static String normalizeRoleEventName(String eventName) {
        // Maps each alias onto one of four names. For example, " role_level_up " trims to
        // "role_level_up" and becomes "uplevel", while "level_up" matches nothing, returns "" and
        // the event is dropped. The four names themselves pass through unchanged.
        if (eventName == null) {
            return "";
        }
        String name = eventName.trim();
        if (name.isEmpty()) {
            return "";
        }
        if ("enter".equals(name)
                || "create".equals(name)
                || "uplevel".equals(name)
                || "update".equals(name)) {
            return name;
        }
        if ("role_login".equals(name) || "role_enter".equals(name)) {
            return "enter";
        }
        if ("role_create".equals(name)) {
            return "create";
        }
        if ("role_level_up".equals(name) || "role_uplevel".equals(name)) {
            return "uplevel";
        }
        if ("role_update".equals(name) || "role_rename".equals(name)) {
            return "update";
        }
        return "";
    }

    public static void setUserId(String userId) {
        // The user id goes to both analytics and ads; setAdsUserId updates ads only.
        ensureAnalytics().setUserId(userId);
        AdsManager.setUserId(userId);
    }

    public static void setUserProperty(String key, String value) {
        ensureAnalytics().setUserProperty(key, value);
    }

    public static void setAnalyticsEnabled(boolean enabled) {
        ensureAnalytics().setEnabled(enabled);
    }

    // ---------------------------------------------------------------------
    // 初始化接口
    // ---------------------------------------------------------------------

    public static void requestSdkInit(Map<String, String> extras, IInitService.Callback callback) {
        // Delegates to the deprecated requestInit, which uses appRef as the context.
        requestInit(extras, callback);
    }

    public static void preloadSdkInit(Map<String, String> extras, IInitService.Callback callback) {
        // Goes through SharedInitDispatcher instead of the channel init service, with no CallGuard
        // throttle. Success caches the result data the same way requestSdkInit does.
        Application app = resolveApp(null);
        if (app == null) {
            if (callback != null) {
                callback.onError(-1, "app is null", null);
            }
            return;
        }
        // Falls back to the manifest-based init when the host has not called init yet.
        if (!initialized) {
            init(app);
        }
        boolean dispatched = com.bravelin.core.service.SharedInitDispatcher.dispatch(
                app,
                extras,
                new IInitService.Callback() {
                    @Override
                    public void onSuccess(InitResult result) {
                        cacheInitData(result == null ? null : result.data);
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(int code, String message, Throwable tr) {
                        if (callback != null) {
                            callback.onError(code, message, tr);
                        }
                    }
                }
        );
        // A false return means nothing was dispatched, so the caller gets 501 instead of waiting.
        if (!dispatched && callback != null) {
            callback.onError(501, "shared init provider unavailable", null);
        }
    }

    public static void requestSdkInit(Activity activity, Map<String, String> extras, IInitService.Callback callback) {
        // Registers the activity as the main activity before the init request; a null activity
        // skips that.
        if (activity != null) {
            HostLifecycleDispatcher.setMainActivity(activity);
        }
        requestInitInternal(activity, extras, callback);
    }

    /**
     * @deprecated Use requestSdkInit instead.
     */
    @Deprecated
    public static void requestInit(Map<String, String> extras, IInitService.Callback callback) {
        requestInitInternal(appRef, extras, callback);
    }

    private static void requestInitInternal(Context context, Map<String, String> extras, IInitService.Callback callback) {
        // The steps run in order: resolve the app (-1 if none), run init if needed, check the
        // throttle (-2), then call the channel init service. Because init runs before the throttle
        // check, a throttled call can still trigger init.
        Application app = resolveApp(context);
        if (app == null) {
            if (callback != null) {
                callback.onError(-1, "app is null", null);
            }
            return;
        }
        if (!initialized) {
            LogUtils.i("SFGame.requestSdkInit: init fallback");
            init(app);
        }
        if (!CallGuard.allow("bravelin_init", 800)) {
            if (callback != null) {
                callback.onError(-2, "too fast", null);
            }
            return;
        }
        // The caller's context, such as an activity, is preferred; the Application is used only
        // when it is null.
        Context ctx = context != null ? context : app;
        ensureInit().requestInit(ctx, extras, new IInitService.Callback() {
            @Override
            public void onSuccess(InitResult result) {
                // Replaces the whole cache; a null result or null data leaves an empty map.
                cacheInitData(result == null ? null : result.data);
                LogUtils.i("SFGame.requestSdkInit: cache data size="
                        + (result == null || result.data == null ? 0 : result.data.size()));
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                if (callback != null) {
                    callback.onError(code, message, tr);
                }
            }
        });
    }

    public static Map<String, Object> getLatestInitData() {
        synchronized (INIT_CACHE_LOCK) {
            // Copied under the lock and then wrapped, so callers get a read-only snapshot that
            // later cacheInitData calls do not change.
            return Collections.unmodifiableMap(new HashMap<>(latestInitData));
        }
    }

    public static void cacheInitData(Map<String, Object> data) {
        synchronized (INIT_CACHE_LOCK) {
            // Copies the caller's map, so later changes to it do not alter the cache.
            latestInitData = data == null ? new HashMap<>() : new HashMap<>(data);
        }
    }

    public static Map<String, Object> getLatestChannelConfData() {
        return DynamicConfigCenter.getChannelConfData();
    }

    public static String getChannelParam(String key) {
        // A missing key yields the "" default passed here.
        return DynamicConfigCenter.resolveChannelParam(key, "");
    }

    public static void reportDeviceActiveAfterMain(Context context) {
        // A null context falls back to the resolved Application; with none found the report is
        // skipped.
        Context ctx = context == null ? resolveApp(null) : context.getApplicationContext();
        if (ctx == null) {
            return;
        }
        // The in-flight flag keeps concurrent callers from dispatching twice, while the dispatch
        // itself runs outside the lock. If the first call gets false, the next
        // onMainActivityCreated tries again; after a true, every later call returns here.
        synchronized (DEVICE_ACTIVE_LOCK) {
            if (deviceActiveReported || deviceActiveReporting) {
                return;
            }
            deviceActiveReporting = true;
        }
        boolean ok = false;
        try {
            ok = com.bravelin.core.service.SharedInitDispatcher.dispatchDeviceActive(ctx, null);
            LogUtils.i("SFGame.reportDeviceActiveAfterMain: dispatched=" + ok);
        } finally {
            synchronized (DEVICE_ACTIVE_LOCK) {
                deviceActiveReporting = false;
                if (ok) {
                    deviceActiveReported = true;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // 广告 API
    // ---------------------------------------------------------------------

    public static void initAds(Map<String, String> config) {
        // Uses appRef only and does not resolve the app, so before init or resolveApp has set it,
        // both AdsManager and the channel ad service are skipped.
        Application app = appRef;
        if (app != null) {
            AdsManager.init(app, config);
            ensureAds().init(app);
        }
    }

    public static void setAdsEnabled(boolean enabled) {
        AdsManager.setEnabled(enabled);
    }

    private static Application resolveApp(Context context) {
        // The lookup order is: the cached appRef, then the given context's application context,
        // then ActivityThread.currentApplication through reflection.
        Application app = appRef;
        if (app != null) {
            return app;
        }
        if (context != null) {
            Context appCtx = context.getApplicationContext();
            if (appCtx instanceof Application) {
                app = (Application) appCtx;
            }
        }
        if (app == null) {
            try {
                Class<?> clz = Class.forName("android.app.ActivityThread");
                java.lang.reflect.Method method = clz.getMethod("currentApplication");
                Object current = method.invoke(null);
                if (current instanceof Application) {
                    app = (Application) current;
                }
            } catch (Throwable ignore) {
            }
        }
        // The first Application found is kept in appRef, so later lookups take the fast path.
        if (app != null && appRef == null) {
            appRef = app;
        }
        return app;
    }

    public static void setAdsUserId(String userId) {
        AdsManager.setUserId(userId);
    }

    public static void trackAdsEvent(String eventName, Map<String, Object> params) {
        AdsManager.trackEvent(eventName, params);
    }

    public static void showToBidWindMillAd(Activity activity, IAdsService.AdCallback callback) {
        // A null activity reports ERROR at once. Otherwise AdsManager's bidding ad is tried first,
        // and the channel ad service only when that returns false. When both fail, the callback
        // gets ERROR "ad service not ready".
        if (activity == null) {
            if (callback != null) {
                callback.onFinish(IAdsService.AdResult.ERROR, "activity is null");
            }
            return;
        }
        boolean red = AdsManager.showToBidWindMillAd(activity, callback);
        Log.i("adtest", "播放sigmob广告"+red);
        if (red) {
            return;
        }
        boolean success = ensureAds().showAd(activity, callback);
        Log.i("adtest", "播放渠道广告"+success);
        if (!success && callback != null) {
            callback.onFinish(IAdsService.AdResult.ERROR, "ad service not ready");
        }
    }

    public static boolean openPrivacyPolicy(Activity activity) {
        // Each document page is opened by its key and the title shown with it.
        return PrivacyHelper.openDocPage(activity, "yinsi", "隐私政策");
    }

    public static boolean openUserAgreement(Activity activity) {
        return PrivacyHelper.openDocPage(activity, "xieyi", "游戏用户服务协议");
    }

    // ---------------------------------------------------------------------
    // Service Registry: 懒加载服务
    // ---------------------------------------------------------------------

    private static IAuthService ensureAuth() {
        IAuthService service = authService;
        // A set service is returned without locking; the lock is only taken for the first load.
        if (service != null) return service;
        // All ensure* methods and init share the BraveLinSDK.class monitor. The nested
        // ensureHostLifecycle call inside init works because the monitor is reentrant.
        synchronized (BraveLinSDK.class) {
            service = authService;
            if (service == null) {
                service = ChannelServiceRegistry.loadAuth(RuntimeRouter.current());
                authService = service;
            }
            return service;
        }
    }

    private static void syncUserIdFromLoginResult(Map<String, Object> data) {
        // Keys are tried in order, first in the login data, then in the cached user info. For
        // example, {"uid":" ","openid":"abc"} gives "abc", because the blank uid trims to empty.
        // An overall empty result leaves the analytics and ads user id unchanged.
        String userId = findFirstString(data, "uid", "userId", "user_id", "openid", "open_id");
        if (userId.isEmpty()) {
            Map<String, Object> cached = ensureAuth().getCachedUserInfo();
            userId = findFirstString(cached, "uid", "userId", "user_id", "openid", "open_id");
        }
        if (!userId.isEmpty()) {
            setUserId(userId);
        }
    }

    private static String findFirstString(Map<String, Object> data, String... keys) {
        // Null or empty data, or null keys, give "". Values are turned into strings and trimmed,
        // and the first non-empty one wins.
        if (data == null || data.isEmpty() || keys == null) {
            return "";
        }
        for (String key : keys) {
            Object value = data.get(key);
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value).trim();
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    private static IPayService ensurePay() {
        // Same double-checked load as ensureAuth, for the channel pay service.
        IPayService service = payService;
        if (service != null) return service;
        synchronized (BraveLinSDK.class) {
            service = payService;
            if (service == null) {
                service = ChannelServiceRegistry.loadPay(RuntimeRouter.current());
                payService = service;
            }
            return service;
        }
    }

    private static IAnalyticsService ensureAnalytics() {
        // Same double-checked load, for the channel analytics service.
        IAnalyticsService service = analyticsService;
        if (service != null) return service;
        synchronized (BraveLinSDK.class) {
            service = analyticsService;
            if (service == null) {
                service = ChannelServiceRegistry.loadAnalytics(RuntimeRouter.current());
                analyticsService = service;
            }
            return service;
        }
    }

    private static IHostLifecycle ensureHostLifecycle() {
        // Same double-checked load, for the host lifecycle service; init calls it while already
        // holding the monitor.
        IHostLifecycle service = hostLifecycleService;
        if (service != null) return service;
        synchronized (BraveLinSDK.class) {
            service = hostLifecycleService;
            if (service == null) {
                service = ChannelServiceRegistry.loadHostLifecycle(RuntimeRouter.current());
                hostLifecycleService = service;
            }
            return service;
        }
    }

    private static IInitService ensureInit() {
        // Same double-checked load, for the channel init service.
        IInitService service = initService;
        if (service != null) return service;
        synchronized (BraveLinSDK.class) {
            service = initService;
            if (service == null) {
                service = ChannelServiceRegistry.loadInit(RuntimeRouter.current());
                initService = service;
            }
            return service;
        }
    }

    private static IChannelAdService ensureAds() {
        // Same double-checked load, for the channel ad service used by initAds and
        // showToBidWindMillAd.
        IChannelAdService service = adsService;
        if (service != null) return service;
        synchronized (BraveLinSDK.class) {
            service = adsService;
            if (service == null) {
                service = ChannelServiceRegistry.loadAd(RuntimeRouter.current());
                adsService = service;
            }
            return service;
        }
    }

    private static void dispatchLogoutResult(boolean success, int code, String message, Throwable tr,
                                             IAuthService.LogoutCallback oneShot) {
        // A null message becomes "ok" or "logout failed". The per-call callback is notified first,
        // then the global listener, and both get the same code and message.
        String msg = message == null ? (success ? "ok" : "logout failed") : message;
        if (oneShot != null) {
            if (success) {
                oneShot.onSuccess();
            } else {
                oneShot.onError(code, msg, tr);
            }
        }
        // Read into a local once, so a concurrent clearLogoutListener cannot null it between the
        // check and the call.
        IAuthService.LogoutCallback listener = logoutListener;
        if (listener != null) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onError(code, msg, tr);
            }
        }
    }

}
