/*
 * Converts between pixels and density-independent or scaled units, and reads screen size and
 * status bar height from the context's resources. Every metric helper goes through getMetrics and
 * returns 0 when the context is null.
 */
package com.bravelin.core.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕相关工具（px/dp/sp、宽高、状态栏高度）。
 * - 无反射
 * - Context 为 null 时返回 0
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    public static int getWidthPx(Context ctx) {
        DisplayMetrics dm = getMetrics(ctx);
        return dm == null ? 0 : dm.widthPixels;
    }

    public static int getHeightPx(Context ctx) {
        DisplayMetrics dm = getMetrics(ctx);
        return dm == null ? 0 : dm.heightPixels;
    }

    public static float getDensity(Context ctx) {
        DisplayMetrics dm = getMetrics(ctx);
        return dm == null ? 0f : dm.density;
    }

    public static int dp2px(Context ctx, float dp) {
        DisplayMetrics dm = getMetrics(ctx);
        // Adding 0.5 before the cast rounds to nearest for non-negative input: 10 dp at density
        // 2.75 gives 27.5 + 0.5, cast to 28 px.
        return dm == null ? 0 : (int) ((dp * dm.density) + 0.5f);
    }

    public static int px2dp(Context ctx, float px) {
        DisplayMetrics dm = getMetrics(ctx);
        return dm == null ? 0 : (int) ((px / dm.density) + 0.5f);
    }

    public static int sp2px(Context ctx, float sp) {
        DisplayMetrics dm = getMetrics(ctx);
        // scaledDensity includes the user's font scale, so sp results follow the system text size
        // setting.
        return dm == null ? 0 : (int) ((sp * dm.scaledDensity) + 0.5f);
    }

    public static int px2sp(Context ctx, float px) {
        DisplayMetrics dm = getMetrics(ctx);
        return dm == null ? 0 : (int) ((px / dm.scaledDensity) + 0.5f);
    }

    public static int getStatusBarHeight(Context ctx) {
        if (ctx == null) return 0;
        int result = 0;
        // The height comes from the framework dimen status_bar_height; if that lookup yields no
        // id, 0 is returned.
        int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resId);
        }
        return result;
    }

    private static DisplayMetrics getMetrics(Context ctx) {
        if (ctx == null) return null;
        return ctx.getResources().getDisplayMetrics();
    }
}
