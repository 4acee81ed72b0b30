/*
 * Puts an activity's window into fullscreen through a single static call, apply, which keeps no
 * state between calls. The window flag, the cutout mode on API 28 and later, and the decor view's
 * system UI flags are each set in turn on the same window.
 */
package com.evtalix.connector;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hides the status and navigation bars, and lets content use the display cutout from API 28.
 */
public final class DemoFullscreenUtil {

    private DemoFullscreenUtil() {
    }

    public static void apply(Activity activity) {
        // A null activity, or one without a window yet, is left alone rather than failing.
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are changed on the object and then set back, because a change to
            // layoutInDisplayCutoutMode only takes effect through setAttributes.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        // LAYOUT_STABLE and the LAYOUT_ flags let content lie under the bars without reflowing
        // when they show. IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide
        // again.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
