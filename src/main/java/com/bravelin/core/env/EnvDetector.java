package com.bravelin.core.env;

import android.app.Application;

/**
 * 环境检测（当前为空实现）。
 */
public final class EnvDetector {

    /**
     * Static-only holder; start currently does nothing with the application.
     */
    private EnvDetector() {}

    public static void start(Application app) {
    }
}
