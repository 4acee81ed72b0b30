package com.bravelin.core.service;

import com.bravelin.api.auth.IAuthService;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 渠道登录桥接封装。
 *
 * 通过反射调用 com.bravelin.channel.common.CommonChannelSdk.channelLogin(Map, Map, Callback)，
 * 结果经 IAuthService.Callback 回调。
 */
public final class ChannelLoginBridge {

    private ChannelLoginBridge() {
    }

    /**
     * 委托给 CommonChannelSdk.channelLogin(..) 完成登录。
     *
     * @return true 表示已成功触发；false 表示反射调用失败（已通过 callback 回调错误）
     */
    public static boolean login(Map<String, Object> channelLoginData, Map<String, String> extras,
                                IAuthService.Callback callback) {
        // true only means channelLogin returned without throwing. The login outcome itself still
        // arrives through callback.
        try {
            Class<?> clz = Class.forName(commonClassName());
            // getMethod finds public methods only. Invoking with a null receiver requires
            // channelLogin to be static.
            Method m = clz.getMethod("channelLogin", Map.class, Map.class,
                    IAuthService.Callback.class);
            m.invoke(null, channelLoginData, extras, callback);
            return true;
        } catch (Throwable tr) {
            // This covers a missing class or method. It also covers anything channelLogin itself
            // throws, which arrives wrapped in InvocationTargetException.
            if (null != callback) {
                callback.onError(-2, "channelLogin bridge failed: " + tr, tr);
            }
            return false;
        }
    }

    /** 分段拼接 CommonChannelSdk 的完整类名 */
    private static String commonClassName() {
        String p = "com.bravelin";
        String c = "channel";
        String d = "common";
        String n = "CommonChannelSdk";
        // This yields "com.bravelin.channel.common.CommonChannelSdk", which must match the class
        // name exactly for Class.forName.
        return p + "." + c + "." + d + "." + n;
    }
}
