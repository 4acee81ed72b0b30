/*
 * Init contract: requestInit takes a context and string config map, then reports an InitResult or
 * an error code, stage and throwable.
 */
package com.bravelin.api.init;

import android.content.Context;

import java.util.Map;

public interface IInitService {
    interface Callback {
        void onSuccess(InitResult result);
        void onError(int code, String stage, Throwable throwable);
    }

    void requestInit(Context appContext, Map<String, String> config, Callback callback);
}
