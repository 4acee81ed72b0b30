/*
 * Looks up a channel package id by calling static methods on optional SDK classes through
 * reflection, trying two SDKs in a fixed order and returning the first value that survives
 * normalize. Each SDK probe catches every Throwable, so an SDK missing from the build yields an
 * empty string instead of an exception. The invoke helpers call a static method and trim its
 * result, and the quiet variants return empty without logging when the method is absent. normalize
 * turns placeholder strings into empty ones so that callers only need an isEmpty check.
 */
package com.bravelin.core.service;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bravelin.core.log.LogUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Resolve channel package id (cpkg_id) from popular media SDKs.
 *
 * <p>This class only uses reflection against optional SDK classes.
 */
public final class CpkgIdResolver {

    private CpkgIdResolver() {
        // no instance
    }

    /**
     * Try resolving cpkg_id from supported media SDKs built into APK.
     *
     * @return non-empty channel id when found, otherwise empty string.
     */
    public static String resolveFromMediaSdk(Context context) {
        // A null context returns empty without probing any SDK.
        if (context == null) {
            return "";
        }
        // The reflected SDKs receive the application context; the given context is used only when
        // getApplicationContext returns null.
        Context appCtx = context.getApplicationContext();
        if (appCtx == null) {
            appCtx = context;
        }

        String hit;
        
        // 1) Bytedance Hume HumeSDK.getChannel(Context)
        hit = normalize(invokeBytedanceHume(appCtx));
        // The first non-empty normalized value wins, so the second SDK is queried only when the
        // first yields nothing usable.
        if (!hit.isEmpty()) {
            return hit;
        }

        // 2) GDT GDTAction.getChannelID(Context)
        hit = normalize(invokeGdtAction(appCtx));
        if (!hit.isEmpty()) {
            return hit;
        }
        
        return "";
    }

    // ------------------------------
    // Internal: media SDK reflections
    // ------------------------------

    private static String invokeBytedanceHume(Context context) {
        try {
            // When this class is absent, Class.forName throws, and the catch below turns that into
            // an empty string.
            Class<?> clz = Class.forName("com.bytedance.hume.readapk.HumeSDK");

            // common signatures:
            // HumeSDK.getChannel(Context) / HumeSDK.getChannel(Application)
            String v = invokeStringStaticQuietNoSuchMethod(clz, "getChannel", Context.class, context);
            // This checks the raw trimmed value, so a placeholder such as "unknown" is returned
            // here and skips the later signatures; normalize then drops it, and resolution moves
            // on to the second SDK.
            if (!TextUtils.isEmpty(v)) {
                return v;
            }

            // getMethod matches parameter types exactly, so the Application-typed overload needs
            // its own lookup; it is tried only for a real Application, because invoking it with
            // another Context would fail the argument check.
            if (context instanceof Application) {
                v = invokeStringStaticQuietNoSuchMethod(clz, "getChannel", Application.class, context);
                if (!TextUtils.isEmpty(v)) {
                    return v;
                }
            }

            // no-arg fallback
            return invokeStringStaticNoArgQuietNoSuchMethod(clz, "getChannel");
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String invokeGdtAction(Context context) {
        try {
            Class<?> clz = Class.forName("com.qq.gdt.action.GDTAction");
            // This uses the logging helper, so an absent method is logged here, unlike in the
            // first SDK probe.
            return invokeStringStatic(clz, "getChannelID", Context.class, context);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * getMethod sees only public methods. invoke with a null receiver works only for static
     * methods; an instance method throws, and that is logged and returned as empty.
     */
    private static String invokeStringStatic(Class<?> clz, String methodName, Class<?> argType, Object arg) {
        try {
            Method method = clz.getMethod(methodName, argType);
            Object result = method.invoke(null, arg);
            return result == null ? "" : String.valueOf(result).trim();
        } catch (Throwable tr) {
            LogUtils.i("CpkgIdResolver: invoke failed " + clz.getName() + "#" + methodName + ": " + tr);
            return "";
        }
    }

    /**
     * Quiet version: no log when method is absent.
     */
    private static String invokeStringStaticQuietNoSuchMethod(Class<?> clz, String methodName,
                                                              Class<?> argType, Object arg) {
        try {
            Method method = clz.getMethod(methodName, argType);
            Object result = method.invoke(null, arg);
            return result == null ? "" : String.valueOf(result).trim();
        } catch (NoSuchMethodException ignored) {
            return "";
        } catch (Throwable tr) {
            LogUtils.i("CpkgIdResolver: invoke failed " + clz.getName() + "#" + methodName + ": " + tr);
            return "";
        }
    }

    /**
     * Quiet version for no-arg method.
     */
    private static String invokeStringStaticNoArgQuietNoSuchMethod(Class<?> clz, String methodName) {
        try {
            Method method = clz.getMethod(methodName);
            Object result = method.invoke(null);
            return result == null ? "" : String.valueOf(result).trim();
        } catch (NoSuchMethodException ignored) {
            return "";
        } catch (Throwable tr) {
            LogUtils.i("CpkgIdResolver: invoke failed " + clz.getName() + "#" + methodName + ": " + tr);
            return "";
        }
    }

    /**
     * Example: "  Unknown " trims to "Unknown", lowercases to "unknown" and returns empty.
     * Locale.ROOT keeps the case folding the same on every device locale.
     */
    private static String normalize(String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            return "";
        }
        String lower = v.toLowerCase(Locale.ROOT);
        if ("null".equals(lower) || "unknown".equals(lower) || "channel_unknown".equals(lower)) {
            return "";
        }
        return v;
    }
}
