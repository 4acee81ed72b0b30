/*
 * Tracks the activity most recently started or resumed and counts how many activities are
 * currently started, fed by lifecycle callbacks once install registers the single shared instance.
 * Started, stopped and destroyed events are passed on to registered listeners, while topActivity
 * and isForeground read the tracked state.
 */
package com.bravelin.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity 追踪中枢。注册到 Application.registerActivityLifecycleCallbacks，
 * 提供最近一次 start/resume 的 Activity 引用与前台状态。
 */
public final class LifecycleCenter implements Application.ActivityLifecycleCallbacks {

    private static final LifecycleCenter INSTANCE = new LifecycleCenter();

    /**
     * Weak so that a finished activity can be collected. It is not cleared on stop or destroy, so
     * topActivity may return a stopped activity or null.
     */
    private WeakReference<Activity> top = new WeakReference<>(null);
    /**
     * Goes up on start and down on stop, floored at zero. For example, A started, B started, then
     * A stopped leaves 1, which still counts as foreground.
     */
    private int startedCount = 0;

    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may add or remove listeners
     * during a callback. addIfAbsent keeps each listener only once.
     */
    private final CopyOnWriteArrayList<ActivityStateListener> listeners =
        new CopyOnWriteArrayList<>();

    public interface ActivityStateListener {
        void onActivityStarted(Activity act);
        void onActivityStopped(Activity act);
        void onActivityDestroyed(Activity act);
    }

    private LifecycleCenter() {}

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(INSTANCE);
    }

    public static Activity topActivity() { return INSTANCE.top.get(); }

    public static boolean isForeground() { return INSTANCE.startedCount > 0; }

    public static void addListener(ActivityStateListener listener) {
        if (listener == null) return;
        INSTANCE.listeners.addIfAbsent(listener);
    }

    public static void removeListener(ActivityStateListener listener) {
        if (listener == null) return;
        INSTANCE.listeners.remove(listener);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityStarted(Activity activity) {
        startedCount++;
        top = new WeakReference<>(activity);
        for (ActivityStateListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        top = new WeakReference<>(activity);
    }

    @Override public void onActivityPaused(Activity activity) {}

    @Override public void onActivityStopped(Activity activity) {
        startedCount = Math.max(0, startedCount - 1);
        for (ActivityStateListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {
        for (ActivityStateListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
