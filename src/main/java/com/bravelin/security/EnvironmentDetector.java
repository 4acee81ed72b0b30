/*
 * Builds one EnvSnapshot per collect call from device build fields, the debug and hook signals,
 * and two global settings. The snapshot's riskScore adds the debug and hook sub-scores plus 10
 * each for developer options and ADB, capped at 100. toMap and toString recompute the score every
 * time they run, so changing a field afterward changes the reported score. A settings read that
 * throws counts as disabled.
 */
package com.bravelin.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Aggregated environment signals.
 */
public final class EnvironmentDetector {

    private EnvironmentDetector() {}

    public static final class EnvSnapshot {
        public int sdkInt;
        public String brand;
        public String manufacturer;
        public String model;
        public String device;
        public String product;
        public String fingerprint;

        public boolean developerOptionsEnabled;
        public boolean adbEnabled;

        public AntiDebug.DebugSignal debug;
        public AntiHook.HookSignal hook;

        /**
         * Each sub-score is capped at 100 on its own, so together they can pass 100. A debugger
         * attached (50) plus suspicious classes (60) plus ADB (10) gives 120, which is clipped to
         * 100. A null sub-signal adds nothing.
         */
        public int riskScore() {
            int s = 0;
            if (debug != null) s += debug.riskScore();
            if (hook != null) s += hook.riskScore();
            if (developerOptionsEnabled) s += 10;
            if (adbEnabled) s += 10;
            if (s > 100) s = 100;
            return s;
        }

        /**
         * Returns a new HashMap on each call. Primitive fields are autoboxed, and the nested
         * signals are stored as their toString text, or null when absent.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("sdkInt", sdkInt);
            m.put("brand", brand);
            m.put("manufacturer", manufacturer);
            m.put("model", model);
            m.put("device", device);
            m.put("product", product);
            m.put("fingerprint", fingerprint);
            m.put("developerOptionsEnabled", developerOptionsEnabled);
            m.put("adbEnabled", adbEnabled);
            m.put("riskScore", riskScore());
            m.put("debug", debug == null ? null : debug.toString());
            m.put("hook", hook == null ? null : hook.toString());
            return m;
        }

        @Override
        public String toString() {
            // fingerprint is not in this string, although toMap includes it.
            return "EnvSnapshot{" +
                    "sdkInt=" + sdkInt +
                    ", brand='" + brand + '\'' +
                    ", manufacturer='" + manufacturer + '\'' +
                    ", model='" + model + '\'' +
                    ", device='" + device + '\'' +
                    ", product='" + product + '\'' +
                    ", developerOptionsEnabled=" + developerOptionsEnabled +
                    ", adbEnabled=" + adbEnabled +
                    ", debug=" + (debug == null ? "null" : debug.toString()) +
                    ", hook=" + (hook == null ? "null" : hook.toString()) +
                    ", riskScore=" + riskScore() +
                    '}';
        }
    }

    /**
     * If context is null, getContentResolver throws inside the settings helpers, which catch it,
     * so both flags come out false.
     */
    public static EnvSnapshot collect(Context context) {
        EnvSnapshot s = new EnvSnapshot();
        s.sdkInt = Build.VERSION.SDK_INT;
        // safe turns a null Build value into "", so the string fields of a snapshot from collect
        // are never null.
        s.brand = safe(Build.BRAND);
        s.manufacturer = safe(Build.MANUFACTURER);
        s.model = safe(Build.MODEL);
        s.device = safe(Build.DEVICE);
        s.product = safe(Build.PRODUCT);
        s.fingerprint = safe(Build.FINGERPRINT);

        s.debug = AntiDebug.detect();
        s.hook = AntiHook.detect();

        s.developerOptionsEnabled = isDeveloperOptionsEnabled(context);
        s.adbEnabled = isAdbEnabled(context);

        return s;
    }

    private static boolean isDeveloperOptionsEnabled(Context context) {
        try {
            // The default 0 is used when the setting is missing, so a missing setting counts as
            // disabled and any nonzero value counts as enabled.
            int v = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            return v != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isAdbEnabled(Context context) {
        try {
            int v = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0);
            return v != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
