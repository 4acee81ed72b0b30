/*
 * Application-level lifecycle hooks registered for the official channel; both callbacks only write
 * an info log line.
 */
package com.bravelin.channel.official.core;

import android.app.Application;
import android.content.Context;

import com.bravelin.api.lifecycle.IHostAppLifecycle;
import com.bravelin.core.log.LogUtils;

public class OfficialAppLifecycle implements IHostAppLifecycle {
    @Override
    public void attachBaseContext(Application application, Context base) {
        LogUtils.i("OfficialAppLifecycle.attachBaseContext");
    }

    @Override
    public void onCreate(Application application) {
        LogUtils.i("OfficialAppLifecycle.onCreate");
    }
}
