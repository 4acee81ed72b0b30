package com.bravelin.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CircuitBreaker {
    private final Map<String, State> states = new ConcurrentHashMap<>();

    /**
     * Per-key breaker. After failureThreshold failures in a row the key opens and refuses calls
     * for openMs. Calls then pass again; one more failure before a success reopens it at once, and
     * a success closes it. A threshold or open time at or below zero disables the breaker.
     */
    boolean allowRequest(String key, int failureThreshold, long openMs) {
        if (failureThreshold <= 0 || openMs <= 0) {
            return true;
        }
        State state = states.get(key);
        if (state == null) {
            return true;
        }
        synchronized (state) {
            return System.currentTimeMillis() >= state.openUntilMs;
        }
    }

    void recordFailure(String key, int failureThreshold, long openMs) {
        if (failureThreshold <= 0 || openMs <= 0) {
            return;
        }
        State state = states.computeIfAbsent(key, k -> new State());
        synchronized (state) {
            state.failures++;
            if (state.failures >= failureThreshold) {
                state.openUntilMs = System.currentTimeMillis() + openMs;
            }
        }
    }

    void recordSuccess(String key) {
        states.remove(key);
    }

    static final class State {
        int failures;
        long openUntilMs;
    }
}
