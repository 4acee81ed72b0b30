/*
 * Forwards Android activity lifecycle events to one IHostLifecycle delegate, filtered by whether
 * the activity's class name equals a resolved main-activity name. install builds the single shared
 * instance and registers it with the Application. setMainActivity and every dispatchMainActivity
 * method can replace that name at any time, before or after install. The static manual flags tie
 * the automatic and hand-forwarded paths together, so an event is not delivered twice.
 * dispatchNewIntent, dispatchActivityResult and dispatchConfigurationChanged cover events that
 * activity lifecycle callbacks do not deliver.
 */
package com.bravelin.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.bravelin.api.lifecycle.IHostLifecycle;
import com.bravelin.core.api.BraveLinConfig;
import com.bravelin.core.log.LogUtils;

/**
 * 宿主生命周期中枢：统一向 bravelin 业务组件回调。
 *
 * 工作方式：
 *   1. install 时通过 Application.registerActivityLifecycleCallbacks 注册一个全局 callback；
 *   2. create/start/stop/saveInstanceState/destroy 只对"主 Activity 实例"转发到 IHostLifecycle；
 *      resume/pause 对所有 Activity 转发；
 *   3. 主 Activity 选择策略：宿主显式 setMainActivity 优先；其次取配置中的类名；再取包的 launcher Activity；
 *      都没有则不转发（仍记日志），由宿主后续显式设一次即可生效。
 *   4. 宿主通过 dispatchMainActivityXxx 手动转发后，对应的自动回调不再重复转发。
 */
