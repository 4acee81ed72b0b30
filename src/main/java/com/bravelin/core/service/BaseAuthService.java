/*
 * Template base for login services: each public entry point is final, calls a protected do* hook,
 * and turns any Throwable into a log line plus a fallback result. Thrown failures reach callbacks
 * as onError with code -2, while the default login and silent login hooks answer with code 501.
 * The query methods fall back to false, an empty map or an empty string.
 */
package com.bravelin.core.service;

import com.bravelin.api.auth.IAuthService;
import com.bravelin.core.log.LogUtils;

import java.util.Collections;
import java.util.Map;

/**
 * 登录鉴权服务基类（模板方法）
 * <p>
 * 入口方法统一做异常兜底，各渠道只需覆写 doLogin/doSilentLogin/doLogout/doIsLoggedIn 等扩展点。
 * </p>
 */
public abstract class BaseAuthService implements IAuthService {

    // ================= 模板方法：稳定入口（final） =================

    @Override
    public final void login(Callback callback) {
        try {
            doLogin(callback);
        } catch (Throwable t) {
            LogUtils.i(getClass().getSimpleName() + " login failed: " + t);
            // The message is t.toString(), and the Throwable itself is passed along so the caller
            // can inspect it.
            if (callback != null) callback.onError(-2, t.toString(), t);
        }
    }

    @Override
    public final void silentLogin(Callback callback) {
        try {
            doSilentLogin(callback);
        } catch (Throwable t) {
            LogUtils.i(getClass().getSimpleName() + " silentLogin failed: " + t);
            if (callback != null) callback.onError(-2, t.toString(), t);
        }
    }

    @Override
    public final void logout() {
        // Delegates with a null callback, so a failure here is only logged.
        logout(null);
    }

    @Override
    public final void logout(LogoutCallback callback) {
        try {
            doLogout(callback);
        } catch (Throwable t) {
            LogUtils.i(getClass().getSimpleName() + " logout failed: " + t);
            if (callback != null) callback.onError(-2, t.toString(), t);
        }
    }

    @Override
    public final boolean isLoggedIn() {
        try {
            return doIsLoggedIn();
        } catch (Throwable t) {
            LogUtils.i(getClass().getSimpleName() + " isLoggedIn failed: " + t);
            return false;
        }
    }

    @Override
    public final Map<String, Object> getCachedUserInfo() {
        try {
            Map<String, Object> ret = doGetCachedUserInfo();
            // A hook that returns null is also mapped to the empty map, so callers never get null
            // from this method.
            return ret == null ? Collections.emptyMap() : ret;
        } catch (Throwable t) {
            LogUtils.i(getClass().getSimpleName() + " getCachedUserInfo failed: " + t);
            return Collections.emptyMap();
        }
    }

    @Override
    public final String getLtoken() {
        try {
            String ret = doGetLtoken();
            return ret == null ? "" : ret;
        } catch (Throwable t) {
            LogUtils.i(getClass().getSimpleName() + " getLtoken failed: " + t);
            return "";
        }
    }

    // ================= 子类扩展点 =================

    protected void doLogin(Callback callback) { notImplemented(callback); }

    protected void doSilentLogin(Callback callback) { notImplemented(callback); }

    protected void doLogout() { }

    /**
     * By default this runs the no-argument hook and then reports success; a subclass that
     * overrides this overload replaces that step, so doLogout() is no longer called unless the
     * override calls it.
     */
    protected void doLogout(LogoutCallback callback) {
        doLogout();
        if (callback != null) callback.onSuccess();
    }

    protected boolean doIsLoggedIn() { return false; }

    protected Map<String, Object> doGetCachedUserInfo() { return Collections.emptyMap(); }

    protected String doGetLtoken() { return ""; }

    // ================= 公共辅助 =================

    protected void notImplemented(Callback callback) {
        // Code 501 with a null Throwable separates a missing implementation from the -2 failures
        // thrown by a hook.
        if (callback != null) {
            callback.onError(501, getClass().getSimpleName() + " not implemented", null);
        }
    }
}
