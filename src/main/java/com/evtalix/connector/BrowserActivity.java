/*
 * Builds a fullscreen, edge-to-edge window around a BrowserView and exposes an SDKFunction object
 * to the page's JavaScript. It then loads the game URL from the "game_url" preference or, when
 * that is empty, from the game_url string resource. Lifecycle, intent, result, configuration and
 * save-state callbacks go to BraveLinSDK, and resume, pause, destroy and activity results also
 * reach the BrowserView. A back press is offered to BraveLinSDK first, then to the page history,
 * then to SDKFunction's exit dialog. System bars are hidden again on every touch and each time the
 * window regains focus.
 */
package com.evtalix.connector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixbevia.browser.BrowserApi;
import com.ixbevia.browser.BrowserView;
import com.ixbevia.util.AndroidBug5497Workaround;
import com.ixbevia.util.AppPackageInfo;
import com.ixbevia.util.BackgroundUtil;
import com.ixbevia.util.FbKeystoreUtil;
import com.ixbevia.util.H5GameLog;
import com.ixbevia.util.SharedPreferencesControl;
import com.bravelin.core.BraveLinSDK;

/**
 * Hosts the game web view and forwards each lifecycle callback to BraveLinSDK.
 */
public class BrowserActivity extends Activity {
    private final String TAG = BrowserActivity.class.getSimpleName();
    public SDKFunction sdkFunction;
    public BrowserView browserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BraveLinSDK.onMainActivityCreated(this, savedInstanceState);
        AppPackageInfo.init(this);
        H5GameLog.setDebug(1);
        FbKeystoreUtil.getKeyHashes(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Window window = this.getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));
        // These first flags hide only the navigation bar; hideSystemUi adds LAYOUT_STABLE and
        // IMMERSIVE_STICKY once the window gains focus or is touched.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flag);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), BackgroundUtil.makeBackgroundBitmap(this, R.mipmap.main_bg, true, true)));

        // layoutInDisplayCutoutMode exists from API 28 on, so older releases skip this block;
        // SHORT_EDGES lets the window extend into a display cutout on the short edges.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Created before the BrowserView so it can be registered as the page's JavaScript
        // interface before any URL loads; onBackPressed later uses the same object.
        sdkFunction = new SDKFunction(this);

        browserView = new BrowserView(this, "SFGame");
        // The page reaches sdkFunction under "SFGame", the same string as
        // SDKConfig.JavascriptPrefix.
        browserView.addJavascriptInterface(sdkFunction, "SFGame");
        BrowserApi.getInstance().init(browserView);

        // Turning off system-window fitting and child clipping on the decor and content views lets
        // the page draw under the translucent status bar and hidden navigation bar rather than
        // being inset.
        getWindow().getDecorView().setFitsSystemWindows(false);
        ((ViewGroup) getWindow().getDecorView()).setClipChildren(false);
        ((ViewGroup) getWindow().getDecorView()).setClipToPadding(false);

        setContentView(browserView);

        ViewGroup contentViewGroup = findViewById(android.R.id.content);
        if (contentViewGroup != null) {
            contentViewGroup.setClipChildren(false);
            contentViewGroup.setClipToPadding(false);
        }
        AndroidBug5497Workaround.assistActivity(this);

        // Same lookup as SDKConfig.getRealGameUrl: a URL saved by SDKConfig.requestGameUrl wins
        // over the resource, and an empty saved value counts as none.
        String url = SharedPreferencesControl.getString(this, "game_url", "");
        if (!TextUtils.isEmpty(url)) {
            H5GameLog.showLogI("GameActivity -> loadUrl : SharedPreferences GameUrl : " + url);
        } else {
            url = getResources().getString(R.string.game_url);
            H5GameLog.showLogI("GameActivity -> loadUrl : getResources GameUrl : " + url);
        }
        String loadUrl;
        // A millisecond timestamp is appended so every launch requests a distinct URL:
        // "index.html" becomes "index.html?ts=<millis>", while "index.html?v=2" becomes
        // "index.html?v=2&ts=<millis>".
        if (url.contains("?")) {
            loadUrl = url + "&ts=" + System.currentTimeMillis();
        } else {
            loadUrl = url + "?ts=" + System.currentTimeMillis();
        }
        browserView.loadUrl(loadUrl);
        H5GameLog.Toast(getBaseContext(), "H5 Game Url : " + url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BraveLinSDK.onMainActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browserView != null)
            browserView.onResume();
        BraveLinSDK.onMainActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // BraveLinSDK is notified before super.onPause, and the BrowserView is paused only after
        // both.
        BraveLinSDK.onMainActivityPaused(this);
        super.onPause();
        if (browserView != null)
            browserView.onPause();
    }

    @Override
    protected void onStop() {
        BraveLinSDK.onMainActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {

        if (browserView != null)
            browserView.onDestroy();
        BraveLinSDK.clearLogoutListener();
        BraveLinSDK.onMainActivityDestroyed(this);
        super.onDestroy();
        // Ending the process after destroy means static state, such as SDKConfig's flags, starts
        // again from its initial values on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BraveLinSDK.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        browserView.onActivityResult(requestCode, resultCode, data);
        BraveLinSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are not passed to BraveLinSDK or the BrowserView; only the default
        // handling runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi(this.getWindow());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BraveLinSDK.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        BraveLinSDK.onMainActivitySaveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (BraveLinSDK.onBackPressed(this)) {
            return;
        }
        if (browserView != null && browserView.goBack()) {
            return;
        }
        // sdkFunction is assigned in onCreate, so while it is set the exit dialog replaces the
        // default finish and super.onBackPressed is not reached.
        if (sdkFunction != null) {
            sdkFunction.exitDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every touch before normal dispatch, re-applying the hide flags in case the bars
        // were revealed.
        hideSystemUi(this.getWindow());
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A null window is left unchanged. With IMMERSIVE_STICKY a swipe shows the bars only for a
     * while, and LAYOUT_STABLE keeps layout insets fixed as the bars come and go.
     */
    public void hideSystemUi(Window window) {
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flag);
    }
}
