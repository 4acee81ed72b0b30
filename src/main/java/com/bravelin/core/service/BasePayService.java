/*
 * Wraps a subclass's doPay() so that any throwable it raises is logged and reported to the
 * callback as error -2 instead of escaping pay(). Subclasses override doPay(); without an override
 * the callback receives 501.
 */
package com.bravelin.core.service;

import com.bravelin.api.pay.IPayService;
import com.bravelin.core.log.LogUtils;

/**
 * 支付 Service 基类，统一日志与错误回调兜底。
 *
 * 子类实现 doPay() 即可。
 */
public abstract class BasePayService implements IPayService {

    @Override
    public final void pay(String prepareId, String productName, String amount, Callback callback) {
        // pay is final, so this catch covers every subclass; with a null callback the failure is
        // only logged.
        try {
            doPay(prepareId, productName, amount, callback);
        } catch (Throwable tr) {
            LogUtils.i(getClass().getSimpleName() + " pay failed: " + tr);
            if (null != callback) {
                callback.onError(-2, tr.toString(), tr);
            }
        }
    }

    @Override
    public boolean supports(String payType) {
        return false;
    }

    @Override
    public void release() {
        // 默认实现：无需释放资源
    }

    /** 子类真正的支付逻辑实现；默认回调 501 未实现 */
    protected void doPay(String prepareId, String productName, String amount, Callback callback) {
        if (null != callback) {
            callback.onError(501, getClass().getSimpleName() + " not implemented", null);
        }
    }
}
