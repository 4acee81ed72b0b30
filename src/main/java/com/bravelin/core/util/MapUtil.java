/*
 * Typed map lookups that return the caller's default for a null map, a null key, a missing or null
 * value, or an unparsable string.
 */
package com.bravelin.core.util;

import java.util.Map;

public final class MapUtil {
    private MapUtil() {
    }

    public static String getString(Map<String, ?> map, String key, String def) {
        if (map == null || key == null) {
            return def;
        }
        Object v = map.get(key);
        return v == null ? def : String.valueOf(v);
    }

    /**
     * Numbers are narrowed with intValue, so 3.9 gives 3 and a large Long wraps; strings are
     * parsed, so "3.9" fails and gives the default.
     */
    public static int getInt(Map<String, ?> map, String key, int def) {
        if (map == null || key == null) {
            return def;
        }
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? def : Integer.parseInt(String.valueOf(v));
        } catch (Throwable t) {
            return def;
        }
    }

    public static long getLong(Map<String, ?> map, String key, long def) {
        if (map == null || key == null) {
            return def;
        }
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? def : Long.parseLong(String.valueOf(v));
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Numbers are truncated before the zero test, so 0.5 reads as false. For strings only "true"
     * in any case or "1" is true, and anything else is false rather than the default.
     */
    public static boolean getBoolean(Map<String, ?> map, String key, boolean def) {
        if (map == null || key == null) {
            return def;
        }
        Object v = map.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v == null) {
            return def;
        }
        String s = String.valueOf(v);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
