/*
 * Runs the shared init request (logged as /v1/pre) by reflectively calling a static init(Context,
 * Map, Callback) on the common provider class, and caches the first success for later callers.
 * While a request is in flight, further dispatch calls only queue their callbacks under INIT_LOCK,
 * and completion fans the result out to all of them. An error caches nothing, so the next dispatch
 * starts a fresh request. It also finds a static reportDevice method on the common or official
 * provider class to report device activation.
 */
package com.bravelin.core.service;

import android.content.Context;

import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;
import com.bravelin.core.log.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SharedInitDispatcher {
    private static final String OFFICIAL_INIT_METHOD = "init";
    private static final String OFFICIAL_REPORT_DEVICE_METHOD = "reportDevice";
    private static final String COMMON_PROVIDER_CLASS_NAME = buildCommonProviderClassName();
    private static final String OFFICIAL_PROVIDER_CLASS_NAME = buildOfficialProviderClassName();

    /**
     * Guards the three fields below; queued callbacks are run only after the lock is released.
     */
    private static final Object INIT_LOCK = new Object();
    private static final List<IInitService.Callback> PENDING_INIT_CALLBACKS = new ArrayList<>();
    /**
     * Set only on success and never cleared, so one successful result serves the rest of the
     * process.
     */
    private static InitResult cachedInitResult;
    private static boolean initInFlight;

    private SharedInitDispatcher() {
    }

    /**
     * Returns true when the result came from the cache, the caller joined a running request, or
     * the call was launched; false only when the reflective lookup or invoke throws. On a cache
     * hit the callback runs synchronously while INIT_LOCK is held.
     */
    public static boolean dispatch(Context context, Map<String, String> extras, IInitService.Callback callback) {
        synchronized (INIT_LOCK) {
            if (cachedInitResult != null) {
                LogUtils.i("SharedInitDispatcher: reuse cached /v1/pre result");
                if (callback != null) {
                    callback.onSuccess(cachedInitResult);
                }
                return true;
            }
            // The callback is queued before the in-flight check, so a caller who joins a running
            // request is still notified. A null callback can still start a request.
            if (callback != null) {
                PENDING_INIT_CALLBACKS.add(callback);
            }
            if (initInFlight) {
                LogUtils.i("SharedInitDispatcher: join in-flight /v1/pre request");
                return true;
            }
            // The reflective call below runs outside the lock, so the provider may complete on any
            // thread, or synchronously, and take INIT_LOCK itself.
            initInFlight = true;
        }
        try {
            Class<?> clz = Class.forName(COMMON_PROVIDER_CLASS_NAME);
            Method method = clz.getMethod(
                    OFFICIAL_INIT_METHOD,
                    Context.class,
                    Map.class,
                    IInitService.Callback.class
            );
            method.invoke(null, context, extras, new IInitService.Callback() {
                @Override
                public void onSuccess(InitResult result) {
                    List<IInitService.Callback> callbacks;
                    synchronized (INIT_LOCK) {
                        // Caching inside the same locked block that clears the in-flight flag
                        // means a dispatch arriving afterwards is served from the cache instead of
                        // being queued with nothing left to drain it.
                        cachedInitResult = result;
                        initInFlight = false;
                        callbacks = drainPendingCallbacksLocked();
                    }
                    for (IInitService.Callback pending : callbacks) {
                        pending.onSuccess(result);
                    }
                }

                @Override
                public void onError(int code, String message, Throwable tr) {
                    List<IInitService.Callback> callbacks;
                    synchronized (INIT_LOCK) {
                        // Nothing is cached on error; every waiting callback gets the same error,
                        // and the cleared flag lets the next dispatch retry.
                        initInFlight = false;
                        callbacks = drainPendingCallbacksLocked();
                    }
                    for (IInitService.Callback pending : callbacks) {
                        pending.onError(code, message, tr);
                    }
                }
            });
            return true;
        } catch (Throwable tr) {
            // Clears the flag so a later dispatch can start again, and removes this caller's
            // callback because the method returns false for it.
            synchronized (INIT_LOCK) {
                initInFlight = false;
                PENDING_INIT_CALLBACKS.remove(callback);
            }
            LogUtils.i("SharedInitDispatcher dispatch failed(" + COMMON_PROVIDER_CLASS_NAME + "): " + tr);
            return false;
        }
    }

    /**
     * Must be called with INIT_LOCK held; the copy lets callbacks run outside the lock while new
     * dispatches add to the list.
     */
    private static List<IInitService.Callback> drainPendingCallbacksLocked() {
        List<IInitService.Callback> callbacks = new ArrayList<>(PENDING_INIT_CALLBACKS);
        PENDING_INIT_CALLBACKS.clear();
        return callbacks;
    }

    public static boolean dispatchDeviceActive(Context context, Map<String, String> extras) {
        return dispatchDeviceActiveCommon(context, extras);
    }

    public static boolean dispatchDeviceActiveCommon(Context context, Map<String, String> extras) {
        return dispatchDeviceActiveByClass(COMMON_PROVIDER_CLASS_NAME, context, extras);
    }

    public static boolean dispatchDeviceActiveOfficial(Context context, Map<String, String> extras) {
        return dispatchDeviceActiveByClass(OFFICIAL_PROVIDER_CLASS_NAME, context, extras);
    }

    /**
     * Scans the public methods for one named reportDevice with three parameters whose first
     * accepts a Context. It invokes the first match statically with a null third argument and
     * returns true. It returns false, logging any exception, when the class or method is missing
     * or the call throws. getMethods has no defined order, so with several matching overloads the
     * one chosen is not fixed.
     */
    private static boolean dispatchDeviceActiveByClass(String className, Context context, Map<String, String> extras) {
        try {
            Class<?> clz = Class.forName(className);
            Method[] methods = clz.getMethods();
            if (methods == null) {
                return false;
            }
            for (Method method : methods) {
                if (method == null) {
                    continue;
                }
                if (!OFFICIAL_REPORT_DEVICE_METHOD.equals(method.getName())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params == null || params.length != 3) {
                    continue;
                }
                if (params[0] == null || !Context.class.isAssignableFrom(params[0])) {
                    continue;
                }
                method.invoke(null, context, extras, null);
                return true;
            }
        } catch (Throwable tr) {
            LogUtils.i("SharedInitDispatcher dispatchDeviceActive failed(" + className + "): " + tr);
        }
        return false;
    }

    /**
     * Assembled from parts at run time and resolved only through Class.forName.
     */
    private static String buildCommonProviderClassName() {
        return "com" + "." + "bravelin" + "." + "channel" + "." + "common" + "." + "CommonChannelSdk";
    }

    private static String buildOfficialProviderClassName() {
        return "com" + "." + "bravelin" + "." + "channel" + "." + "official" + "." + "OfficialSdk";
    }
}
