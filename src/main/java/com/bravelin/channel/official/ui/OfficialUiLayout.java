/*
 * Sizes the root layout params of the login, account and real-name panels for the current
 * orientation. It uses dimen resources looked up by name when the host provides them, and fixed dp
 * values otherwise. Each apply method sets the width and horizontal margins, and the account panel
 * also sets the height. Each returns without changes when either argument is null.
 */
package com.bravelin.channel.official.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.bravelin.channel.official.core.OfficialUiOrientation;
import com.bravelin.core.util.ResourcesUtil;

/**
 * 官方通道 UI 布局计算。
 */
public final class OfficialUiLayout {

    private OfficialUiLayout() {
    }

    /**
     * 登录框：
     * <ul>
     *     <li>竖屏：根宽为 {@link ViewGroup.LayoutParams#MATCH_PARENT}，左右边距
     *     {@code bravelin_login_bg_margin}</li>
     *     <li>横屏：根宽 {@code bravelin_login_land_width}，左右边距同上</li>
     * </ul>
     *
     * @param lp 面板根布局的 {@code MarginLayoutParams}
     */
    public static void applyLoginPanelLayout(Context context,
                                             ViewGroup.MarginLayoutParams lp) {
        if (context == null || lp == null) {
            return;
        }
        // The dp fallback is computed even when the dimen exists. Both orientations use the same
        // margin; only the width differs.
        final int marginPx = resolveDimenPx(context, "bravelin_login_bg_margin", dp(context, 20));
        if (OfficialUiOrientation.isLandscape(context)) {
            lp.width = resolveDimenPx(context, "bravelin_login_land_width", dp(context, 400));
            lp.leftMargin = marginPx;
            lp.rightMargin = marginPx;
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.leftMargin = marginPx;
            lp.rightMargin = marginPx;
        }
    }

    /**
     * 账户面板：横屏宽高取 dimen 配置；竖屏 350 / 440 dp；左右边距为 0。
     */
    public static void applyAccountPanelLayout(Context context,
                                               ViewGroup.MarginLayoutParams lp) {
        if (context == null || lp == null) {
            return;
        }
        if (OfficialUiOrientation.isLandscape(context)) {
            lp.width = resolveDimenPx(context, "bravelin_account_center_width", dp(context, 500));
            lp.height = resolveDimenPx(context, "bravelin_account_center_height", dp(context, 340));
            lp.leftMargin = 0;
            lp.rightMargin = 0;
        } else {
            // Portrait sizes are fixed dp values and are not read from resources.
            lp.width = dp(context, 350);
            lp.height = dp(context, 440);
            lp.leftMargin = 0;
            lp.rightMargin = 0;
        }
    }

    /**
     * 实名面板：横屏宽度取 {@code bravelin_login_land_width}，竖屏 350dp；左右边距 30dp。
     */
    public static void applyFuseRealNamePanelLayout(Context context,
                                                    ViewGroup.MarginLayoutParams lp) {
        if (context == null || lp == null) {
            return;
        }
        if (OfficialUiOrientation.isLandscape(context)) {
            lp.width = resolveDimenPx(context, "bravelin_login_land_width", dp(context, 400));
        } else {
            lp.width = dp(context, 350);
        }
        // The margins are the same in both orientations; only the width depends on orientation.
        lp.leftMargin = dp(context, 30);
        lp.rightMargin = dp(context, 30);
    }

    /**
     * Returns the fallback when the name resolves to id 0 or when reading the dimension throws.
     */
    private static int resolveDimenPx(Context context, String dimenName,
                                      int fallbackPx) {
        int resId = ResourcesUtil.getDimenId(context, dimenName);
        if (resId == 0) {
            return fallbackPx;
        }
        try {
            return context.getResources().getDimensionPixelSize(resId);
        } catch (Throwable ignored) {
            return fallbackPx;
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer. For example, 20 dp at density 2.625
     * gives 52.5 + 0.5 = 53.0, which truncates to 53 px.
     */
    private static int dp(Context context, int dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
