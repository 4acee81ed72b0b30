/*
 * Null-tolerant helpers that set a view's visibility or padding.
 */
package com.bravelin.core.util;

import android.content.Context;
import android.view.View;

/**
 * View 基础操作封装（visibility/padding）。
 * - 不做反射
 * - 空 view 直接返回
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    public static void setVisible(View v, boolean visible) {
        if (v == null) return;
        // false yields INVISIBLE, which keeps the view's layout space, whereas setGone(v, true)
        // frees it.
        v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setGone(View v, boolean gone) {
        if (v == null) return;
        v.setVisibility(gone ? View.GONE : View.VISIBLE);
    }

    public static void setPaddingDp(View v, float leftDp, float topDp, float rightDp, float bottomDp) {
        if (v == null) return;
        Context ctx = v.getContext();
        // Each side is converted from dp separately through DensityUtil with the view's own
        // context before one setPadding call.
        int l = DensityUtil.dp2px(ctx, leftDp);
        int t = DensityUtil.dp2px(ctx, topDp);
        int r = DensityUtil.dp2px(ctx, rightDp);
        int b = DensityUtil.dp2px(ctx, bottomDp);
        v.setPadding(l, t, r, b);
    }
}
