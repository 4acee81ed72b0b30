/*
 * Public entry point that ignores null arguments and forwards registration and posting to
 * InternalDispatcher. Registration is first offered to AutoLifecycleBinder; when it reports true,
 * the dispatcher is not called from here.
 */
package com.bravelin.core.event;

import com.bravelin.core.lifecycle.LifecycleCenter;

public final class SecureEventBus {
    private SecureEventBus() {}

    public static void installIndex(EventIndex index) {
        EventIndexLoader.install(index);
    }

    public static void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        if (AutoLifecycleBinder.bind(subscriber)) {
            return;
        }
        InternalDispatcher.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        AutoLifecycleBinder.unbind(subscriber);
        InternalDispatcher.unregister(subscriber);
    }

    public static void post(Object event) {
        if (event == null) {
            return;
        }
        // While LifecycleCenter reports background, posts are dropped, not queued.
        if (!LifecycleCenter.isForeground()) {
            return;
        }
        InternalDispatcher.dispatch(event);
    }

    public static void postSticky(Object event) {
        if (event == null) {
            return;
        }
        // In background even the sticky copy is not stored, so later subscribers never see this
        // event.
        if (!LifecycleCenter.isForeground()) {
            return;
        }
        InternalDispatcher.dispatchSticky(event);
    }
}
