/*
 * Splash screen that puts the window in full-screen mode on create, on resume and each time it
 * gets focus back. It starts the game-address request and tells the base splash class which
 * activity opens next and what share of the landscape screen the privacy dialog takes.
 */
package com.evtalix.connector;

import android.os.Bundle;

import com.bravelin.core.ui.AbstractSplashActivity;

public class SplashActivity extends AbstractSplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoFullscreenUtil.apply(this);
        // Fetches the current game address while the splash shows; BrowserActivity loads it.
        SDKConfig.requestGameUrl(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DemoFullscreenUtil.apply(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied only when focus comes back, e.g. after a system dialog or app switch.
        if (hasFocus) {
            DemoFullscreenUtil.apply(this);
        }
    }

    // 游戏主入口
    @Override
    public String getMainActivityClassName() {
        // A plain string not checked by the compiler, so it must match BrowserActivity's full name
        // after any rename or package move.
        return "com.evtalix.connector.BrowserActivity";
    }

    // 隐私弹窗横屏时高度占比（0~1）
    @Override
    public float getPrivacyDialogLandscapeHeightRatio() {
        return 0.86F;
    }

    // 隐私弹窗横屏时宽度占比（0~1）
    @Override
    public float getPrivacyDialogLandscapeWidthRatio() {
        return 0.72F;
    }
}
