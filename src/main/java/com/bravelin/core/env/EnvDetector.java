package com.bravelin.core.env;

import android.app.Application;

import com.bravelin.core.security.SecuritySignals;

/**
 * 环境检测：采集终端安全信号，并作为公共参数提供给网络层。
 */
public final class EnvDetector {

    /**
     * Static-only holder.
     */
    private EnvDetector() {}

    /**
     * Collects the environment, debugger and hook signals once and hands them to NetworkConfig's
     * common params, which requests that take common params carry.
     */
    public static void start(Application app) {
        SecuritySignals.collect(app);
        SecuritySignals.installNetworkCommonParams();
    }
}
