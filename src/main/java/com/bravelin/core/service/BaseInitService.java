/*
 * Template base for SDK init: requestInit rejects a null context with code -1, runs doRequestInit,
 * and reports any Throwable as code -2. The default hook hands off to SharedInitDispatcher and
 * reports 501 only when that call returns false.
 */
package com.bravelin.core.service;

import android.content.Context;

import com.bravelin.api.init.IInitService;
import com.bravelin.core.log.LogUtils;

import java.util.Map;

/**
 * 初始化基类（模板方法）
 * <p>
 * 统一处理 context 判空、异常兜底与日志，具体初始化由 doRequestInit 完成。
 * </p>
 */
public abstract class BaseInitService implements IInitService {

    @Override
    public final void requestInit(Context context, Map<String, String> params, Callback cb) {
        if (context == null) {
            if (cb != null) cb.onError(-1, "context is null", null);
            return;
        }
        try {
            doRequestInit(context, params, cb);
        } catch (Throwable t) {
            LogUtils.i(getClass().getSimpleName() + " init failed: " + t);
            if (cb != null) cb.onError(-2, t.toString(), t);
        }
    }

    protected void doRequestInit(Context context, Map<String, String> params, Callback cb) {
        // 默认交给 SharedInitDispatcher 处理，具体渠道可覆写
        if (SharedInitDispatcher.dispatch(context, params, cb)) {
            // A true result from dispatch ends the method without touching cb.
            return;
        }
        if (cb != null) {
            cb.onError(501, getClass().getSimpleName() + " not implemented", null);
        }
    }
}
