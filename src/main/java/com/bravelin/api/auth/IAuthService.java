package com.bravelin.api.auth;

import android.app.Activity;

import java.util.Map;

/**
 * 认证服务统一接口。
 */
public interface IAuthService {

    /** 用户登录 */
    void login(Callback callback);

    /**
     * 静默登录
     */
    void silentLogin(Callback callback);

    /**
     * 检查是否已登录
     *
     * @return 是否已登录
     */
    boolean isLoggedIn();

    /**
     * 退出登录
     */
    void logout();

    /**
     * This overload reports the result through a callback, and failures arrive through onError.
     */
    void logout(LogoutCallback callback);

    /** 客服入口 */
    default boolean contactCustomerService(Activity activity) {
        // The default returns false, meaning no customer service entry is offered. Implementations
        // override it to open one.
        return false;
    }

    /**
     * 获取缓存的当前登录用户信息
     */
    Map<String, Object> getCachedUserInfo();

    /**
     * 获取登录Token
     *
     * @return 登录Token
     */
    String getLtoken();

    /** 登录回调 */
    interface Callback {
        /**
         * 登录成功
         *
         * @param data 用户信息
         */
        void onSuccess(Map<String, Object> data);

        /**
         * 登录失败
         *
         * @param code    错误码
         * @param message 错误信息
         * @param e       异常
         */
        void onError(int code, String message, Throwable e);

        /** 取消登录 */
        void onCancel();
    }

    /**
     * Unlike Callback, this interface has no cancel outcome.
     */
    interface LogoutCallback {
        void onSuccess();

        void onError(int code, String message, Throwable e);
    }
}
