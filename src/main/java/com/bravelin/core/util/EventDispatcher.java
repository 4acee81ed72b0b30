/*
 * Runs tasks on one daemon worker thread with a bounded queue, and optionally drops a task when
 * the same key was accepted within a debounce window. The map-based overload turns the event name
 * and its parameters into a key of the form name|crc32hex, so equal parameter sets share one
 * debounce slot whatever the map's iteration order.
 */
package com.bravelin.core.util;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public final class EventDispatcher {
    private final ThreadPoolExecutor executor;
    /**
     * Last accepted elapsedRealtime per debounce key.
     */
    private final ConcurrentHashMap<String, Long> lastTimes = new ConcurrentHashMap<>();

    public EventDispatcher(String threadName, int queueSize) {
        // Queue capacity never drops below 8; a request of 0 or -5 becomes 8.
        int size = Math.max(8, queueSize);
        // One thread keeps tasks in submission order. When the queue is full, DiscardOldestPolicy
        // silently drops the oldest waiting task to admit the new one.
        this.executor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(size),
                (Runnable r) -> {
                    Thread t = new Thread(r, threadName == null ? "sfgame-event" : threadName);
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    /**
     * Debouncing applies only with a positive interval and a non-empty key; otherwise every
     * non-null task is enqueued.
     */
    public void post(String eventKey, long debounceIntervalMs, Runnable task) {
        if (task == null) {
            return;
        }
        if (debounceIntervalMs > 0 && eventKey != null && !eventKey.isEmpty()) {
            long now = SystemClock.elapsedRealtime();
            // A one-element array because the compute lambda can't assign a local variable.
            boolean[] accepted = new boolean[1];
            // compute is atomic per key, and a rejected post keeps the old timestamp, so the
            // window runs from the last accepted post. With 1000 ms, posts at 5000 and 6000 are
            // accepted and one at 5600 is dropped.
            lastTimes.compute(eventKey, (k, last) -> {
                if (last != null && now - last < debounceIntervalMs) {
                    return last;
                }
                accepted[0] = true;
                return now;
            });
            if (!accepted[0]) {
                return;
            }
        }
        executor.execute(task);
    }

    public void post(String eventName, Map<String, Object> params, long debounceIntervalMs, Runnable task) {
        String key = buildKey(eventName, params);
        post(key, debounceIntervalMs, task);
    }

    /**
     * Copies params into a TreeMap so entries hash in key order; a null parameter key makes the
     * TreeMap throw, and a null value is written as "".
     */
    private String buildKey(String eventName, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        sb.append(eventName == null ? "" : eventName).append('|');
        if (params != null && !params.isEmpty()) {
            TreeMap<String, Object> sorted = new TreeMap<>(params);
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                sb.append(e.getKey()).append('=');
                sb.append(e.getValue() == null ? "" : String.valueOf(e.getValue()));
                sb.append('&');
            }
        }
        String digest = crc32Hex(sb.toString());
        return (eventName != null ? eventName : "") + "|" + digest;
    }

    private String crc32Hex(String input) {
        CRC32 crc = new CRC32();
        crc.update(input.getBytes(StandardCharsets.UTF_8));
        // Lowercase hex without leading zeros, so a CRC of 0x00ab12cd becomes "ab12cd".
        return Long.toHexString(crc.getValue());
    }
}
