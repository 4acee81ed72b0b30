/*
 * Holds one Handler on the main looper. post and postDelayed always queue, while runOnMain runs
 * the task inline when the caller is already on the main thread and queues it otherwise.
 */
package com.bravelin.core.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MainThread() {
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void post(Runnable r) {
        if (r == null) {
            return;
        }
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        if (r == null) {
            return;
        }
        MAIN.postDelayed(r, delayMs);
    }

    public static void runOnMain(Runnable r) {
        if (r == null) {
            return;
        }
        if (isMainThread()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
