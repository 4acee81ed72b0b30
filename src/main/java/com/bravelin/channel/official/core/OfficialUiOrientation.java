/*
 * Caches whether the UI is in landscape in two volatile static flags shared across threads. The
 * update methods read the current configuration and overwrite the cache, while isLandscape reads a
 * context only when nothing has been cached yet.
 */
package com.bravelin.channel.official.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public final class OfficialUiOrientation {
    private static volatile boolean landscape = false;
    private static volatile boolean initialized = false;

    private OfficialUiOrientation() {
    }

    public static void updateFromActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        updateFromContext(activity);
    }

    public static void updateFromContext(Context context) {
        if (context == null) {
            return;
        }
        // Any orientation other than landscape, including undefined, is stored as false.
        landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        initialized = true;
    }

    public static boolean isLandscape(Context context) {
        // After the first update, the context argument is ignored, so a rotation is seen only
        // after an update call. A null context here leaves the cache uninitialized and returns
        // false.
        if (!initialized) {
            updateFromContext(context);
        }
        return landscape;
    }
}
