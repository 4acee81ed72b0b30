package com.bravelin.core.bootstrap;

import android.app.Application;

import com.bravelin.core.api.BraveLinConfig;
import com.bravelin.core.env.EnvDetector;
import com.bravelin.core.integrity.IntegrityCenter;
import com.bravelin.core.lifecycle.LifecycleCenter;

/**
 * 安全引导管线最小实现。
 *
 * <ol>
 *   <li>生命周期监听注册；</li>
 *   <li>完整性校验；</li>
 *   <li>环境检测。</li>
 * </ol>
 *
 * @see com.bravelin.core.lifecycle.LifecycleCenter
 * @see com.bravelin.core.integrity.IntegrityCenter
 * @see com.bravelin.core.env.EnvDetector
 */
public final class Bootstrap {

    /**
     * Static entry only. start() runs its three steps synchronously in order, so an exception in
     * one skips the later steps.
     */
    private Bootstrap() {}

    /** 初始化方法。 */
    public static void start(Application app, BraveLinConfig config) {
        // 1) 生命周期监听
        LifecycleCenter.install(app);
        // 2) 完整性校验
        IntegrityCenter.verify(app, config);
        // 3) 环境检测
        EnvDetector.start(app);
    }
}
