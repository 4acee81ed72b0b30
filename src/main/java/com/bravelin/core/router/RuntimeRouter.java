/*
 * Holds the active Channel in one volatile static field that starts at Channel.UNKNOWN; install
 * replaces it and maps null to UNKNOWN, so current never returns null.
 */
package com.bravelin.core.router;

import com.bravelin.core.api.Channel;

/**
 * 运行时渠道路由：保存当前生效的渠道
 */
public final class RuntimeRouter {

    private static volatile Channel current = Channel.UNKNOWN;

    private RuntimeRouter() {}

    public static void install(Channel channel) {
        current = channel != null ? channel : Channel.UNKNOWN;
    }

    public static Channel current() {
        return current;
    }

    // 供测试使用
    public static void resetForTest() {
        current = Channel.UNKNOWN;
    }
}
