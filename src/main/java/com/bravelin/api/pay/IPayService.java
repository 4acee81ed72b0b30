/*
 * Payment contract: supports checks a channel; pay takes channel, order id and payload and reports
 * success data, cancellation or a staged error; release is teardown.
 */
package com.bravelin.api.pay;

import java.util.Map;

public interface IPayService {
    boolean supports(String channel);

    interface Callback {
        void onSuccess(Map<String, Object> data);

        void onCancel();

        void onError(int code, String stage, Throwable err);
    }

    void pay(String channel, String orderId, String payload, Callback callback);

    void release();
}
