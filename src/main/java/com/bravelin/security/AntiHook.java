/*
 * Runs three hook checks and folds them into a HookSignal with a weighted score capped at 100.
 * detect calls each check once: loading known class names through classExists, scanning
 * /proc/self/maps line by line, and a system-property check that returns a constant false. No
 * state is shared between calls. Any lookup or read failure gives false, so errors lower the score
 * rather than raise it.
 */
package com.bravelin.security;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * Lightweight anti-hook checks (Xposed/Frida/Substrate).
 *
 * These checks are best-effort signals.
 */
public final class AntiHook {

    private AntiHook() {}

    /**
     * Stops at the first name that loads. Because classExists catches every Throwable, a failure
     * of any kind counts as the class being absent.
     */
    public static boolean hasSuspiciousClasses() {
        return classExists("de.robv.android.xposed.XposedBridge")
                || classExists("de.robv.android.xposed.XC_MethodHook")
                || classExists("com.saurik.substrate.MS$2")
                || classExists("com.saurik.substrate.SubstrateBridge")
                || classExists("com.frida.Agent")
                || classExists("re.frida.server.FridaServer");
    }

    /**
     * Scans /proc/self/maps for common hooking frameworks.
     */
    public static boolean hasSuspiciousMaps() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = br.readLine()) != null) {
                // Lowercasing with Locale.US makes the match case-insensitive on every device
                // locale, so "libFrida-agent.so" matches "frida".
                String l = line.toLowerCase(Locale.US);
                if (l.contains("frida") || l.contains("xposed") || l.contains("substrate")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try { if (br != null) br.close(); } catch (Throwable ignored2) {}
        }
        // Reached when no line matches, and also when opening or reading the file throws.
        return false;
    }

    /**
     * Always returns false; system properties are not checked.
     */
    public static boolean hasSuspiciousSystemProps() {
        return false;
    }

    public static final class HookSignal {
        public boolean suspiciousClasses;
        public boolean suspiciousMaps;
        public boolean suspiciousSystemProps;

        public int riskScore() {
            int s = 0;
            // The weights add up to 110 only if all three flags are set, so the cap can only apply
            // then. Setting classes and maps gives 60 + 40 = 100.
            if (suspiciousClasses) s += 60;
            if (suspiciousMaps) s += 40;
            if (suspiciousSystemProps) s += 10;
            if (s > 100) s = 100;
            return s;
        }

        @Override
        public String toString() {
            return "HookSignal{" +
                    "suspiciousClasses=" + suspiciousClasses +
                    ", suspiciousMaps=" + suspiciousMaps +
                    ", suspiciousSystemProps=" + suspiciousSystemProps +
                    ", riskScore=" + riskScore() +
                    '}';
        }
    }

    public static HookSignal detect() {
        HookSignal s = new HookSignal();
        s.suspiciousClasses = hasSuspiciousClasses();
        s.suspiciousMaps = hasSuspiciousMaps();
        s.suspiciousSystemProps = hasSuspiciousSystemProps();
        return s;
    }

    /**
     * When the class is found, Class.forName also runs its static initializer.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
