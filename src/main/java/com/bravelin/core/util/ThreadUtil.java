/*
 * Owns four process-wide executors: one for CPU work, one for I/O work, one for strictly serial
 * work and one for delayed tasks. They are created once when the class loads and are never shut
 * down here. The execute methods and schedule return the Future, or null for a null task, and
 * cancel accepts that null. Threads are non-daemon, so live pool threads keep the JVM from
 * exiting.
 */
package com.bravelin.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具（封装常用线程池与调度）。
 * - 不在主线程做阻塞调用（调用方自行通过 cpuPool/ioPool 执行）
 * - sleep 做最小实现，异常时恢复中断标记
 * - execute/schedule 在 task 为 null 时忽略，不抛异常
 */
public final class ThreadUtil {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * At least two threads: one core gives 2, eight cores give 8.
     */
    private static final ExecutorService CPU_POOL = Executors.newFixedThreadPool(
            Math.max(2, CPU_COUNT),
            new NamedThreadFactory("sfgame-cpu-")
    );

    /**
     * Unbounded: a task that finds no idle thread starts a new one, and idle threads end after the
     * default 60-second keep-alive.
     */
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(
            new NamedThreadFactory("sfgame-io-")
    );

    private static final ExecutorService SINGLE_POOL = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("sfgame-serial-")
    );

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("sfgame-schedule-")
    );

    private ThreadUtil() {
    }

    public static void sleep(long ms) {
        if (ms <= 0) return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // 恢复中断标记，避免吞掉中断导致上层无法感知
            Thread.currentThread().interrupt();
        }
    }

    public static ExecutorService cpuPool() {
        return CPU_POOL;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static ExecutorService singlePool() {
        return SINGLE_POOL;
    }

    public static Future<?> executeCpu(Runnable task) {
        if (task == null) return null;
        return CPU_POOL.submit(task);
    }

    public static Future<?> executeIo(Runnable task) {
        if (task == null) return null;
        return IO_POOL.submit(task);
    }

    public static Future<?> executeSerial(Runnable task) {
        if (task == null) return null;
        return SINGLE_POOL.submit(task);
    }

    public static Future<?> schedule(Runnable task, long delayMs) {
        if (task == null) return null;
        // A negative delay is clamped to 0, so the task runs as soon as the single scheduler
        // thread is free.
        long d = Math.max(0, delayMs);
        return SCHEDULER.schedule(task, d, TimeUnit.MILLISECONDS);
    }

    public static void cancel(Future<?> f) {
        if (f == null) return;
        // Passing true interrupts the task if it is already running.
        f.cancel(true);
    }

    public static Future<?> runAsync(Runnable task) {
        return executeIo(task);
    }

    private static final class NamedThreadFactory implements ThreadFactory {

        private final String prefix;
        private final AtomicInteger idx = new AtomicInteger(1);

        NamedThreadFactory(String prefix) {
            this.prefix = prefix == null ? "sfgame-" : prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // The counter starts at 1 per factory, so threads are named prefix1, prefix2 and so
            // on.
            t.setName(prefix + idx.getAndIncrement());
            t.setDaemon(false);
            return t;
        }
    }
}
