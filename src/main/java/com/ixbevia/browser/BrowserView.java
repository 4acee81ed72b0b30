/*
 * Stacks H5WebView layers in one FrameLayout, where the list index equals a layer's level. Level 0
 * is built in the constructor. A window.open from layer n builds layer n+1 and hides layer n,
 * while a window close or a back step with no history removes the top layer and shows the one
 * below it. Script calls and the user-agent query go only to the topmost visible layer. Lifecycle
 * and activity-result calls go to every layer, visible or not.
 */
package com.ixbevia.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixbevia.util.AppPackageInfo;
import com.ixbevia.util.H5GameLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 承载多层 H5WebView 的容器，每一层对应一个窗口。
 */

public class BrowserView extends FrameLayout {

    //JS 调用前缀
    private final  String HEAD_JAVASCRIPT = "javascript:";

    //WebView 容器，每一层都是一个 WebView。
    private List<H5WebView> webViewList = new ArrayList<>();
    /**
     * Inserted into the user-agent suffix that every layer gets when it is built.
     */
    private final String SDK_TAG;

    /**
     * Level 0 is built here, so the list is never empty after construction unless goBack or
     * onCloseWebView removes that layer.
     */
    public BrowserView(final Activity activity,String sdk_tag) {
        super(activity,null);
        setBackgroundColor(Color.BLACK); //设置背景为黑色
        // A translucent window format lets the transparent WebView backgrounds show what lies
        // beneath instead of an opaque surface.
        activity.getWindow().setFormat(PixelFormat.TRANSPARENT);
        SDK_TAG = sdk_tag;
        setFitsSystemWindows(false);          // 不让 FrameLayout 因 fitsSystemWindows 在底部插入任何空白高度
        setClipChildren(false);               // 允许子 view 突破边界
        setClipToPadding(false);              // 同上，不按 padding 区域裁剪子view
        buildH5WebView(activity,0);
    }

    //创建并返回一个新的 H5WebView 实例,每次创建WebView都会添加到列表中并初始化。
    private H5WebView buildH5WebView(final Activity activity, final int level){

        if (webViewList == null){
            webViewList = new ArrayList<>();
        }

        //窗口变化监听器
        WindowchangeListener windowchangeListener = new WindowchangeListener() {

            // Each layer gets its own listener instance, but they all share this container's list
            // and the activity captured at build time.
            @Override
            public boolean onShowWebView(int level,Message resultMsg) {
                H5GameLog.showLogI("WindowchangeListence - onShowWebView level:" + level);
                if (webViewList != null) {
                    // Builds the child at level+1 and inserts it at that list index. The child
                    // gets its own listener, so it can open further windows in turn.
                    H5WebView webView = buildH5WebView(activity,level + 1);
                    //这个是 WebView 中描述 window 逻辑的内部类，这里要把新创建的WebView赋值给它，它将在执行 resultMsg.sendToTarget()的时候回调赋值的信息
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    // setWebView must come before sendToTarget, because sending the message is
                    // what makes the engine attach the new window to the WebView held in the
                    // transport.
                    transport.setWebView(webView);
                    resultMsg.sendToTarget();
                    // Hiding the opener leaves the child as the topmost visible layer. That layer
                    // is the one callEvaluateJavascript and getUserAgentString pick.
                    webViewList.get(level).setVisibility(View.GONE);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCloseWebView(int level) {
                H5GameLog.showLogI("WindowchangeListence - onCloseWebView level:" + level);
                // The size check keeps level a valid index. For example, with layers 0, 1 and 2,
                // closing level 2 shows layer 1 and leaves the list as [0, 1].
                if (webViewList != null && webViewList.size() >= level + 1) {
                    //让现在显示的webview的下一层（level - 1）可见
                    if (level - 1 >= 0)
                    webViewList.get(level - 1).setVisibility(View.VISIBLE);
                    //将当前的level的webview移除
                    removeView(webViewList.remove(level));
                    return true;
                }
                return false;
            }
        };

        // The level given to the view is the same number it receives back in listener callbacks,
        // so it must match its list position.
        H5WebView webView = new H5WebView(activity,level);
        webView.setWindowChangeListener(windowchangeListener);
        webView.setAlpha(1);
        webView.setVisibility(View.VISIBLE);
        // Insert by index, not append, keeps the index equal to the level. That only holds while
        // level is at most the current size.
        webViewList.add(level,webView);
        setUserAgentString(webView);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // With margins of -8 on every side and MATCH_PARENT, the WebView extends 8 px past each
        // container edge. The container's disabled child clipping lets that overflow draw.
        layoutParams.leftMargin = -8;
        layoutParams.rightMargin = -8;
        layoutParams.topMargin = -8;
        layoutParams.bottomMargin = -8;
        layoutParams.gravity = Gravity.CENTER;  // 保持居中
        addView(webView,layoutParams);
        return webView;
    }

    //向每一层 WebView 注入同一个 JS 接口对象
    public void addJavascriptInterface(Object object, String name) {
        // Only layers that exist at call time get the interface. Layers built later by window.open
        // do not receive it from here.
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                H5WebView webView = webViewList.get(i - 1);
                webView.addJavascriptInterface(object, name);
            }
        }
    }

