/*
 * Calls SFGameRequest.setDisableCache through reflection, so a no-cache hint is passed only when
 * the loaded request class has that method. The Method is looked up once when the class loads. If
 * the lookup failed or an invoke throws, the hint is skipped and one warning is logged for the
 * life of the process, while each failed invoke also logs its own error.
 */
package com.bravelin.channel.official.core;

import com.bravelin.core.log.LogUtils;
import com.bravelin.network.SFGameRequest;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OfficialNetworkCompat {
    /**
     * Null when the lookup fails, which turns every later call into a no-op.
     */
    private static final Method SET_DISABLE_CACHE_METHOD = resolveSetDisableCacheMethod();
    /**
     * Flipped once by compareAndSet, so the unavailable warning is logged at most once even across
     * threads.
     */
    private static final AtomicBoolean MISSING_LOGGED = new AtomicBoolean(false);

    private OfficialNetworkCompat() {
    }

    public static void setDisableCacheIfSupported(SFGameRequest request, boolean disableCache) {
        if (request == null) {
            return;
        }
        if (SET_DISABLE_CACHE_METHOD == null) {
            logMissingOnce();
            return;
        }
        try {
            SET_DISABLE_CACHE_METHOD.invoke(request, disableCache);
        } catch (Throwable tr) {
            logMissingOnce();
            LogUtils.w("OfficialNetworkCompat setDisableCache invoke failed: " + tr);
        }
    }

    private static Method resolveSetDisableCacheMethod() {
        try {
            // getMethod finds only public methods, including inherited ones, so a non-public
            // setDisableCache resolves to null.
            return SFGameRequest.class.getMethod("setDisableCache", boolean.class);
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static void logMissingOnce() {
        if (!MISSING_LOGGED.compareAndSet(false, true)) {
            return;
        }
        LogUtils.w("OfficialNetworkCompat setDisableCache unavailable, skip no-cache hint");
    }
}
