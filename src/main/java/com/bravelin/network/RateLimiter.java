/*
 * Counts calls per key in fixed time windows and refuses calls beyond a maximum within the current
 * window.
 */
package com.bravelin.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RateLimiter {
    private final Map<String, Window> windows = new ConcurrentHashMap<>();

    /**
     * A non-positive max or window turns limiting off. Example: with max 10 and a 1000 ms window,
     * ten calls at t=0 pass, an eleventh at t=500 is refused and not counted, and a call at t=1000
     * starts a new window.
     */
    boolean tryAcquire(String key, int max, long windowMs) {
        if (max <= 0 || windowMs <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        Window window = windows.computeIfAbsent(key, k -> new Window(now, 0));
        // The lock makes the reset, the check and the increment one step per key.
        synchronized (window) {
            if (now - window.windowStartMs >= windowMs) {
                window.windowStartMs = now;
                window.count = 0;
            }
            if (window.count >= max) {
                return false;
            }
            window.count++;
            return true;
        }
    }

    static final class Window {
        long windowStartMs;
        int count;

        Window(long windowStartMs, int count) {
            this.windowStartMs = windowStartMs;
            this.count = count;
        }
    }
}
