/*
 * Keeps an event subscriber registered with InternalDispatcher only while the object it is bound
 * to is visible. That means a View while attached to a window, an androidx LifecycleOwner between
 * ON_START and ON_STOP, a Dialog while its decor view is attached or between show and dismiss, and
 * an Activity between the start and stop that LifecycleCenter reports. bind picks the first
 * matching kind, creates a Handle that listens for those transitions, registers at once if the
 * object is already visible, and stores the Handle in a weak map keyed by the subscriber. unbind
 * removes that Handle and detaches its listeners.
 */
package com.bravelin.core.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.bravelin.core.lifecycle.LifecycleCenter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class AutoLifecycleBinder {

    /**
     * One Handle per subscriber. Weak keys let an entry drop once the subscriber is otherwise
     * unreachable, and every handle holds the subscriber through a WeakReference. Keys are
     * compared with the subscriber's own equals and hashCode.
     */
    private static final Map<Object, Handle> HANDLES = Collections.synchronizedMap(new WeakHashMap<>());

    private AutoLifecycleBinder() {}

    /**
     * Returns true when the subscriber was already bound or a handle was created, and false for
     * null or for an object of none of the four kinds. The order matters: an object that is both
     * an Activity and a LifecycleOwner binds through its Lifecycle, never through ActivityHandle.
     */
    static boolean bind(Object subscriber) {
        if (subscriber == null) {
            return false;
        }
        // A repeat call returns early, so binding twice does not add a second set of listeners.
        if (HANDLES.containsKey(subscriber)) {
            return true;
        }
        Handle handle = tryBindView(subscriber);
        if (handle == null) {
            handle = tryBindLifecycleOwner(subscriber);
        }
        if (handle == null) {
            handle = tryBindDialog(subscriber);
        }
        if (handle == null) {
            handle = tryBindActivity(subscriber);
        }
        if (handle != null) {
            HANDLES.put(subscriber, handle);
            return true;
        }
        return false;
    }

    static void unbind(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        Handle handle = HANDLES.remove(subscriber);
        if (handle != null) {
            handle.dispose();
        }
    }

    private static Handle tryBindView(Object subscriber) {
        if (!(subscriber instanceof View)) {
            return null;
        }
        View view = (View) subscriber;
        ViewAttachHandle handle = new ViewAttachHandle(view, subscriber);
        handle.attach();
        return handle;
    }

    private static Handle tryBindActivity(Object subscriber) {
        if (!(subscriber instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) subscriber;
        ActivityHandle handle = new ActivityHandle(activity, subscriber);
        LifecycleCenter.addListener(handle);
        // ActivityHandle reacts only to start and stop events that arrive after it is added, so an
        // activity already at LifecycleCenter's top registers here at once.
        if (activity == LifecycleCenter.topActivity()) {
            InternalDispatcher.register(subscriber);
        }
        return handle;
    }

    private static Handle tryBindDialog(Object subscriber) {
        if (!(subscriber instanceof Dialog)) {
            return null;
        }
        Dialog dialog = (Dialog) subscriber;
        DialogHandle handle = new DialogHandle(dialog, subscriber);
        handle.attach();
        return handle;
    }

    // 通过反射绑定 androidx LifecycleOwner，避免对 androidx 的编译期依赖
    private static Handle tryBindLifecycleOwner(Object subscriber) {
        // Any failure, including androidx classes being absent, returns null so that bind goes on
        // to the Dialog and Activity checks.
        try {
            Class<?> ownerClz = Class.forName("androidx.lifecycle.LifecycleOwner");
            if (!ownerClz.isInstance(subscriber)) {
                return null;
            }
            Method getLifecycle = ownerClz.getMethod("getLifecycle");
            Object lifecycle = getLifecycle.invoke(subscriber);
            if (lifecycle == null) {
                return null;
            }
            Class<?> observerClz = Class.forName("androidx.lifecycle.LifecycleEventObserver");
            LifecycleObserverHandler handler = new LifecycleObserverHandler(subscriber, lifecycle);
            // The proxy implements LifecycleEventObserver, so its onStateChanged calls reach
            // LifecycleObserverHandler.invoke.
            Object observer = Proxy.newProxyInstance(
                    observerClz.getClassLoader(),
                    new Class[]{observerClz},
                    handler);
            // The proxy is stored before addObserver so that dispose can later remove exactly this
            // observer.
            handler.setObserverProxy(observer);
            Method addObserver = lifecycle.getClass().getMethod("addObserver", Class.forName("androidx.lifecycle.LifecycleObserver"));
            addObserver.invoke(lifecycle, observer);
            handler.tryRegisterIfActive();
            return handler;
        } catch (Throwable e) {
            return null;
        }
    }

    private interface Handle {
        void dispose();
    }

    /**
     * Registers the target when the view is attached to a window and unregisters it on detach.
     * DialogHandle also uses it, with the decor view as the view and the dialog as the target.
     */
    private static final class ViewAttachHandle implements Handle, View.OnAttachStateChangeListener {
        private final WeakReference<View> ref;
        private final WeakReference<Object> target;

        ViewAttachHandle(View view, Object target) {
            this.ref = new WeakReference<>(view);
            this.target = new WeakReference<>(target);
        }

        void attach() {
            View view = ref.get();
            if (view == null) {
                return;
            }
            view.addOnAttachStateChangeListener(this);
            // The listener hears only later attach events, so a view that is already attached
            // registers here.
            if (view.isAttachedToWindow()) {
                Object t = target.get();
                if (t != null) {
                    InternalDispatcher.register(t);
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            Object t = target.get();
            if (t != null) {
                InternalDispatcher.register(t);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            Object t = target.get();
            if (t != null) {
                InternalDispatcher.unregister(t);
            }
        }

        /**
         * Does nothing if the view has already been collected.
         */
        @Override
        public void dispose() {
            View view = ref.get();
            if (view != null) {
                view.removeOnAttachStateChangeListener(this);
            }
        }
    }

    /**
     * Each callback acts only when the reported activity is this handle's own, compared by
     * identity, and only while both weak references are still set.
     */
    private static final class ActivityHandle implements Handle, LifecycleCenter.ActivityStateListener {
        private final WeakReference<Activity> ref;
        private final WeakReference<Object> target;

        ActivityHandle(Activity activity, Object target) {
            this.ref = new WeakReference<>(activity);
            this.target = new WeakReference<>(target);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Activity self = ref.get();
            Object t = target.get();
            if (self == null || t == null) {
                return;
            }
            if (self == activity) {
                InternalDispatcher.register(t);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Activity self = ref.get();
            Object t = target.get();
            if (self == null || t == null) {
                return;
            }
            if (self == activity) {
                InternalDispatcher.unregister(t);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Activity self = ref.get();
            Object t = target.get();
            if (self == null || t == null) {
                return;
            }
            // On destroy the handle unregisters the target and removes itself from
            // LifecycleCenter, so a destroyed activity leaves no listener behind; the HANDLES
            // entry stays until unbind or collection.
            if (self == activity) {
                InternalDispatcher.unregister(t);
                LifecycleCenter.removeListener(this);
            }
        }

        @Override
        public void dispose() {
            LifecycleCenter.removeListener(this);
        }
    }

    /**
     * Prefers tracking the dialog's decor view through a ViewAttachHandle. Only when there is no
     * window or decor view does it take over the show and dismiss listeners and chain to the ones
     * already set.
     */
    private static final class DialogHandle implements Handle, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
        private final WeakReference<Dialog> ref;
        private final WeakReference<Object> target;
        private ViewAttachHandle viewAttachHandle;
        private DialogInterface.OnShowListener priorShow;
        private DialogInterface.OnDismissListener priorDismiss;

        DialogHandle(Dialog dialog, Object target) {
            this.ref = new WeakReference<>(dialog);
            this.target = new WeakReference<>(target);
        }

        void attach() {
            Dialog dialog = ref.get();
            if (dialog == null) {
                return;
            }
            View decor = safeDecorView(dialog);
            if (decor != null) {
                this.viewAttachHandle = new ViewAttachHandle(decor, target.get());
                this.viewAttachHandle.attach();
                return;
            }
            // 无 DecorView 时退回到 show/dismiss 监听，并保留原有监听器
            priorShow = reflectShowListener(dialog, "mOnShowListener");
            priorDismiss = reflectDismissListener(dialog, "mOnDismissListener");
            // The prior listeners read above run after this handle's own work in onShow and
            // onDismiss; when a field read gave null, nothing is chained.
            dialog.setOnShowListener(this);
            dialog.setOnDismissListener(this);
        }

        @Override
        public void onShow(DialogInterface dialog) {
            Object t = target.get();
            if (t != null) {
                InternalDispatcher.register(t);
            }
            if (priorShow != null) {
                priorShow.onShow(dialog);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Object t = target.get();
            if (t != null) {
                InternalDispatcher.unregister(t);
            }
            if (priorDismiss != null) {
                priorDismiss.onDismiss(dialog);
            }
        }

        /**
         * Restores the original listeners only in listener mode; in decor mode it just removes the
         * attach listener.
         */
        @Override
        public void dispose() {
            Dialog dialog = ref.get();
            if (dialog != null && viewAttachHandle == null) {
                dialog.setOnShowListener(priorShow);
                dialog.setOnDismissListener(priorDismiss);
            }
            if (viewAttachHandle != null) {
                viewAttachHandle.dispose();
            }
        }

        /**
         * Any exception from the window counts as no decor view, which selects the listener mode.
         */
        private static View safeDecorView(Dialog dialog) {
            try {
                if (dialog.getWindow() == null) {
                    return null;
                }
                return dialog.getWindow().getDecorView();
            } catch (Throwable ignore) {
                return null;
            }
        }

        /**
         * Reads the named Dialog field by reflection; a missing field, a failed access or a value
         * of another type all return null.
         */
        private static DialogInterface.OnShowListener reflectShowListener(Dialog dialog, String field) {
            try {
                Field f = Dialog.class.getDeclaredField(field);
                f.setAccessible(true);
                Object val = f.get(dialog);
                if (val instanceof DialogInterface.OnShowListener) {
                    return (DialogInterface.OnShowListener) val;
                }
            } catch (Throwable ignore) {
            }
            return null;
        }

        private static DialogInterface.OnDismissListener reflectDismissListener(Dialog dialog, String field) {
            try {
                Field f = Dialog.class.getDeclaredField(field);
                f.setAccessible(true);
                Object val = f.get(dialog);
                if (val instanceof DialogInterface.OnDismissListener) {
                    return (DialogInterface.OnDismissListener) val;
                }
            } catch (Throwable ignore) {
            }
            return null;
        }
    }

    /**
     * Serves both as the proxy's InvocationHandler and as the Handle, holding the lifecycle
     * strongly and the subscriber weakly.
     */
    private static final class LifecycleObserverHandler implements Handle, InvocationHandler {
        private final WeakReference<Object> target;
        private final Object lifecycle;
        private Object observerProxy;

        LifecycleObserverHandler(Object target, Object lifecycle) {
            this.target = new WeakReference<>(target);
            this.lifecycle = lifecycle;
        }

        void setObserverProxy(Object observerProxy) {
            this.observerProxy = observerProxy;
        }

        /**
         * Compares the state by its name rather than the androidx type, so no compile-time
         * androidx reference is needed. STARTED and RESUMED count as visible, while INITIALIZED,
         * CREATED and DESTROYED do not. Reflection failures are ignored, leaving the subscriber
         * unregistered until the next ON_START.
         */
        void tryRegisterIfActive() {
            try {
                Method getCurrentState = lifecycle.getClass().getMethod("getCurrentState");
                Object state = getCurrentState.invoke(lifecycle);
                if (state != null) {
                    String name = state.toString();
                    if ("STARTED".equals(name) || "RESUMED".equals(name)) {
                        Object t = target.get();
                        if (t != null) {
                            InternalDispatcher.register(t);
                        }
                    }
                }
            } catch (Throwable ignore) {
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods that reach the proxy are answered by identity, so collections holding
            // the proxy can hash and compare it; any other Object method, such as toString, gets a
            // readable label.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return args != null && args.length > 0 && proxy == args[0];
                    default:
                        return "LifecycleObserverProxy@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            // args[1] is the lifecycle event. ON_START registers, ON_STOP unregisters, ON_DESTROY
            // unregisters and removes the observer, and other events such as ON_RESUME are
            // ignored. The method returns null because onStateChanged returns void.
            if ("onStateChanged".equals(method.getName()) && args != null && args.length >= 2) {
                Object event = args[1];
                if (event != null) {
                    String name = event.toString();
                    Object t = target.get();
                    if ("ON_START".equals(name)) {
                        if (t != null) {
                            InternalDispatcher.register(t);
                        }
                    } else if ("ON_STOP".equals(name)) {
                        if (t != null) {
                            InternalDispatcher.unregister(t);
                        }
                    } else if ("ON_DESTROY".equals(name)) {
                        if (t != null) {
                            InternalDispatcher.unregister(t);
                        }
                        dispose();
                    }
                }
            }
            return null;
        }

        /**
         * Does nothing before setObserverProxy has run; otherwise it removes the proxy by
         * reflection and ignores any failure.
         */
        @Override
        public void dispose() {
            try {
                if (observerProxy == null) {
                    return;
                }
                Method removeObserver = lifecycle.getClass().getMethod("removeObserver", Class.forName("androidx.lifecycle.LifecycleObserver"));
                removeObserver.invoke(lifecycle, observerProxy);
            } catch (Throwable ignore) {
            }
        }
    }
}