public final class HostLifecycleDispatcher
    implements Application.ActivityLifecycleCallbacks {

    /**
     * Set once under the class lock in install. Static dispatch methods copy it into a local so
     * that the null check and the later call use the same value.
     */
    private static volatile HostLifecycleDispatcher instance;
    /**
     * Name recorded by setMainActivity. It outlives the instance check, so a name set before
     * install wins over the config and launcher names, and it is the fallback for
     * currentMainActivityName.
     */
    private static volatile String overrideMainActivityName = null;
    /**
     * Each manual flag is set by its dispatchMainActivity method, and nothing in this class clears
     * it. Once a flag is true, the matching automatic forward for the main activity is skipped for
     * the rest of the process.
     */
    private static volatile boolean manualMainCreated = false;
    private static volatile boolean manualMainStarted = false;
    private static volatile boolean manualMainResumed = false;
    private static volatile boolean manualMainPaused = false;
    private static volatile boolean manualMainStopped = false;
    private static volatile boolean manualMainSaveInstanceState = false;
    private static volatile boolean manualMainDestroyed = false;

    private final IHostLifecycle delegate;
    /**
     * The class name that isMain compares against; empty means no activity counts as main. It is
     * volatile because setMainActivity may rewrite it while callbacks read it.
     */
    private volatile String mainActivityClassName;

    private HostLifecycleDispatcher(IHostLifecycle delegate, String defaultMain) {
        this.delegate = delegate;
        this.mainActivityClassName = defaultMain;
    }

    /**
     * Only the first call with a non-null app and delegate takes effect. Later calls return before
     * cfg is read, so a different config or delegate passed afterwards is ignored.
     */
    public static void install(Application app,
                               BraveLinConfig cfg,
                               IHostLifecycle delegate) {
        if (app == null || delegate == null) {
            return;
        }
        // 双重检查：本类 monitor 串行化 install -> 避免重复注册
        if (instance != null) {
            return;
        }
        synchronized (HostLifecycleDispatcher.class) {
            if (instance != null) {
                return;
            }
            LogUtils.i("HostLifecycleDispatcher install called");
            // 优先级：setMainActivity 显式设置 > 配置中的 mainActivityClassName > launcher
            String defaultMain = overrideMainActivityName;
            if (defaultMain == null || defaultMain.isEmpty()) {
                // A null cfg counts as no configured name, as does a null or empty result from
                // mainActivityClassName(); either falls through to the launcher lookup.
                defaultMain = cfg == null ? "" : cfg.mainActivityClassName();
            }
            if (defaultMain == null || defaultMain.isEmpty()) {
                defaultMain = resolveLauncherActivity(app);
            }
            defaultMain = normalizeMainActivityName(app, defaultMain);
            instance = new HostLifecycleDispatcher(delegate, defaultMain);
            if (defaultMain != null && !defaultMain.isEmpty()) {
                LogUtils.i("HostLifecycleDispatcher mainActivity=" + defaultMain);
            } else {
                LogUtils.i("HostLifecycleDispatcher mainActivity unresolved");
            }
            // Registered callbacks only receive events that happen after this point. Events of
            // activities that started earlier reach the delegate only through the dispatch
            // methods.
            app.registerActivityLifecycleCallbacks(instance);
            LogUtils.i("HostLifecycleDispatcher install complete");
        }
    }

    /** 显式设置主 Activity。*/
    public static void setMainActivity(Activity act) {
        if (act == null) {
            return;
        }
        // Stores the exact runtime class name, so every instance of that class counts as main but
        // a subclass does not. The name is not normalized, since getName is already fully
        // qualified.
        String name = act.getClass().getName();
        overrideMainActivityName = name;
        HostLifecycleDispatcher current = instance;
        if (current != null) {
            current.mainActivityClassName = name;
            LogUtils.i("HostLifecycleDispatcher mainActivity override=" + name);
        }
    }

    /** 返回当前解析到的主 Activity 名。*/
    public static String currentMainActivityName() {
        // Prefers the live instance's name, which may have come from config or the launcher.
        // Before install, or when nothing resolved, it falls back to the override, and it returns
        // an empty string rather than null.
        HostLifecycleDispatcher current = instance;
        if (current != null && current.mainActivityClassName != null
            && !current.mainActivityClassName.isEmpty()) {
            return current.mainActivityClassName;
        }
        String override = overrideMainActivityName;
        return override == null ? "" : override;
    }

    /** 判断 activity 是否为主 Activity。*/
    private boolean isMain(Activity act) {
        // With no resolved name, every main-only forward is skipped until setMainActivity or a
        // dispatchMainActivity call supplies one.
        if (act == null || mainActivityClassName == null || mainActivityClassName.isEmpty()) {
            return false;
        }
        return mainActivityClassName.equals(act.getClass().getName());
    }

    private static void markManualMain(Activity act) {
        if (act == null) {
            return;
        }
        // Any activity passed to a dispatchMainActivity method becomes the main activity by name,
        // which also changes which activity the automatic callbacks treat as main.
        setMainActivity(act);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtils.i("HostLifecycleDispatcher onCreate activity=" + safeName(activity)
            + " main=" + isMain(activity));
        // Forwards automatically only while the host has not taken over onCreate; the log line
        // above still fires for every activity.
        if (isMain(activity) && !manualMainCreated) {
            delegate.onCreate(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogUtils.i("HostLifecycleDispatcher onStart activity=" + safeName(activity)
            + " main=" + isMain(activity));
        if (isMain(activity) && !manualMainStarted) {
            delegate.onStart(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtils.i("HostLifecycleDispatcher onResume activity=" + safeName(activity)
            + " main=" + isMain(activity));
        // Resume and pause reach the delegate for every activity. Only main-activity instances are
        // skipped, and only after the host has forwarded that event by hand.
        if (manualMainResumed && isMain(activity)) {
            return;
        }
        delegate.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtils.i("HostLifecycleDispatcher onPause activity=" + safeName(activity)
            + " main=" + isMain(activity));
        if (manualMainPaused && isMain(activity)) {
            return;
        }
        delegate.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogUtils.i("HostLifecycleDispatcher onStop activity=" + safeName(activity)
            + " main=" + isMain(activity));
        if (isMain(activity) && !manualMainStopped) {
            delegate.onStop(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (isMain(activity) && !manualMainSaveInstanceState) {
            delegate.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtils.i("HostLifecycleDispatcher onDestroy activity=" + safeName(activity)
            + " main=" + isMain(activity));
        if (isMain(activity) && !manualMainDestroyed) {
            delegate.onDestroy(activity);
        }
    }

    /** 解析 launcher Activity 类名。失败返回空串。*/
    private static String resolveLauncherActivity(Application app) {
        // Tries the package's launch intent first, then queries for an ACTION_MAIN /
        // CATEGORY_LAUNCHER activity in this package. Any Throwable from the package manager
        // yields the empty string, which leaves the main activity unresolved.
        try {
            PackageManager pm = app.getPackageManager();
            Intent li = pm.getLaunchIntentForPackage(app.getPackageName());
            if (li != null && li.getComponent() != null) {
                return li.getComponent().getClassName();
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(app.getPackageName());
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.activityInfo != null) {
                return info.activityInfo.name;
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return "";
    }

    private static String normalizeMainActivityName(Application app, String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        // A leading dot is relative to the package: with package com.example, ".ui.Home" becomes
        // com.example.ui.Home and a bare "Home" becomes com.example.Home. A name with a dot
        // elsewhere is kept as written.
        if (trimmed.startsWith(".")) {
            return app.getPackageName() + trimmed;
        }
        if (!trimmed.contains(".")) {
            return app.getPackageName() + "." + trimmed;
        }
        return trimmed;
    }

    private static String safeName(Activity act) {
        return act == null ? "null" : act.getClass().getName();
    }

    /** 转发 onNewIntent。Activity 显式调用，不经 ActivityLifecycleCallbacks。*/
    public static void dispatchNewIntent(Activity activity, Intent intent) {
        // Each of the three explicit forwards silently drops the call when install has not run or
        // the activity is not main. Unlike the dispatchMainActivity methods, they never change the
        // main name or any flag.
        HostLifecycleDispatcher d = instance;
        if (d == null || activity == null) {
            return;
        }
        if (!d.isMain(activity)) {
            return;
        }
        d.delegate.onNewIntent(activity, intent);
    }

    /** 转发 onActivityResult；显式调用。*/
    public static void dispatchActivityResult(Activity activity, int requestCode, int resultCode,
                                              Intent data) {
        HostLifecycleDispatcher d = instance;
        if (d == null || activity == null) {
            return;
        }
        if (!d.isMain(activity)) {
            return;
        }
        d.delegate.onActivityResult(activity, requestCode, resultCode, data);
    }

    /** 转发 onConfigurationChanged；显式调用。*/
    public static void dispatchConfigurationChanged(Activity activity,
                                                    Configuration newConfig) {
        HostLifecycleDispatcher d = instance;
        if (d == null || activity == null) {
            return;
        }
        if (!d.isMain(activity)) {
            return;
        }
        d.delegate.onConfigurationChanged(activity, newConfig);
    }

    /**
     * The activity is marked main and the flag is set before the instance check. So a call made
     * before install still turns off the automatic onCreate forward later, though the delegate is
     * not called this time.
     */
    public static void dispatchMainActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity == null) {
            return;
        }
        markManualMain(activity);
        manualMainCreated = true;
        HostLifecycleDispatcher d = instance;
        if (d == null) {
            return;
        }
        d.delegate.onCreate(activity);
    }

    public static void dispatchMainActivityStarted(Activity activity) {
        if (activity == null) {
            return;
        }
        markManualMain(activity);
        manualMainStarted = true;
        HostLifecycleDispatcher d = instance;
        if (d == null) {
            return;
        }
        d.delegate.onStart(activity);
    }

    /**
     * manualMainResumed only suppresses the automatic resume of main-activity instances; other
     * activities are still forwarded automatically.
     */
    public static void dispatchMainActivityResumed(Activity activity) {
        if (activity == null) {
            return;
        }
        markManualMain(activity);
        manualMainResumed = true;
        HostLifecycleDispatcher d = instance;
        if (d == null) {
            return;
        }
        d.delegate.onResume(activity);
    }

    public static void dispatchMainActivityPaused(Activity activity) {
        if (activity == null) {
            return;
        }
        markManualMain(activity);
        manualMainPaused = true;
        HostLifecycleDispatcher d = instance;
        if (d == null) {
            return;
        }
        d.delegate.onPause(activity);
    }

    public static void dispatchMainActivityStopped(Activity activity) {
        if (activity == null) {
            return;
        }
        markManualMain(activity);
        manualMainStopped = true;
        HostLifecycleDispatcher d = instance;
        if (d == null) {
            return;
        }
        d.delegate.onStop(activity);
    }

    public static void dispatchMainActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == null) {
            return;
        }
        markManualMain(activity);
        manualMainSaveInstanceState = true;
        HostLifecycleDispatcher d = instance;
        if (d == null) {
            return;
        }
        d.delegate.onSaveInstanceState(activity, outState);
    }

    public static void dispatchMainActivityDestroyed(Activity activity) {
        if (activity == null) {
            return;
        }
        markManualMain(activity);
        manualMainDestroyed = true;
        HostLifecycleDispatcher d = instance;
        if (d == null) {
            return;
        }
        d.delegate.onDestroy(activity);
    }
}
