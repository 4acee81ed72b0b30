/*
 * Shows a payment web page in a full-screen, transparent WebView, then polls the server for the
 * order result and reports success, failure, cancellation or error through OfficialUiDispatcher.
 * Intent extras seed the pay URL, query URL, prepare id and transaction number. Page navigations,
 * messages from the injected script and the two JavaScript interfaces can later fill in the
 * transaction number or replace the query URL. Every close path (back key, close clicks, bridge
 * actions) goes through requestCloseAndQuery, which finishes the activity and starts a background
 * polling thread. A main-frame load error reports an error at once and skips polling. The volatile
 * closing flag lets only the first close or load error take effect.
 */
package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bravelin.channel.official.core.OfficialNetworkCompat;
import com.bravelin.channel.official.core.OfficialRequestCache;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.DeviceInfoUtil;
import com.bravelin.network.HttpMethod;
import com.bravelin.network.NetworkDispatcher;
import com.bravelin.network.SFGameRequest;
import com.bravelin.network.SFGameResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds per-payment state in instance fields that the UI thread, the JavaScript bridge callbacks
 * and the polling thread all read and write, which is why the flags and query results are
 * volatile.
 */
public final class OfficialPayWebActivity extends Activity {

    /**
     * Extra keys written by createIntent and read back in onCreate; both sides must use the same
     * keys.
     */
    private static final String EXTRA_PAY_URL = "official_pay_web_url";
    private static final String EXTRA_QUERY_URL = "official_pay_query_url";
    private static final String EXTRA_PREPARE_ID = "official_pay_prepare_id";
    private static final String EXTRA_TRANS_NO = "official_pay_trans_no";
    /**
     * Diagnostic tag for android.util.Log error-level lines that mark close requests and final
     * query outcomes, separate from LogUtils output.
     */
    private static final String PAY_DIAG_TAG = "sfgame-paydiag";

    /**
     * Attempts run with retry values 0 through 20, so up to 21 query rounds with 20 sleeps of 2 s,
     * about 40 s of waiting plus request time, before a pending result is treated as final.
     */
    private static final int QUERY_MAX_RETRY = 20;
    private static final long QUERY_RETRY_INTERVAL_MS = 2000L;
    /**
     * Fixed transinfo endpoint, asked first on every round; the per-order queryUrl is only
     * consulted when this call returns PENDING.
     */
    private static final String TRANSINFO_QUERY_URL = "https://trans.payvendor.example/query/v1/transinfo";

    /**
     * PENDING covers real pending statuses and also missing tokens, network errors, non-success
     * codes and unparsable bodies, so it always means "ask again" until retries run out.
     */
    private enum QueryState {
        SUCCESS,
        FAIL,
        PENDING
    }

    private WebView webView;
    private Context appContext;
    private String payUrl = "";
    private String queryUrl = "";
    private String prepareId = "";
    private String transNo = "";

    /**
     * querying stops two polling threads running at once; closing makes close and load-error
     * handling one-shot; loadErrorHandled marks that an error was already reported;
     * paymentAppLaunched is set after an external app is started and cleared on the next resume.
     */
    private volatile boolean querying;
    private volatile boolean closing;
    private volatile boolean loadErrorHandled;
    private volatile boolean paymentAppLaunched;
    /**
     * Integer.MIN_VALUE means no response has been parsed yet; after retries run out this sentinel
     * separates "never got an answer" (reported as cancel) from "server answered with an error
     * code" (reported as error).
     */
    private volatile int lastQueryCode = Integer.MIN_VALUE;
    private volatile String lastQueryMsg = "";

