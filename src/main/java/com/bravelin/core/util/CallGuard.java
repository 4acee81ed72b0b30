/*
 * Limits calls per string key: allow passes at most once per interval for each key and keeps the
 * last pass time, from the monotonic elapsed clock, in one shared concurrent map. reset removes a
 * key so its next call passes.
 */
package com.bravelin.core.util;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interval based call guard keyed by string.
 */
public final class CallGuard {

    private static final ConcurrentHashMap<String, Long> LAST_CALL = new ConcurrentHashMap<>();

    private CallGuard() {
    }

    public static boolean allow(String key, long intervalMs) {
        if (key == null || key.isEmpty() || intervalMs <= 0) {
            return true;
        }

        final long now = SystemClock.elapsedRealtime();
        while (true) {
            Long last = LAST_CALL.get(key);
            if (last != null && (now - last) < intervalMs) {
                return false;
            }

            // Compare-and-set retry: if another thread updated the key after get, the update fails
            // and the loop re-reads. With a 1000 ms interval, calls at 0, 500 and 1200 return
            // true, false, true.
            if (last == null ? LAST_CALL.putIfAbsent(key, now) == null
                    : LAST_CALL.replace(key, last, now)) {
                return true;
            }
        }
    }

    public static void reset(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        LAST_CALL.remove(key);
    }
}
