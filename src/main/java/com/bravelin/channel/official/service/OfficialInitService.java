/*
 * Wraps the channel SDK init with run-log reporting: it records launch and call start once, marks
 * the call as in progress, then forwards the SDK result to the caller after logging done or error.
 */
package com.bravelin.channel.official.service;

import android.content.Context;

import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.core.service.BaseInitService;

import java.util.Map;

public class OfficialInitService extends BaseInitService {
    @Override
    protected void doRequestInit(Context context, Map<String, String> extras, IInitService.Callback callback) {
        OfficialRunLogCollector.get().reportInitLaunchStartOnce();
        OfficialRunLogCollector.get().reportInitCallStartOnce();
        OfficialRunLogCollector.get().reportInitCallDoing();
        OfficialSdk.init(context, extras, new IInitService.Callback() {
            @Override
            public void onSuccess(InitResult result) {
                OfficialRunLogCollector.get().reportInitCallDone();
                // Only success reports launch done; the error path logs just the call error.
                OfficialRunLogCollector.get().reportInitLaunchDoneOnce();
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                // The log gets the throwable's text when the message is null or empty, but the
                // caller still receives the original message, which may be null.
                String err = message == null ? "" : message;
                if (tr != null && err.isEmpty()) {
                    err = tr.toString();
                }
                OfficialRunLogCollector.get().reportInitCallError(err);
                if (callback != null) {
                    callback.onError(code, message, tr);
                }
            }
        });
    }
}
