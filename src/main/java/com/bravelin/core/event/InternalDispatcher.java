/*
 * Keeps a process-wide registry mapping each registered host object to its subscriber invokers and
 * delivers events to them by type. Invokers come from a lazily loaded index keyed by host class,
 * or else from reflection over @Subscribe methods. Dispatch walks every host and calls each
 * invoker whose parameter type accepts the event, moving to the main looper when the invoker asks
 * for it. Sticky events are kept per exact class, so a later register call replays the matching
 * one to sticky invokers right away.
 */
package com.bravelin.core.event;

import android.os.Handler;
import android.os.Looper;

import com.bravelin.core.api.Subscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class InternalDispatcher {
    /**
     * Shared main-looper handler; calls for mainThread invokers made from other threads are queued
     * here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the host object itself. ConcurrentHashMap lets dispatch iterate while other threads
     * register or unregister, and it rejects null keys, which the null checks guard against.
     */
    private static final Map<Object, List<SubscriberInvoker>> SUBSCRIBERS = new ConcurrentHashMap<>();
    /**
     * Holds the last sticky event per exact runtime class; a newer event of the same class
     * replaces the older one.
     */
    private static final Map<Class<?>, Object> STICKY_EVENTS = new ConcurrentHashMap<>();
    /**
     * Stays null until a loader returns an index; volatile so the double-checked read in
     * ensureIndexLoaded sees a fully published map.
     */
    private static volatile Map<Class<?>, List<SubscriberInvoker>> INDEX = null;

    private InternalDispatcher() {}

    static void register(Object host) {
        if (host == null) {
            return;
        }
        // A second register of the same host is ignored, so methods are not rescanned and sticky
        // events are not replayed twice.
        if (SUBSCRIBERS.containsKey(host)) {
            return;
        }
        List<SubscriberInvoker> list = findSubscriberMethods(host);
        // Hosts without any subscriber methods are not stored, so dispatch never visits them.
        if (list.isEmpty()) {
            return;
        }
        SUBSCRIBERS.put(host, list);
        // Sticky replay runs after the put, so a mainThread invoker posted to the looper still
        // finds the host registered when it runs.
        dispatchStickyIfNeeded(host, list);
    }

    static void unregister(Object host) {
        if (host == null) {
            return;
        }
        SUBSCRIBERS.remove(host);
    }

    static void dispatch(Object eventObj) {
        dispatchInternal(eventObj);
    }

    static void dispatchSticky(Object eventObj) {
        if (eventObj == null) {
            return;
        }
        // Stored before delivery so that hosts registering later, even during this delivery, can
        // still receive it.
        STICKY_EVENTS.put(eventObj.getClass(), eventObj);
        dispatchInternal(eventObj);
    }

    private static void dispatchInternal(Object eventObj) {
        if (eventObj == null) {
            return;
        }
        Class<?> eventType = eventObj.getClass();
        for (Map.Entry<Object, List<SubscriberInvoker>> entry : SUBSCRIBERS.entrySet()) {
            Object host = entry.getKey();
            List<SubscriberInvoker> list = entry.getValue();
            for (SubscriberInvoker item : list) {
                // Matching is by assignability: an invoker declared for Object receives every
                // event, and one for a superclass receives its subclasses.
                if (!item.eventType().isAssignableFrom(eventType)) {
                    continue;
                }
                // Each matching invoker on each host is called; with no match the event is simply
                // dropped.
                invoke(host, item, eventObj);
            }
        }
    }

    private static void dispatchStickyIfNeeded(Object host, List<SubscriberInvoker> methods) {
        // Skips the scan when nothing sticky has been posted yet.
        if (methods.isEmpty() || STICKY_EVENTS.isEmpty()) {
            return;
        }
        for (SubscriberInvoker invoker : methods) {
            if (!invoker.sticky()) {
                continue;
            }
            Object eventObj = findStickyFor(invoker.eventType());
            if (eventObj != null) {
                invoke(host, invoker, eventObj);
            }
        }
    }

    private static Object findStickyFor(Class<?> eventType) {
        // An exact class match wins. Otherwise the first stored subtype found is returned, and
        // with several subtypes the ConcurrentHashMap iteration order decides which one. Only one
        // event is replayed per invoker.
        Object exact = STICKY_EVENTS.get(eventType);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<Class<?>, Object> entry : STICKY_EVENTS.entrySet()) {
            if (eventType.isAssignableFrom(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static void invoke(Object host, SubscriberInvoker invoker, Object eventObj) {
        // Off-main calls for mainThread invokers are deferred; everything else runs synchronously
        // on the caller's thread.
        if (invoker.mainThread() && !isMainThread()) {
            MAIN.post(() -> {
                // Rechecked at run time so a host unregistered between posting and execution
                // receives nothing.
                if (SUBSCRIBERS.containsKey(host)) {
                    safeInvoke(host, invoker, eventObj);
                }
            });
            return;
        }
        safeInvoke(host, invoker, eventObj);
    }

    private static void safeInvoke(Object host, SubscriberInvoker invoker, Object eventObj) {
        // Throwables are swallowed so one failing subscriber does not stop delivery to the rest of
        // the loop.
        try {
            invoker.invoke(host, eventObj);
        } catch (Throwable ignored) {
            // keep dispatcher stable
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static List<SubscriberInvoker> findSubscriberMethods(Object host) {
        // A non-empty index entry for the host's exact class takes priority and skips reflection
        // entirely.
        List<SubscriberInvoker> indexed = findIndexedSubscriberMethods(host);
        if (!indexed.isEmpty()) {
            return indexed;
        }
        List<SubscriberInvoker> out = new ArrayList<>();
        // getDeclaredMethods covers methods declared on the host's own class, private ones
        // included, but not inherited ones.
        Method[] methods = host.getClass().getDeclaredMethods();
        for (Method method : methods) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            // Only annotated methods with exactly one parameter qualify; that parameter type
            // becomes the event type.
            if (params.length != 1) {
                continue;
            }
            // Needed so private or package-private subscriber methods can be invoked reflectively.
            method.setAccessible(true);
            out.add(new ReflectiveInvoker(method, params[0], subscribe.mainThread(), subscribe.sticky()));
        }
        return out;
    }

    private static List<SubscriberInvoker> findIndexedSubscriberMethods(Object host) {
        Map<Class<?>, List<SubscriberInvoker>> index = ensureIndexLoaded();
        if (index == null) {
            return new ArrayList<>();
        }
        // Lookup uses the exact runtime class, so a subclass without its own index entry falls
        // back to reflection.
        List<SubscriberInvoker> list = index.get(host.getClass());
        return list == null ? new ArrayList<>() : list;
    }

    private static Map<Class<?>, List<SubscriberInvoker>> ensureIndexLoaded() {
        if (INDEX != null) {
            return INDEX;
        }
        // Double-checked locking: only one thread runs the loader at a time. A null result leaves
        // INDEX null, so later calls try loading again.
        synchronized (InternalDispatcher.class) {
            if (INDEX != null) {
                return INDEX;
            }
            EventIndex loaded = EventIndexLoader.load();
            INDEX = loaded == null ? null : loaded.index();
            return INDEX;
        }
    }

    private static final class ReflectiveInvoker implements SubscriberInvoker {
        private final Method method;
        private final Class<?> eventType;
        private final boolean mainThread;
        private final boolean sticky;

        ReflectiveInvoker(Method method, Class<?> eventType, boolean mainThread, boolean sticky) {
            this.method = method;
            this.eventType = eventType;
            this.mainThread = mainThread;
            this.sticky = sticky;
        }

        @Override
        public Class<?> eventType() {
            return eventType;
        }

        @Override
        public boolean mainThread() {
            return mainThread;
        }

        @Override
        public boolean sticky() {
            return sticky;
        }

        @Override
        public void invoke(Object subscriber, Object event) {
            // Exceptions thrown by reflection or by the subscriber method itself are swallowed
            // here.
            try {
                method.invoke(subscriber, event);
            } catch (Throwable ignored) {
                // keep dispatcher stable
            }
        }
    }
}
