package com.bravelin.api.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Host Activity lifecycle callbacks interface.
 */
public interface IHostLifecycle {
    /**
     * Host Activity onCreate callback.
     *
     * @param host Host Activity
     */
    void onCreate(Activity host);

    /**
     * Host Activity onNewIntent callback.
     *
     * @param host Host Activity
     */
    void onNewIntent(Activity host, Intent intent);

    /**
     * Host Activity onStart callback.
     *
     * @param host Host Activity
     */
    void onStart(Activity host);

    /**
     * Host Activity onStop callback.
     *
     * @param host Host Activity
     */
    void onStop(Activity host);

    /**
     * Host Activity onBackPressed callback.
     *
     * @param host Host Activity
     * @return true if handled, false otherwise
     */
    boolean onBackPressed(Activity host);

    /**
     * Host Activity onResume callback.
     *
     * @param host Host Activity
     */
    void onResume(Activity host);

    /**
     * Host Activity onPause callback.
     *
     * @param host Host Activity
     */
    void onPause(Activity host);

    /**
     * Host Activity onDestroy callback.
     *
     * @param host Host Activity
     */
    void onDestroy(Activity host);

    /**
     * Host Activity onActivityResult callback.
     *
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Result data
     */
    void onActivityResult(Activity host, int requestCode, int resultCode, Intent data);



    /**
     * Host Activity onSaveInstanceState callback.
     *
     * @param outState State bundle
     */
    void onSaveInstanceState(Activity host, Bundle outState);

    /**
     * Host Activity onConfigurationChanged callback.
     *
     * @param newConfig New configuration
     */
    void onConfigurationChanged(Activity host, Configuration newConfig);
}
