/*
 * Sends run-log events to a registered RunLogReporter, or to a static reportRunLog method found by
 * reflection when none is registered. Every failure on either path is swallowed, so reporting
 * never throws to the caller.
 */
package com.bravelin.core.service;

import java.lang.reflect.Method;

public final class RunLogBridge {
    /**
     * Volatile so a reporter set on one thread is seen by reporting threads; null selects the
     * reflective fallback.
     */
    private static volatile RunLogReporter reporter;

    private RunLogBridge() {}

    public static void setReporter(RunLogReporter value) {
        reporter = value;
    }

    public static void reportSdk(String scene, String point, int status, String errorMessage) {
        report(RunLogReporter.RUN_TYPE_SDK, scene, point, status, errorMessage);
    }

    public static void reportGame(String scene, String point, int status, String errorMessage) {
        report(RunLogReporter.RUN_TYPE_GAME, scene, point, status, errorMessage);
    }

    public static void report(int runType, String scene, String point, int status, String errorMessage) {
        // Reading the field once into a local means a concurrent setReporter(null) cannot turn the
        // check and the call into a NullPointerException.
        RunLogReporter current = reporter;
        if (current == null) {
            dispatchCommon(runType, scene, point, status, errorMessage);
            return;
        }
        try {
            current.report(runType, scene, point, status, errorMessage);
        } catch (Throwable ignore) {
        }
    }

    /**
     * The lookup is repeated on every call, with no caching. If the class or method is absent, the
     * exception is swallowed and the event is dropped. The method must take exactly (int, String,
     * String, int, String).
     */
    private static void dispatchCommon(int runType, String scene, String point, int status, String errorMessage) {
        try {
            Class<?> clz = Class.forName(commonClassName());
            Method method = clz.getMethod(
                    "reportRunLog",
                    new Class<?>[]{int.class, String.class, String.class, int.class, String.class}
            );
            method.invoke(null, runType, scene, point, status, errorMessage);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Assembled from parts at run time; it is the same string as SharedInitDispatcher's common
     * provider class name.
     */
    private static String commonClassName() {
        return "com" + "." + "bravelin" + "." + "channel" + "." + "common" + "." + "CommonChannelSdk";
    }
}
