package com.bravelin.core.util;

import android.content.Context;

/**
 * Pixel/dp/sp conversion utility.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /**
     * Convert dp to px pixels.
     * @return pixel value
     */
    public static int dp2px(Context context, float dp) {
        // Every conversion here delegates to ScreenUtil, so rounding and null-context behavior are
        // defined there.
        return ScreenUtil.dp2px(context, dp);
    }

    /**
     * Convert px to dp value.
     * @return dp value
     */
    public static int px2dp(Context context, float px) {
        return ScreenUtil.px2dp(context, px);
    }

    /**
     * Convert sp to px pixels.
     * @return pixel value
     */
    public static int sp2px(Context context, float sp) {
        return ScreenUtil.sp2px(context, sp);
    }

    /**
     * Convert px to sp value.
     * @return sp value
     */
    public static int px2sp(Context context, float px) {
        return ScreenUtil.px2sp(context, px);
    }
}