    /**
     * Null arguments are stored as empty strings, so onCreate only has to deal with missing extras
     * when the activity was started with some other intent.
     */
    public static Intent createIntent(
            Context context,
            String payUrl,
            String queryUrl,
            String prepareId,
            String transNo) {
        Intent intent = new Intent(context, OfficialPayWebActivity.class);
        intent.putExtra(EXTRA_PAY_URL, payUrl == null ? "" : payUrl);
        intent.putExtra(EXTRA_QUERY_URL, queryUrl == null ? "" : queryUrl);
        intent.putExtra(EXTRA_PREPARE_ID, prepareId == null ? "" : prepareId);
        intent.putExtra(EXTRA_TRANS_NO, transNo == null ? "" : transNo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView; the window flags that follow clear dimming and go
        // full screen so the page can overlay the previous screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
            // On API 28 and later, short-edges cutout mode lets the transparent page draw into the
            // display cutout area as well.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }
        this.payUrl = normalizeUrl(valueOf(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PAY_URL)).trim());
        this.queryUrl = normalizeUrl(valueOf(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_QUERY_URL)).trim());
        this.prepareId = valueOf(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_PREPARE_ID)).trim();
        this.transNo = valueOf(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_TRANS_NO)).trim();
        this.appContext = getApplicationContext();

        // Without a pay URL nothing can load, so error -2 is reported and the method returns
        // before any WebView is created; onDestroy then finds webView null.
        if (TextUtils.isEmpty(payUrl)) {
            OfficialUiDispatcher.notifyPayError(prepareId, -2, "支付地址为空");
            finish();
            return;
        }

        this.webView = new WebView(this);
        // The WebView, the root layout and the page content are all made transparent so the
        // payment UI appears over whatever is behind the activity.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The injected script calls both names, webUtils.payClose and
        // SFGameAndroidBridge.postMessage, so renaming either interface breaks the close hook and
        // the message shim.
        this.webView.addJavascriptInterface(new WebUtilsBridge(), "webUtils");
        this.webView.addJavascriptInterface(new SFGAMEBridge(), "SFGameAndroidBridge");
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null) {
                    // Page console output is copied to LogUtils, which also surfaces the injected
                    // script's "__sf_xhr_commit__" and "__sf_bridge_post__" diagnostics.
                    LogUtils.i("OfficialPayWebActivity console "
                            + consoleMessage.messageLevel()
                            + " " + consoleMessage.sourceId()
                            + ":" + consoleMessage.lineNumber()
                            + " -> " + consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads first record any transaction number or query URL found in the
                // target, then return true only for non-web schemes, which stops the WebView
                // loading them itself.
                if (request != null && request.getUrl() != null) {
                    String target = request.getUrl().toString();
                    LogUtils.i("OfficialPayWebActivity shouldOverrideUrlLoading(req) url=" + target);
                    captureQueryInfoFromUrl(target);
                    return handleExternalScheme(target);
                }
                return false;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.i("OfficialPayWebActivity shouldOverrideUrlLoading(str) url=" + url);
                captureQueryInfoFromUrl(url);
                return handleExternalScheme(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading dialog is shown at every page start and dismissed in onPageFinished
                // or on a main-frame error.
                OfficialLoadingDialogHelper.show(OfficialPayWebActivity.this);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page because each new document starts without the
                // earlier hooks; the window flags set inside the script stop a second run from
                // hooking the same document twice.
                injectSfgameBridge();
                forceTransparentBackground();
                OfficialLoadingDialogHelper.dismiss(OfficialPayWebActivity.this);
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    if (request != null && request.getUrl() != null) {
                        String u = request.getUrl().toString();
                        // Only watches the commit API and the pay home page for logging; it always
                        // returns the default response, so no request is actually intercepted.
                        if (u.contains("/apiv1/apptrans/commit")
                                || u.contains("/m/sdk/sf/js/page/payHomePage")) {
                            LogUtils.i("OfficialPayWebActivity req "
                                    + request.getMethod() + " " + u);
                        }
                    }
                } catch (Throwable ignored) {
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                try {
                    if (request != null && request.getUrl() != null) {
                        String u = request.getUrl().toString();
                        if (u.contains("/apiv1/apptrans/commit")
                                || u.contains("pay.payvendor.example")) {
                            // -1 stands for "no response object"; this callback only logs and does
                            // not close the page.
                            int code = errorResponse == null ? -1 : errorResponse.getStatusCode();
                            LogUtils.w("OfficialPayWebActivity httpError code="
                                    + code + " url=" + u);
                        }
                    }
                } catch (Throwable ignored) {
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A null request is treated as main-frame, so the page closes; subresource
                // failures are passed to super without closing anything.
                boolean isMainFrame = request == null || request.isForMainFrame();
                if (isMainFrame) {
                    OfficialLoadingDialogHelper.dismiss(OfficialPayWebActivity.this);
                    String msg = "支付页面加载失败";
                    if (error != null) {
                        // WebResourceError.getDescription exists only from API 23, so older
                        // devices keep the default message.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                                && !TextUtils.isEmpty(error.getDescription())) {
                            msg = String.valueOf(error.getDescription());
                        }
                    }
                    handleLoadErrorAndClose(msg);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                boolean isMainFrame = true;
                if (view != null && !TextUtils.isEmpty(failingUrl)) {
                    String currentUrl = valueOf(view.getUrl());
                    if (!TextUtils.isEmpty(currentUrl)) {
                        isMainFrame = TextUtils.equals(normalizeUrl(failingUrl), normalizeUrl(currentUrl));
                    }
                }
                if (isMainFrame) {
                    OfficialLoadingDialogHelper.dismiss(OfficialPayWebActivity.this);
                    handleLoadErrorAndClose(TextUtils.isEmpty(description) ? "支付页面加载失败" : description);
                } else {
                    LogUtils.w("OfficialPayWebActivity ignore subresource error: code="
                            + errorCode + " desc=" + description + " url=" + failingUrl);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.addView(this.webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs after setContentView so the decor view exists when the system UI flags are applied.
        hideStatusBar(window);
        OfficialLoadingDialogHelper.show(this);
        // Loads the normalized pay URL; navigations from it come back through
        // shouldOverrideUrlLoading.
        this.webView.loadUrl(payUrl);
    }

    /**
     * Clears the backgrounds of the root element, the body and a set of overlay classes so the
     * page stays see-through over the app; any script error is caught inside the page.
     */
    private void forceTransparentBackground() {
        if (webView == null) {
            return;
        }
        String script = "(function(){"
                + "try{"
                + "if(document&&document.documentElement){document.documentElement.style.background='transparent';}"
                + "if(document&&document.body){"
                + "document.body.style.background='transparent';"
                + "document.body.style.backgroundColor='transparent';"
                + "}"
                + "var overlays=document.querySelectorAll('.mask,.modal-mask,.pay-mask,.sf-mask,.pay-overlay');"
                + "for(var i=0;i<overlays.length;i++){var el=overlays[i];if(el&&el.style){el.style.background='transparent';el.style.backgroundColor='transparent';}}"
                + "}catch(e){}"
                + "})();";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Uses the deprecated system UI visibility flags to hide the status bar while keeping a stable
     * layout; any failure is only logged.
     */
    @SuppressWarnings("deprecation")
    private void hideStatusBar(Window window) {
        if (window == null) {
            return;
        }
        try {
            View decor = window.getDecorView();
            if (decor != null) {
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } catch (Throwable t) {
            LogUtils.w("OfficialPayWebActivity hideStatusBar failed: " + t);
        }
    }

    /**
     * Back never walks WebView history; it always closes and starts the status query. History
     * navigation is only done for the page's go_back action.
     */
    @Override
    public void onBackPressed() {
        requestCloseAndQuery();
    }

    /**
     * Returning from an external payment app leaves the page open so the user can finish there;
     * only the flag is reset, and no query starts until a close path runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (paymentAppLaunched && !closing) {
            LogUtils.i("OfficialPayWebActivity resume after external pay app, keep pay page");
            paymentAppLaunched = false;
        }
    }

    /**
     * Loading about:blank before destroy halts page scripts. Setting webView to null makes later
     * helpers that check it return early instead of touching a destroyed view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OfficialLoadingDialogHelper.dismiss(this);
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable ignored) {
            }
            webView = null;
        }
    }

    /**
     * Called from onPageFinished and runs two scripts: the main bridge script and a diagnostic
     * check whose result is only logged.
     */
    private void injectSfgameBridge() {
        if (webView == null) {
            return;
        }
        // The script has three parts. It wraps XMLHttpRequest so a finished commit call whose JSON
        // has data.query_url posts a set_query_url action. It adds webkit.messageHandlers shims,
        // SFGAME and kSTWebViewScriptMessageHandler, filled in only when missing, that forward to
        // SFGameAndroidBridge. It adds a capture-phase click listener: close, return and back
        // classes notify close at once, and the complete button checks after 1.8 s whether the
        // page is queryresult.html, or payresult.html with .sf-pay hidden.
        String script = "(function(){"
                + "if(!window.__sfXhrHooked){"
                + "window.__sfXhrHooked=true;"
                + "(function(){"
                + "var _open=XMLHttpRequest.prototype.open;"
                + "var _send=XMLHttpRequest.prototype.send;"
                + "XMLHttpRequest.prototype.open=function(method,url){"
                + "this.__sfMethod=method;this.__sfUrl=url;"
                + "return _open.apply(this,arguments);"
                + "};"
                + "XMLHttpRequest.prototype.send=function(body){"
                + "var self=this;"
                + "try{"
                + "self.addEventListener('readystatechange',function(){"
                + "if(self.readyState===4&&self.__sfUrl&&self.__sfUrl.indexOf('/apiv1/apptrans/commit')>=0){"
                + "var txt='';"
                + "try{txt=(self.responseText||'').slice(0,300);}catch(e){}"
                + "console.log('__sf_xhr_commit__ status='+self.status+' url='+self.__sfUrl+' body='+txt);"
                + "try{"
                + "var __r=JSON.parse(self.responseText||'{}');"
                + "var __q=((__r||{}).data||{}).query_url||'';"
                + "if(__q&&window.SFGameAndroidBridge&&window.SFGameAndroidBridge.postMessage){"
                + "window.SFGameAndroidBridge.postMessage(JSON.stringify({action:'set_query_url',data:__q}));"
                + "}"
                + "}catch(e){}"
                + "}"
                + "});"
                + "}catch(e){}"
                + "return _send.apply(this,arguments);"
                + "};"
                + "})();"
                + "}"
                + "window.webkit=window.webkit||{};"
                + "window.webkit.messageHandlers=window.webkit.messageHandlers||{};"
                + "var __sfBridge={postMessage:function(msg){try{console.log('__sf_bridge_post__',typeof msg==='string'?msg:JSON.stringify(msg));if(window.SFGameAndroidBridge&&window.SFGameAndroidBridge.postMessage){window.SFGameAndroidBridge.postMessage(typeof msg==='string'?msg:JSON.stringify(msg));}}catch(e){}}};"
                + "var __mh=window.webkit.messageHandlers;"
                + "if(!__mh.SFGAME||typeof __mh.SFGAME.postMessage!=='function'){__mh.SFGAME=__sfBridge;}"
                + "if(!__mh.kSTWebViewScriptMessageHandler||typeof __mh.kSTWebViewScriptMessageHandler.postMessage!=='function'){__mh.kSTWebViewScriptMessageHandler=__sfBridge;}"
                + "if(!window.__sfCloseHooked){"
                + "window.__sfCloseHooked=true;"
                + "var __notifyClose=function(){try{if(window.webUtils&&window.webUtils.payClose){window.webUtils.payClose();return;}if(window.SFGameAndroidBridge&&window.SFGameAndroidBridge.postMessage){window.SFGameAndroidBridge.postMessage(JSON.stringify({action:'close'}));}}catch(e){}};"
                + "document.addEventListener('click',function(evt){"
                + "var node=evt&&evt.target;"
                + "while(node){"
                + "if(node.classList&&node.classList.contains('j_button_complete')){"
                + "setTimeout(function(){"
                + "try{"
                + "var p=(location&&location.pathname?location.pathname:'').toLowerCase();"
                + "var box=document.querySelector('.sf-pay');"
                + "var hidden=!!(box&&window.getComputedStyle(box).display==='none');"
                + "if(p.indexOf('queryresult.html')>=0||(p.indexOf('payresult.html')>=0&&hidden)){__notifyClose();}"
                + "}catch(e){}"
                + "},1800);"
                + "}"
                + "if(node.classList&&(node.classList.contains('j_pay_close')||node.classList.contains('j_close')||node.classList.contains('j_btn_return')||node.classList.contains('j_button_back'))){__notifyClose();break;}"
                + "node=node.parentElement;"
                + "}"
                + "},true);"
                + "}"
                + "})();";
        webView.evaluateJavascript(script, value -> LogUtils.i("OfficialPayWebActivity bridge injected, eval=" + value));
        // Reports the type of messageHandlers.SFGAME.postMessage ("function" once the shim is in
        // place, "none" when absent) together with the user agent.
        String verifyScript = "(function(){"
                + "var mh=(window.webkit&&window.webkit.messageHandlers)||{};"
                + "var t=(mh.SFGAME&&typeof mh.SFGAME.postMessage)||'none';"
                + "return JSON.stringify({sfgame:t,ua:navigator.userAgent});"
                + "})();";
        webView.evaluateJavascript(verifyScript, value -> LogUtils.i("OfficialPayWebActivity bridge verify=" + value));
    }

    /**
     * Every close path ends here. closing is set first, so a back press followed by a bridge close
     * gives only one query. finish runs before polling starts, and the polling thread goes on
     * using this instance's fields after the activity is gone.
     */
    private void requestCloseAndQuery() {
        if (closing) {
            return;
        }
        closing = true;
        // Writes the latest transaction number into the shared pay params before polling, so other
        // code can see it even while the query is still running.
        syncTransNoToCache();
        Log.e(PAY_DIAG_TAG, "requestCloseAndQuery: prepareId=" + prepareId
                + ", transNo=" + transNo
                + ", queryUrl=" + queryUrl);
        LogUtils.i("OfficialPayWebActivity requestCloseAndQuery: prepareId=" + prepareId);
        finish();
        queryOrderStatus(0);
    }

    /**
     * Reports error -4 and finishes without polling. Setting both flags makes any later close
     * request or second error a no-op.
     */
    private void handleLoadErrorAndClose(String message) {
        if (loadErrorHandled || closing) {
            return;
        }
        loadErrorHandled = true;
        closing = true;
        final String finalMessage = TextUtils.isEmpty(message) ? "支付页面加载失败" : message;
        LogUtils.w("OfficialPayWebActivity load error: " + finalMessage + ", prepareId=" + prepareId);
        OfficialUiDispatcher.notifyPayError(prepareId, -4, finalMessage);
        finish();
    }

    /**
     * Each round runs on a new thread named "sfgame-pay-query". querying is cleared before the
     * retry call so the nested call passes the guard. The final state decides the single callback
     * sent: success, error -3, error -5 or cancel.
     */
    private void queryOrderStatus(final int retry) {
        if (querying) {
            return;
        }
        querying = true;
        new Thread(() -> {
            LogUtils.i("OfficialPayWebActivity queryOrderStatus retry=" + retry
                    + " transNo=" + transNo
                    + " queryUrl=" + queryUrl);
            QueryState state = queryOrderStatusOnce();
            querying = false;

            // An interrupt during the 2 s sleep is re-flagged, but the retry still goes ahead.
            if (state == QueryState.PENDING && retry < QUERY_MAX_RETRY) {
                try {
                    Thread.sleep(QUERY_RETRY_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                queryOrderStatus(retry + 1);
                return;
            }

            // The transaction number may have been filled in from the response during parsing, so
            // it is synced again before success is reported with the "h5" source tag.
            if (state == QueryState.SUCCESS) {
                syncTransNoToCache();
                Log.e(PAY_DIAG_TAG, "queryOrderStatus result=SUCCESS, prepareId=" + prepareId);
                OfficialUiDispatcher.notifyPaySuccess(prepareId, "h5");
            } else if (state == QueryState.FAIL) {
                Log.e(PAY_DIAG_TAG, "queryOrderStatus result=FAIL, prepareId=" + prepareId
                        + ", code=" + lastQueryCode + ", msg=" + lastQueryMsg);
                OfficialUiDispatcher.notifyPayError(prepareId, -3, "pay failed");
            } else {
                // Retries ran out while still pending. If the last response carried a real code
                // other than 0 or 200, error -5 is sent with the server message. Example: an empty
                // body parses as code -1, which leads to -5 with "pay query failed". A missing
                // token never parses anything, so the sentinel stays and cancel is sent.
                if (lastQueryCode != Integer.MIN_VALUE && lastQueryCode != 0 && lastQueryCode != 200) {
                    String msg = TextUtils.isEmpty(lastQueryMsg) ? "pay query failed" : lastQueryMsg;
                    Log.e(PAY_DIAG_TAG, "queryOrderStatus result=PENDING_ERROR, prepareId=" + prepareId
                            + ", code=" + lastQueryCode + ", msg=" + msg);
                    OfficialUiDispatcher.notifyPayError(prepareId, -5, msg);
                    return;
                }
                Log.e(PAY_DIAG_TAG, "queryOrderStatus result=CANCEL, prepareId=" + prepareId
                        + ", code=" + lastQueryCode + ", msg=" + lastQueryMsg);
                OfficialUiDispatcher.notifyPayCancel(prepareId);
            }
        }, "sfgame-pay-query").start();
    }

    /**
     * Runs one round: a SUCCESS or FAIL from transinfo is returned directly, otherwise the
     * per-order query URL is tried when one is known. Any throwable becomes PENDING so the retry
     * loop continues.
     */
    private QueryState queryOrderStatusOnce() {
        try {
            QueryState state = queryByTransInfoApi();
            if (state != QueryState.PENDING) {
                return state;
            }

            if (!TextUtils.isEmpty(queryUrl)) {
                return queryByLegacyQueryUrl(queryUrl);
            }

            return QueryState.PENDING;
        } catch (Throwable tr) {
            LogUtils.w("OfficialPayWebActivity query failed: " + tr);
            return QueryState.PENDING;
        }
    }

    /**
     * Without a session token it returns PENDING before sending anything, leaving lastQueryCode
     * untouched. Otherwise it sends an unsigned GET without common params, retries or caching,
     * with an 8 s timeout. trans_no is added only once it is known.
     */
    private QueryState queryByTransInfoApi() {
        try {
            // GET transinfo with params device_id/ltoken/trans_no
            SFGameRequest req = new SFGameRequest();
            req.setUrl(TRANSINFO_QUERY_URL);
            req.setMethod(HttpMethod.GET);
            OfficialNetworkCompat.setDisableCacheIfSupported(req, true);
            req.setSkipSignature(true);
            req.setSkipCommonParams(true);
            req.setRetryCount(0);
            req.setTimeoutMs(8000);

            String ltoken = valueOf(OfficialSession.get().getToken());
            if (TextUtils.isEmpty(ltoken)) {
                return QueryState.PENDING;
            }
            // The application context is preferred, so the polling thread does not need the
            // finished activity for device lookups.
            Context ctx = appContext == null ? this : appContext;
            String androidId = DeviceInfoUtil.getAndroidId(ctx);
            String deviceId = OfficialSession.get().getOrCreateDeviceId(ctx, androidId);

            req.addParam("device_id", deviceId);
            req.addParam("ltoken", ltoken);
            if (!TextUtils.isEmpty(transNo)) {
                req.addParam("trans_no", transNo);
            }

            // The raw body is parsed here, not a typed result. A null response becomes "" and is
            // then read as "{}" with code -1.
            SFGameResponse<String> resp = NetworkDispatcher.dispatchResponse(req, String.class).execute();
            String raw = resp == null ? "" : valueOf(resp.rawBody);
            LogUtils.i("OfficialPayWebActivity transinfo raw=" + shortenRaw(raw));
            return parseQueryState(raw);
        } catch (Throwable tr) {
            LogUtils.w("OfficialPayWebActivity queryByTransInfoApi failed: " + tr);
            return QueryState.PENDING;
        }
    }

    /**
     * Uses the same request settings as the transinfo call but adds no parameters, so the query
     * URL must already carry its own order identifiers.
     */
    private QueryState queryByLegacyQueryUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return QueryState.PENDING;
        }
        try {
            SFGameRequest req = new SFGameRequest();
            req.setUrl(url);
            req.setMethod(HttpMethod.GET);
            OfficialNetworkCompat.setDisableCacheIfSupported(req, true);
            req.setSkipSignature(true);
            req.setSkipCommonParams(true);
            req.setRetryCount(0);
            req.setTimeoutMs(8000);
            SFGameResponse<String> resp = NetworkDispatcher.dispatchResponse(req, String.class).execute();
            String raw = resp == null ? "" : valueOf(resp.rawBody);
            LogUtils.i("OfficialPayWebActivity legacyQuery raw=" + shortenRaw(raw));
            return parseQueryState(raw);
        } catch (Throwable tr) {
            LogUtils.w("OfficialPayWebActivity queryByLegacyQueryUrl failed: " + tr);
            return QueryState.PENDING;
        }
    }

    /**
     * Codes 0 and 200 mean success; any other code, or a missing "-1" default, returns PENDING.
     * code and msg are recorded first so the poller can report them later. Malformed JSON throws
     * to the caller, which turns it into PENDING.
     */
    private QueryState parseQueryState(String raw) throws Exception {
        JSONObject obj = new JSONObject(TextUtils.isEmpty(raw) ? "{}" : raw);
        int code = obj.optInt("code", -1);
        String msg = obj.optString("msg", "");
        lastQueryCode = code;
        lastQueryMsg = msg;
        if (code != 200 && code != 0) {
            return QueryState.PENDING;
        }
        JSONObject data = obj.optJSONObject("data");
        if (data == null) {
            return QueryState.PENDING;
        }
        // transinfo API may return content as JSON string.
        if (data.optJSONObject("content") == null) {
            String dataText = data.optString("content", "");
            if (!TextUtils.isEmpty(dataText) && dataText.startsWith("{")) {
                try {
                    data = new JSONObject(dataText);
                } catch (Throwable ignored) {
                }
            }
        }
        JSONObject content = data.optJSONObject("content");
        String transStatus = "";
        String queryStatus = "";
        if (content != null) {
            transStatus = content.optString("trans_status", "");
            queryStatus = content.optString("query_status", "");
            // Only a nested content object can supply a missing transaction number; an existing
            // one is never replaced.
            if (TextUtils.isEmpty(transNo)) {
                transNo = content.optString("trans_no", "");
            }
        }
        if (TextUtils.isEmpty(transStatus)) {
            transStatus = data.optString("trans_status", "");
        }
        if (TextUtils.isEmpty(queryStatus)) {
            queryStatus = data.optString("query_status", "");
        }
        LogUtils.i("OfficialPayWebActivity parseQueryState code=" + code
                + " trans_status=" + transStatus
                + " query_status=" + queryStatus
                + " raw=" + shortenRaw(raw));
        // Success needs a success-like trans_status and a query_status that is empty, success-like
        // or "no". Example: "PAID" with "no" gives SUCCESS, while "success" with "pending" fails
        // this test and also the fail test, so it gives PENDING.
        boolean success = isSuccessStatus(transStatus)
                && (TextUtils.isEmpty(queryStatus)
                || isSuccessStatus(queryStatus)
                || "no".equalsIgnoreCase(queryStatus));
        if (success) {
            return QueryState.SUCCESS;
        }
        // Checked only after success, so a fail-like value in either field gives FAIL unless
        // trans_status was already success-like with an acceptable query_status.
        boolean fail = isFailStatus(transStatus) || isFailStatus(queryStatus);
        if (fail) {
            return QueryState.FAIL;
        }
        return QueryState.PENDING;
    }

    /**
     * Values are lowercased before matching, so "SUCCESS" and "Paid" match; null and unknown
     * values match neither this list nor the fail list.
     */
    private boolean isSuccessStatus(String value) {
        String v = valueOf(value).toLowerCase();
        return "success".equals(v)
                || "succeed".equals(v)
                || "succeeded".equals(v)
                || "pay_success".equals(v)
                || "paid".equals(v)
                || "finished".equals(v)
                || "done".equals(v)
                || "complete".equals(v)
                || "completed".equals(v)
                || "trade_success".equals(v)
                || "transaction_success".equals(v);
    }

    /**
     * Cancel, closed, timeout and expired also count as FAIL, so they are reported as error -3 and
     * not as a cancel.
     */
    private boolean isFailStatus(String value) {
        String v = valueOf(value).toLowerCase();
        return "fail".equals(v)
                || "failed".equals(v)
                || "pay_failed".equals(v)
                || "cancel".equals(v)
                || "canceled".equals(v)
                || "cancelled".equals(v)
                || "closed".equals(v)
                || "timeout".equals(v)
                || "expired".equals(v);
    }

    /**
     * Keeps log lines bounded: bodies longer than 400 characters are cut to their first 400 and
     * marked as truncated.
     */
    private String shortenRaw(String raw) {
        String v = valueOf(raw);
        if (v.length() <= 400) {
            return v;
        }
        return v.substring(0, 400) + "...(truncated)";
    }

    /**
     * Runs on the UI thread through SFGAMEBridge. Messages must be JSON with an "action"; anything
     * else is dropped. When "data" is a nested object, optString yields its JSON text, which
     * extractField parses again.
     */
    private void handleSfgameMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LogUtils.i("OfficialPayWebActivity handleSfgameMessage raw=" + message);

        String action = "";
        String data = "";
        try {
            JSONObject obj = new JSONObject(message);
            action = obj.optString("action", "");
            data = obj.optString("data", "");
        } catch (Throwable ignored) {
        }

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // The query URL is stored before the pay URL is opened, so polling uses it even if opening
        // the pay URL leaves the app.
        if ("RaStarPay".equals(action)) {
            String payUrlFromData = extractField(data, "payUrl");
            String queryUrlFromData = extractField(data, "queryUrl");
            LogUtils.i("OfficialPayWebActivity action=RaStarPay payUrl="
                    + payUrlFromData + " queryUrl=" + queryUrlFromData);
            if (!TextUtils.isEmpty(queryUrlFromData)) {
                queryUrl = normalizeUrl(queryUrlFromData);
                captureQueryInfoFromUrl(queryUrl);
            }
            if (!TextUtils.isEmpty(payUrlFromData)) {
                openExternalUrl(normalizeUrl(payUrlFromData));
            }
            return;
        }

        // injectSfgameBridge 注入的 commit 响应监听会桥接 queryUrl。
        if ("set_query_url".equals(action)) {
            String q = normalizeUrl(valueOf(data));
            if (!TextUtils.isEmpty(q)) {
                queryUrl = q;
                captureQueryInfoFromUrl(queryUrl);
                LogUtils.i("OfficialPayWebActivity action=set_query_url queryUrl=" + queryUrl);
            }
            return;
        }

        // These three actions are handled the same way: the page closes and the outcome comes only
        // from the server query, not from the action name.
        if ("close".equals(action) || "pay_failed".equals(action) || "pay_success".equals(action)) {
            Log.e(PAY_DIAG_TAG, "handleSfgameMessage action=" + action
                    + ", prepareId=" + prepareId
                    + ", transNo=" + transNo
                    + ", queryUrl=" + queryUrl);
            requestCloseAndQuery();
            return;
        }

        // Walks back through WebView history while there is any, and closes once the first page is
        // reached.
        if ("go_back".equals(action)) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                requestCloseAndQuery();
            }
        }
    }

    private void openExternalUrl(String url) {
        try {
            LogUtils.i("OfficialPayWebActivity openExternalUrl url=" + url);
            Uri uri = Uri.parse(valueOf(url));
            String scheme = valueOf(uri.getScheme()).toLowerCase();
            if (("http".equals(scheme) || "https".equals(scheme)) && webView != null) {
                webView.loadUrl(url);
                return;
            }
            if (!TextUtils.isEmpty(url) && url.startsWith("intent://")) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Web content must not target explicit components of this app.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.getPackage() != null && getPackageManager() != null) {
                        if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) == null) {
                            String fallback = intent.getStringExtra("browser_fallback_url");
                            if (!TextUtils.isEmpty(fallback)) {
                                webView.loadUrl(fallback);
                                return;
                            }
                        }
                    }
                    startActivity(intent);
                    paymentAppLaunched = true;
                    return;
                }
            }
            // Reached for non-web schemes, for intent URLs that fail to parse, and for http or
            // https after onDestroy has cleared the WebView. The weixin and alipay(s) schemes are
            // pinned to one fixed package each, so no chooser appears.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if ("weixin".equals(scheme)) {
                intent.setPackage("com.tencent.mm");
            } else if ("alipays".equals(scheme) || "alipay".equals(scheme)) {
                intent.setPackage("com.eg.android.AlipayGphone");
            }
            startActivity(intent);
            paymentAppLaunched = true;
        } catch (Throwable tr) {
            paymentAppLaunched = false;
            LogUtils.w("OfficialPayWebActivity openExternalUrl failed: " + tr);
            if (webView != null) {
                // Fallback: load the URL in-page.
                webView.loadUrl(url);
            }
        }
    }

    /**
     * http, https, about, data and javascript stay in the WebView (false). Any other non-empty
     * scheme, including intent and app schemes, goes to openExternalUrl and returns true so the
     * WebView does not try to load it.
     */
    private boolean handleExternalScheme(String url) {
        String target = normalizeUrl(url);
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(target);
        } catch (Throwable ignored) {
            return false;
        }
        String scheme = uri == null ? "" : valueOf(uri.getScheme()).toLowerCase();
        if ("http".equals(scheme)
                || "https".equals(scheme)
                || "about".equals(scheme)
                || "data".equals(scheme)
                || "javascript".equals(scheme)) {
            return false;
        }
        LogUtils.i("OfficialPayWebActivity intercept external scheme url="
                + target + ", scheme=" + scheme);
        openExternalUrl(target);
        return true;
    }

    private void captureQueryInfoFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String outTradeNo = uri.getQueryParameter("out_trade_no");
            String transNoFromUrl = uri.getQueryParameter("trans_no");
            if (TextUtils.isEmpty(transNo) && !TextUtils.isEmpty(transNoFromUrl)) {
                transNo = transNoFromUrl;
            } else if (TextUtils.isEmpty(transNo) && !TextUtils.isEmpty(outTradeNo)) {
                transNo = outTradeNo;
            }
            // keep queryUrl from API payload by default; only override if URL itself is a query endpoint.
            if (url.contains("/query-trans-ret")) {
                queryUrl = url;
            }
            if (!TextUtils.isEmpty(outTradeNo) || !TextUtils.isEmpty(transNoFromUrl)
                    || url.contains("/query-trans-ret")) {
                LogUtils.i("OfficialPayWebActivity captureQueryInfo transNo="
                        + transNo + " queryUrl=" + queryUrl);
            }
            // Called on every captured URL; it does nothing while the transaction number is still
            // empty.
            syncTransNoToCache();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the cached pay params, sets trans_no and writes the copy back, so other keys are
     * kept. A null map makes the copy throw; the exception is swallowed and the cache is left
     * unchanged.
     */
    private void syncTransNoToCache() {
        if (TextUtils.isEmpty(transNo)) {
            return;
        }
        try {
            Map<String, String> payParams = OfficialRequestCache.get().getPayParams();
            HashMap<String, String> merged = new HashMap<>(payParams);
            merged.put("trans_no", transNo);
            OfficialRequestCache.get().setPayParams(merged);
        } catch (Throwable ignored) {
        }
    }

    /**
     * JavaScript interface methods are called on a WebView background thread, so the close is
     * posted to the UI thread, where finish and the closing flag are handled.
     */
    private final class WebUtilsBridge {
        @JavascriptInterface
        public void payClose() {
            LogUtils.i("OfficialPayWebActivity WebUtilsBridge.payClose");
            runOnUiThread(OfficialPayWebActivity.this::requestCloseAndQuery);
        }
    }

    /**
     * Also moves work to the UI thread, because handleSfgameMessage may touch the WebView, for
     * example goBack or loadUrl.
     */
    private final class SFGAMEBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            LogUtils.i("OfficialPayWebActivity SFGAMEBridge.postMessage=" + message);
            runOnUiThread(() -> handleSfgameMessage(message));
        }
    }

    private String extractField(String raw, String fieldName) {
        if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(fieldName)) {
            return "";
        }
        try {
            JSONObject obj = new JSONObject(raw);
            return obj.optString(fieldName, "");
        } catch (Throwable ignored) {
        }
        try {
            Pattern p = Pattern.compile(fieldName + "\\s*:\\s*\"([^\"]+)\"");
            Matcher m = p.matcher(raw);
            if (m.find()) {
                return m.group(1);
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Null-to-empty helper used throughout, so later string calls never see null.
     */
    private String valueOf(String value) {
        return value == null ? "" : value;
    }

    /**
     * Trims the value, turns null into "", and prefixes "https:" only for protocol-relative URLs.
     * Relative paths and other schemes pass through unchanged.
     */
    private String normalizeUrl(String value) {
        String url = valueOf(value).trim();
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }
}
