package com.bravelin.security;

import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Lightweight anti-debug / tamper checks.
 *
 * Notes:
 * - These checks are best-effort and should be treated as signals, not guarantees.
 */
public final class AntiDebug {

    private AntiDebug() {}

    /** Returns true if a debugger is currently attached (Java level). */
    public static boolean isDebuggerAttached() {
        try {
            // Either state counts as attached: a debugger already connected, or the process paused
            // waiting for one. Any throw reports not attached.
            return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads /proc/self/status for TracerPid.
     * @return tracerPid (0 means no tracer)
     */
    public static int getTracerPid() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    String v = line.substring("TracerPid:".length()).trim();
                    // Only the first TracerPid line is used. A value that fails to parse lands in
                    // the catch and ends as 0.
                    return Integer.parseInt(v);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try { if (br != null) br.close(); } catch (Throwable ignored2) {}
        }
        // An unreadable file and a missing TracerPid line both give 0, the same result as no
        // tracer.
        return 0;
    }

    /** True when tracerPid > 0. */
    public static boolean isTraced() {
        return getTracerPid() > 0;
    }

    /**
     * Checks whether the ROM build tags contain "test-keys".
     * Not definitive by itself, but useful as an extra signal.
     */
    public static boolean isDebuggableSystem() {
        try {
            String tags = Build.TAGS;
            if (tags != null && tags.contains("test-keys")) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    public static final class DebugSignal {
        public boolean debuggerAttached;
        public boolean traced;
        public int tracerPid;
        public boolean testKeys;

        public int riskScore() {
            // Weights add up to 90 at most (50 + 30 + 10), so the cap below only matters if
            // weights change.
            int s = 0;
            if (debuggerAttached) s += 50;
            if (traced) s += 30;
            if (testKeys) s += 10;
            // Keep within 0..100
            if (s > 100) s = 100;
            return s;
        }

        @Override
        public String toString() {
            return "DebugSignal{" +
                    "debuggerAttached=" + debuggerAttached +
                    ", traced=" + traced +
                    ", tracerPid=" + tracerPid +
                    ", testKeys=" + testKeys +
                    ", riskScore=" + riskScore() +
                    '}';
        }
    }

    public static DebugSignal detect() {
        DebugSignal s = new DebugSignal();
        s.debuggerAttached = isDebuggerAttached();
        // The file is read once and traced is derived from that value, so the two fields always
        // agree.
        s.tracerPid = getTracerPid();
        s.traced = s.tracerPid > 0;
        s.testKeys = isDebuggableSystem();
        return s;
    }
}
