/*
 * Routes tracking events either to a reporter installed with setReporter or, when none is
 * installed, to a static reportTfLog method found by reflection. Events with an empty name or a
 * platform id of zero or less are dropped before either route is tried. resolvePlatformId supplies
 * that id from the latest channel config: it finds tf_conf at the top level, under "data" or under
 * "conf_obj", then scans its media_configs list. The reporter sits in one shared volatile field,
 * so setReporter may be called at any time and takes effect on the next report.
 */
package com.bravelin.core.service;

import android.text.TextUtils;

import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bridge for reporting TF logs through a registered reporter or the common channel SDK.
 */
public final class TfLogBridge {

    private TfLogBridge() {
    }

    public static final String EVENT_ACTIVATE = "activate";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_PAY_SUCCESS = "pay_success";

    /**
     * Volatile so a reporter set on one thread is seen by report on another without locking.
     */
    private static volatile TfLogReporter reporter;

    public static void setReporter(TfLogReporter value) {
        reporter = value;
    }

    public static void report(String event, int platformId, String deviceId, Map<String, Object> params) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        if (platformId <= 0) {
            LogUtils.w("TfLogBridge skip: platformId missing, event=" + event);
            return;
        }
        // Read once into a local so a concurrent setReporter(null) after the null check cannot
        // reach the call below.
        TfLogReporter current = reporter;
        if (current == null) {
            boolean dispatched = dispatchCommon(event, platformId, deviceId, params);
            if (!dispatched) {
                LogUtils.d("TfLogBridge skip: reporter missing, event=" + event + ", platformId=" + platformId);
            }
            return;
        }
        // Any error from the reporter is logged and swallowed, so report never throws back to its
        // caller.
        try {
            current.report(event, platformId, deviceId, params);
        } catch (Throwable tr) {
            LogUtils.w("TfLogBridge report failed: event=" + event + ", tr=" + tr);
        }
    }

    /**
     * Resolve platform_id from latest channel conf (tf_conf.media_configs).
     */
    public static int resolvePlatformId(String... mediaNameHints) {
        // Lookup order matters: the first of root.tf_conf, root.data.tf_conf and
        // root.conf_obj.tf_conf that is a Map wins, and a null root yields 0.
        Map<String, Object> root = BraveLinSDK.getLatestChannelConfData();
        Map<String, Object> tfConf = asMap(root == null ? null : root.get("tf_conf"));
        if (tfConf == null) {
            tfConf = asMap(nested(root, "data", "tf_conf"));
        }
        if (tfConf == null) {
            tfConf = asMap(nested(root, "conf_obj", "tf_conf"));
        }
        if (tfConf == null) {
            return 0;
        }
        List<Object> mediaConfigs = asList(tfConf.get("media_configs"));
        if (mediaConfigs == null || mediaConfigs.isEmpty()) {
            return 0;
        }
        for (Object itemObj : mediaConfigs) {
            Map<String, Object> item = asMap(itemObj);
            if (item == null) {
                continue;
            }
            // Entries whose media_id parses to 0 or less are skipped. For example "12" gives 12,
            // "12.6" rounds to 13, and "abc" gives 0.
            int id = parseInt(item.get("media_id"));
            if (id <= 0) {
                continue;
            }
            // asString turns null into "", so toLowerCase always has a string, and an empty name
            // then fails matches.
            String name = asString(item.get("media_name")).toLowerCase(Locale.ROOT);
            if (matches(name, mediaNameHints)) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Case-insensitive substring test: each hint is trimmed and lowercased first, so the name
     * "media_alpha" matches the hint " Alpha ". Blank hints are skipped, and with no hints at all
     * resolvePlatformId returns 0.
     */
    private static boolean matches(String mediaName, String... hints) {
        if (TextUtils.isEmpty(mediaName) || hints == null || hints.length == 0) {
            return false;
        }
        for (String hint : hints) {
            if (TextUtils.isEmpty(hint)) {
                continue;
            }
            if (mediaName.contains(hint.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> asMap(Object value) {
        // The cast is unchecked, so key and value types are not verified here.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    /**
     * Walks the keys in order, for example root then "data" then "tf_conf". It returns null as
     * soon as a step is not a Map or a key is absent.
     */
    private static Object nested(Map<String, Object> map, String... keys) {
        if (map == null || keys == null || keys.length == 0) {
            return null;
        }
        Object cur = map;
        for (String key : keys) {
            if (!(cur instanceof Map)) {
                return null;
            }
            cur = ((Map<?, ?>) cur).get(key);
            if (cur == null) {
                return null;
            }
        }
        return cur;
    }

    private static String asString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Returns true only if the reflective call completes. A missing class or method, or an
     * exception thrown inside reportTfLog, gives false, and report then logs that the reporter is
     * missing.
     */
    private static boolean dispatchCommon(String event, int platformId, String deviceId, Map<String, Object> params) {
        try {
            Class<?> clz = Class.forName(commonClassName());
            Method method = clz.getMethod("reportTfLog", String.class, int.class, String.class, Map.class);
            method.invoke(null, event, platformId, deviceId, params);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fully qualified name of the common channel SDK class, assembled from parts.
     */
    private static String commonClassName() {
        String rootPkg = "com";
        String brandPrefix = "st";
        String brandSuffix = "game";
        String dot = ".";
        String module = "channel";
        String dot2 = ".";
        String subModule = "common";
        String dot3 = ".";
        String classPrefix = "Common";
        String classSuffix = "ChannelSdk";
        // Yields "com.bravelin.channel.common.CommonChannelSdk".
        return rootPkg + dot + brandPrefix + brandSuffix + dot2 + module + dot3 + subModule + dot + classPrefix + classSuffix;
    }

    /**
     * Text containing "." is read as a double and rounded, other text as an int. Any parse
     * failure, such as an out-of-range value, gives 0.
     */
    private static int parseInt(Object value) {
        try {
            String text = asString(value);
            if (TextUtils.isEmpty(text)) {
                return 0;
            }
            if (text.contains(".")) {
                return (int) Math.round(Double.parseDouble(text));
            }
            return Integer.parseInt(text);
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