    //生成独立使用的 User-Agent 串
    private String generateUniqueUserAgent(){
        // With a tag of "abc", this yields a fixed marker, "-abc/1.0", then target SDK, package
        // name, version code and version name inside parentheses. The leading and trailing spaces
        // keep it apart from the default string it is appended to.
        String uniqueUserAgent = " QMH5GAME"+ "-" + SDK_TAG + "/" + "1.0"
                        + " (targetSdkVersion " + AppPackageInfo.getTargetSdkVersion()
                        + "; PackageName " + AppPackageInfo.getPackageName()
                        + "; VersionCode " + AppPackageInfo.getVersionCode()
                + "; VersionName " + AppPackageInfo.getVersionName()
                        + "; ) ";
        H5GameLog.showLogI("generateUniqueUserAgent:" + uniqueUserAgent);
        return uniqueUserAgent;
    }

    private void setUserAgentString(H5WebView webView){
        if (webView == null){
            return;
        }
        String userAgentString = webView.getSettings().getUserAgentString();
        // The suffix is appended to the layer's own default user agent, once per build. Each
        // layer's string therefore differs from the default only by this suffix.
        webView.getSettings().setUserAgentString(userAgentString + generateUniqueUserAgent());
        H5GameLog.showLogW("userAgentString New:" + webViewList.get(0).getSettings().getUserAgentString());
    }

    /**
     * Scans from the top layer down and returns the first visible one's user agent. It returns an
     * empty string when no layer is visible.
     */
    public String getUserAgentString(){
        String userAgent = "";
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                H5WebView webView = webViewList.get(i - 1);
                if (webView.getVisibility() == VISIBLE) {
                    userAgent = webView.getSettings().getUserAgentString();
                    break;
                }
            }
        }
        return userAgent;
    }


    //JS交互
    public void callEvaluateJavascript(final String methodAndParameters) {
        // Only the topmost visible layer receives the call. The "javascript:" prefix parses as a
        // JS statement label, so the rest of the text still runs as script.
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                final H5WebView webView = webViewList.get(i - 1);
                if (webView.getVisibility() == VISIBLE) {  //当前可见的webview
                    //post：将JS调用交给主线程执行
                    post(new Runnable() {
                        @Override
                        public void run() {
                            H5GameLog.showLogV("callEvaluateJavascript >> evaluateJavascript:" + HEAD_JAVASCRIPT + methodAndParameters);
                            webView.evaluateJavascript(HEAD_JAVASCRIPT + methodAndParameters, null);
                        }
                    });
                    break;
                }
            }
        }
    }


    /**
     * There is no break here, unlike callEvaluateJavascript, so every visible layer loads the URL.
     * Normally only the top layer is visible.
     */
    public void loadUrl(String url) {
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                H5WebView webView = webViewList.get(i - 1);
                if (webView.getVisibility() == VISIBLE) {
                    webView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Tries page history first, then closes the top layer. For example, with layers [0, 1] and no
     * history in layer 1, layer 0 is shown, layer 1 is removed, and the method returns true. Level
     * 0 with no history falls through and returns false, leaving the caller to handle back.
     */
    public boolean goBack() {
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size() - 1; i >= 0; i--) {
                H5WebView webView = webViewList.get(i);
                if (webView.getVisibility() == VISIBLE) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else {
                        if (i - 1 >= 0) {
                            webViewList.get(i - 1).setVisibility(VISIBLE);
                        }
                        if (i > 0) {
                            removeView(webView);
                            webViewList.remove(i);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resumes every layer, hidden ones included, from top to bottom. onPause below follows the
     * same pattern.
     */
    public void onResume() {
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                webViewList.get(i - 1).onResume();
            }
        }
    }

    public void onPause() {
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                webViewList.get(i - 1).onPause();
            }
        }
    }

    /**
     * Destroys each WebView but leaves them in the list and in the view tree, so the container
     * must not be reused after this.
     */
    public void onDestroy() {
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                webViewList.get(i - 1).destroy();
            }
        }
    }

    /**
     * Every layer receives the result. Each one ignores a request code that isn't its own and
     * delivers only the file callback it has pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                webViewList.get(i - 1).onFileChooserResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void setAlpha(final float alpha) {
        if (webViewList != null && !webViewList.isEmpty()) {
            for (int i = webViewList.size(); i > 0; i--) {
                final H5WebView webView = webViewList.get(i - 1);
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setAlpha(alpha);
                        H5GameLog.showLogD("executed recoveryWebViewAlpha setAlpha -> view.getId:" + webView.getId());
                    }
                }, 500);
            }
        }
    }

    //WebView弹窗窗口变化监听器
    public interface WindowchangeListener{
        /**
         * Returns true when a child layer was built and handed to the engine through resultMsg.
         * False makes H5WebView fall back to default window handling.
         */
        boolean onShowWebView(int level,Message resultMsg);
        /**
         * level is the closing layer's own index. The return value is ignored by H5WebView.
         */
        boolean onCloseWebView(int level);
    }
}
