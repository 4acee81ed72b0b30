/*
 * Holds one fixed thread pool, created lazily on the first get() with double-checked locking. It
 * is sized from NetworkConfig at creation and never below 1.
 */
package com.bravelin.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NetworkExecutor {

    private static volatile ExecutorService executor;

    private NetworkExecutor() {
    }

    static ExecutorService get() {
        if (executor != null) {
            return executor;
        }
        synchronized (NetworkExecutor.class) {
            if (executor == null) {
                executor = Executors.newFixedThreadPool(Math.max(1, NetworkConfig.getThreadPoolSize()));
            }
        }
        return executor;
    }
}
