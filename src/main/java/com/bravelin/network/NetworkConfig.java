/*
 * Holds process-wide networking settings in static volatile fields that other network classes read
 * through getters, plus pluggable hooks for common parameters, response parsing and request
 * signing. install(Context) runs once per process under a class lock. It picks a disk cache
 * directory unless one was already set, then reads a JSON asset to register named domains with
 * DomainManager and choose the default domain. resetForTest returns every field to its initial
 * value and clears NetworkCache and DomainManager state.
 */
package com.bravelin.network;

import android.content.Context;

import com.bravelin.core.log.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class NetworkConfig {

    /**
     * Supplies a shared parameter map. A null return becomes an empty map in getCommonParams and
     * is skipped by a chained provider.
     */
    public interface CommonParamsProvider {
        Map<String, Object> getCommonParams();
    }

    public interface JsonParser {
        <T> com.bravelin.network.SFGameResponse<T> parse(String raw, Class<T> clazz);
    }

    /**
     * When set, SignatureInterceptor uses this instead of its built-in HMAC. It receives the
     * params, which already hold the timestamp, and the current secret, and returns the sign
     * value.
     */
    public interface Signer {
        String sign(Map<String, Object> params, String signSecret);
    }

    /**
     * Asset read by loadDefaultDomains. If it is missing or unreadable, the failure is logged and
     * loading falls through to FALLBACK_DOMAIN.
     */
    private static final String DEFAULT_ASSET = "bravelin_network.json";
    /**
     * Used only when loading reaches its end without choosing a domain, because reading or parsing
     * threw or every entry was empty. A file with no "domains" object returns before this is used.
     */
    private static final String FALLBACK_DOMAIN = "https://example.com";

    /**
     * Every field is volatile, so a value set on one thread is seen by request threads without
     * locking. Each starts at the value that resetForTest restores.
     */
    private static volatile String signSecret = "";
    private static volatile CommonParamsProvider commonParamsProvider;
    private static volatile JsonParser jsonParser;
    private static volatile Signer signer;
    /**
     * NetworkExecutor reads this once, when it first builds its pool, and clamps it to at least 1.
     * Later changes do not resize that pool.
     */
    private static volatile int threadPoolSize = 3;

    private static volatile int retryCount = 2;
    private static volatile long retryBackoffMs = 200L;

    private static volatile boolean cacheEnabled = true;
    private static volatile long cacheTtlMs = 60000L;
    private static volatile boolean cacheFallbackOnError = true;

    private static volatile boolean diskCacheEnabled = true;
    private static volatile long diskCacheMaxBytes = 2 * 1024 * 1024L;
    /**
     * Stays null until the caller sets it or install fills in a "bravelin_network" folder inside
     * the app cache directory.
     */
    private static volatile File diskCacheDir;

    private static volatile boolean rateLimitEnabled = true;
    private static volatile int rateLimitMax = 10;
    private static volatile long rateLimitWindowMs = 1000L;

    private static volatile boolean circuitBreakerEnabled = true;
    private static volatile int circuitBreakerFailureThreshold = 3;
    private static volatile long circuitBreakerOpenMs = 30000L;

    private static volatile CallbackThread callbackThread = CallbackThread.BACKGROUND;
    private static volatile NetworkEventListener eventListener;

    /**
     * Set only at the end of install, so later install calls return at once. resetForTest clears
     * it.
     */
    private static volatile boolean installed;

    private NetworkConfig() {
    }

    public static void setSignSecret(String secret) {
        // Null is stored as an empty string, so getSignSecret never returns null.
        signSecret = secret == null ? "" : secret;
    }

    public static String getSignSecret() {
        return signSecret;
    }

    public static void setCommonParamsProvider(CommonParamsProvider provider) {
        commonParamsProvider = provider;
    }

    /**
     * Reads the volatile into a local once, so a concurrent setter cannot swap providers between
     * the null check and the call. Both the no-provider case and the null-map case return an
     * immutable empty map, so callers must copy it before adding entries.
     */
    public static Map<String, Object> getCommonParams() {
        CommonParamsProvider provider = commonParamsProvider;
        if (provider == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> params = provider.getCommonParams();
        return params == null ? Collections.<String, Object>emptyMap() : params;
    }

    public static void addCommonParamsProvider(CommonParamsProvider provider) {
        if (provider == null) {
            return;
        }
        // The current provider is captured now, so a provider added later wraps this composite in
        // turn. A null argument leaves everything unchanged.
        final CommonParamsProvider existing = commonParamsProvider;
        if (existing == null) {
            commonParamsProvider = provider;
            return;
        }
        // Chain both providers; values from the newly added one win on key clashes.
        commonParamsProvider = () -> {
            // A fresh map is built on every call. Example: existing gives {a=1, b=2} and the new
            // one gives {b=3}, so the result is {a=1, b=3}.
            Map<String, Object> out = new HashMap<>();
            Map<String, Object> first = existing.getCommonParams();
            if (first != null) {
                out.putAll(first);
            }
            Map<String, Object> second = provider.getCommonParams();
            if (second != null) {
                out.putAll(second);
            }
            return out;
        };
    }

    public static void setJsonParser(JsonParser parser) {
        jsonParser = parser;
    }

    public static JsonParser getJsonParser() {
        return jsonParser;
    }

    public static void setSigner(Signer s) {
        signer = s;
    }

    public static Signer getSigner() {
        return signer;
    }

    public static void setThreadPoolSize(int size) {
        threadPoolSize = size;
    }

    public static int getThreadPoolSize() {
        return threadPoolSize;
    }

    public static void setRetryCount(int count) {
        retryCount = count;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static void setRetryBackoffMs(long backoffMs) {
        retryBackoffMs = backoffMs;
    }

    public static long getRetryBackoffMs() {
        return retryBackoffMs;
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static void setCacheTtlMs(long ttlMs) {
        cacheTtlMs = ttlMs;
    }

    public static long getCacheTtlMs() {
        return cacheTtlMs;
    }

    public static void setCacheFallbackOnError(boolean enabled) {
        cacheFallbackOnError = enabled;
    }

    public static boolean isCacheFallbackOnError() {
        return cacheFallbackOnError;
    }

    public static void setDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    public static boolean isDiskCacheEnabled() {
        return diskCacheEnabled;
    }

    public static void setDiskCacheMaxBytes(long maxBytes) {
        diskCacheMaxBytes = maxBytes;
    }

    public static long getDiskCacheMaxBytes() {
        return diskCacheMaxBytes;
    }

    public static void setDiskCacheDir(File dir) {
        diskCacheDir = dir;
    }

    public static File getDiskCacheDir() {
        return diskCacheDir;
    }

    public static void setRateLimitEnabled(boolean enabled) {
        rateLimitEnabled = enabled;
    }

    public static boolean isRateLimitEnabled() {
        return rateLimitEnabled;
    }

    public static void setRateLimitMax(int maxCount) {
        rateLimitMax = maxCount;
    }

    public static int getRateLimitMax() {
        return rateLimitMax;
    }

    public static void setRateLimitWindowMs(long windowMs) {
        rateLimitWindowMs = windowMs;
    }

    public static long getRateLimitWindowMs() {
        return rateLimitWindowMs;
    }

    public static void setCircuitBreakerEnabled(boolean enabled) {
        circuitBreakerEnabled = enabled;
    }

    public static boolean isCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    public static void setCircuitBreakerFailureThreshold(int threshold) {
        circuitBreakerFailureThreshold = threshold;
    }

    public static int getCircuitBreakerFailureThreshold() {
        return circuitBreakerFailureThreshold;
    }

    public static void setCircuitBreakerOpenMs(long openMs) {
        circuitBreakerOpenMs = openMs;
    }

    public static long getCircuitBreakerOpenMs() {
        return circuitBreakerOpenMs;
    }

    public static void setCallbackThread(CallbackThread thread) {
        // Null falls back to BACKGROUND, so getCallbackThread never returns null.
        callbackThread = thread == null ? CallbackThread.BACKGROUND : thread;
    }

    public static CallbackThread getCallbackThread() {
        return callbackThread;
    }

    public static void setEventListener(NetworkEventListener listener) {
        eventListener = listener;
    }

    public static NetworkEventListener getEventListener() {
        return eventListener;
    }

    /**
     * A null context returns without marking installed, so a later call with a real context can
     * still install. The unlocked check skips the lock once installed, and the second check inside
     * the lock stops two racing threads from both loading domains.
     */
    public static void install(Context context) {
        if (installed) {
            return;
        }
        if (context == null) {
            return;
        }
        synchronized (NetworkConfig.class) {
            if (installed) {
                return;
            }
            // A directory set before install is kept. Only a null one gets the default location.
            if (diskCacheDir == null) {
                diskCacheDir = new File(context.getCacheDir(), "bravelin_network");
            }
            loadDefaultDomains(context);
            installed = true;
        }
    }

    /**
     * Reads the whole asset as UTF-8, joining lines without separators, then parses the result as
     * one JSON object.
     */
    private static void loadDefaultDomains(Context context) {
        InputStream in = null;
        String defaultDomain = "";
        try {
            in = context.getAssets().open(DEFAULT_ASSET);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            JSONObject root = new JSONObject(sb.toString());
            JSONObject domains = root.optJSONObject("domains");
            // Without a "domains" section nothing is registered and no default domain is set.
            if (domains == null) {
                return;
            }
            // A non-empty "default" entry wins. Otherwise the first non-empty value the key
            // iterator yields becomes the default.
            defaultDomain = domains.has("default") ? domains.optString("default", "") : "";
            Iterator<String> it = domains.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = domains.optString(key, "");
                if (value.length() > 0) {
                    DomainManager.register(key, value);
                    if (defaultDomain.isEmpty()) {
                        defaultDomain = value;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, such as a missing asset or bad JSON, is logged. Loading then continues
            // to the fallback below, keeping any domains registered before the failure.
            LogUtils.i("NetworkConfig: loadDefaultDomains failed: " + t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }

        if (defaultDomain.isEmpty()) {
            defaultDomain = FALLBACK_DOMAIN;
            DomainManager.register("default", FALLBACK_DOMAIN);
        }
        // Reached when the asset had a "domains" object or loading threw. DomainManager gets
        // either the chosen domain or the fallback.
        DomainManager.setDefaultDomainInternal(defaultDomain);
    }

    /**
     * The literals here repeat the field initializers, so a changed default must be changed in
     * both places. Clearing installed lets install run again.
     */
    public static void resetForTest() {
        signSecret = "";
        commonParamsProvider = null;
        jsonParser = null;
        signer = null;
        threadPoolSize = 3;
        retryCount = 2;
        retryBackoffMs = 200L;
        cacheEnabled = true;
        cacheTtlMs = 60000L;
        cacheFallbackOnError = true;
        diskCacheEnabled = true;
        diskCacheMaxBytes = 2 * 1024 * 1024L;
        diskCacheDir = null;
        rateLimitEnabled = true;
        rateLimitMax = 10;
        rateLimitWindowMs = 1000L;
        circuitBreakerEnabled = true;
        circuitBreakerFailureThreshold = 3;
        circuitBreakerOpenMs = 30000L;
        callbackThread = CallbackThread.BACKGROUND;
        eventListener = null;
        installed = false;
        NetworkCache.clear();
        DomainManager.resetForTest();
    }
}
