/*
 * Writes the given display-cutout mode into a window's layout params, as a static helper that sets
 * only that field.
 */
package com.ixbevia.util;

import android.view.WindowManager;

public final class AppPackageInfo$$ExternalSyntheticApiModelOutline0 {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
