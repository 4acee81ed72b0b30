/*
 * Process-wide singleton that holds the latest init, login and pay parameter maps and their
 * callbacks, with every read and write taking one shared lock. Setters copy the given map and
 * treat null as empty, and getters return an unmodifiable copy, so neither side can change the
 * stored map after the call. OfficialOpHandler replaces only the pay params with an empty map when
 * a delete op arrives, while clear resets all six fields.
 */
package com.bravelin.channel.official.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class OfficialRequestCache {
    private static final OfficialRequestCache INSTANCE = new OfficialRequestCache();

    /**
     * Guards all six fields; methods synchronise on this private object rather than on the
     * instance.
     */
    private final Object lock = new Object();
    private Map<String, String> initParams = new HashMap<String, String>();
    private Map<String, String> loginParams = new HashMap<String, String>();
    private Map<String, String> payParams = new HashMap<String, String>();
    /**
     * Callbacks are stored untyped, so readers must cast to whatever type was registered.
     */
    private Object initCallback;
    private Object loginCallback;
    private Object payCallback;

    private OfficialRequestCache() {
    }

    public static OfficialRequestCache get() {
        return INSTANCE;
    }

    public void setInitParams(Map<String, String> params) {
        synchronized (lock) {
            // The stored map is a fresh HashMap owned by the cache, so later changes to the
            // caller's params are not seen.
            this.initParams = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        }
    }

    public Map<String, String> getInitParams() {
        synchronized (lock) {
            // Copy then wrap: the caller gets a snapshot that later setters or clear do not
            // change.
            return Collections.unmodifiableMap(new HashMap<String, String>(initParams));
        }
    }

    public void setLoginParams(Map<String, String> params) {
        synchronized (lock) {
            this.loginParams = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        }
    }

    public Map<String, String> getLoginParams() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new HashMap<String, String>(loginParams));
        }
    }

    public void setPayParams(Map<String, String> params) {
        synchronized (lock) {
            this.payParams = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        }
    }

    public Map<String, String> getPayParams() {
        synchronized (lock) {
            return Collections.unmodifiableMap(new HashMap<String, String>(payParams));
        }
    }

    public void setInitCallback(Object callback) {
        synchronized (lock) {
            this.initCallback = callback;
        }
    }

    public void setLoginCallback(Object callback) {
        synchronized (lock) {
            this.loginCallback = callback;
        }
    }

    public void setPayCallback(Object callback) {
        synchronized (lock) {
            this.payCallback = callback;
        }
    }

    public Object getInitCallback() {
        synchronized (lock) {
            return initCallback;
        }
    }

    public Object getLoginCallback() {
        synchronized (lock) {
            return loginCallback;
        }
    }

    public Object getPayCallback() {
        synchronized (lock) {
            return payCallback;
        }
    }

    /**
     * Param maps are emptied and the callbacks are reset under the lock.
     */
    public void clear() {
        synchronized (lock) {
            initParams.clear();
            loginParams.clear();
            payParams.clear();
            initCallback = null;
            loginCallback = null;
            payCallback = null;
        }
    }
}
