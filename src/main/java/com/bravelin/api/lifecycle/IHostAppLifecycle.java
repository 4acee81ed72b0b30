package com.bravelin.api.lifecycle;

import android.app.Application;
import android.content.Context;

/**
 * Host Application lifecycle callbacks interface.
 */
public interface IHostAppLifecycle {
    /**
     * Host Application attachBaseContext callback.
     *
     * @param host Host Application
     * @param base Base context
     */
    void attachBaseContext(Application host, Context base);

    /**
     * Host Application onCreate callback.
     *
     * @param host Host Application
     */
    void onCreate(Application host);
}
