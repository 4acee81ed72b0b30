/*
 * Sets up one WebView layer for the multi-layer container and installs its two clients. The
 * constructor stores the activity and level, applies settings, and then installs a WebViewClient
 * and a WebChromeClient. The WebViewClient serves URLs under a configured prefix from the game
 * assets folder and injects a layout script when a page commits. The WebChromeClient passes window
 * open and close to the container's listener, shows native alert and confirm dialogs, and starts
 * the system file picker. The picker's result returns through onFileChooserResult, which the
 * hosting activity reaches via BrowserView.onActivityResult. The two pending-callback fields link
 * each launch to its result.
 */
package com.ixbevia.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixbevia.util.H5GameLog;
import com.evtalix.connector.R;

import java.io.File;
import java.io.InputStream;

/**
 * H5WebView 是游戏 SDK 的 WebView 实例。
 * 每个 H5WebView 代表一个窗口层级：
 * level=0 为主窗口，level=1+ 为 window.open() 产生的子窗口。
 * <p>
 * 通过 setWebViewClient 和 setWebChromeClient 注入自定义的回调逻辑，
 * 其中 WebChromeClient 覆盖了 JS 弹窗事件（alert/confirm）：
 *   - onJsAlert / onJsConfirm 使用 Android 原生 AlertDialog 显示，
 *     并在用户点击后把结果返回给脚本。
 * <p>
 * WebViewClient 负责拦截本地资源请求（assets → WebResourceResponse）。
 * 相关配置在 initSetting() 中统一处理。
 */
public class H5WebView extends WebView {

    /**
     * <input type="file"> 文件选择请求码
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 197002;

    /**
     * BrowserView sets this right after construction. While it is null, window open falls back to
     * the default handling and window close only logs.
     */
    public void setWindowChangeListener(BrowserView.WindowchangeListener listener) {
        this.mListener = listener;
    }

    //当前WebView的窗口等级字段
    private BrowserView.WindowchangeListener mListener;
    /**
     * This is the layer's index in the container list. It is sent back through the listener on
     * window open and close, and it prefixes log lines.
     */
    private int mLevel = 0;

    /**
     * <input type="file"> 文件选择回调（Android 5.0+）
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    // 旧版文件选择回调
    private ValueCallback<Uri> mUploadMessage;

    /**
     * File pickers are started from this activity, so results reach its onActivityResult and must
     * be forwarded down to onFileChooserResult.
     */
    private final Activity activity;

    public H5WebView(Activity activity) {
        super(activity);
        // The activity is assigned before initSetting, because initSetting calls activity.getDir
        // for the database paths. Reordering these steps would cause a NullPointerException.
        this.activity = activity;
        initSetting();
        initWebViewClient();
        initWebChromeClient();
        setClickable(true);
    }

    public H5WebView(Activity activity, int level) {
        super(activity);
        this.activity = activity;
        // The level is set before the clients are installed. Their callbacks read mLevel whenever
        // they fire, so later changes would also show up.
        mLevel = level;
        initSetting();
        initWebViewClient();
        initWebChromeClient();
        setClickable(true);
    }

    /**
     * 初始化 webview 监听。
     * <p>
     * 此方法初始化H5WebView事件监听类对象。
     */
    private void initWebViewClient() {
        // The asset prefix is read once from a string resource when this client is built. An empty
        // value turns off asset interception entirely.
        WebViewClient webViewClient = new WebViewClient() {

            /**
             * 游戏资源 URL 前缀，以此开头的请求从 assets/game 中加载。
             */
            private final String gameResUrlPrefix = getContext().getString(R.string.browser_game_res_url_prefix);

            // Calling super keeps WebViewClient's default handling, which cancels the load. The
            // error is only logged on top of that.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                H5GameLog.showLogW(mLevel + " onReceivedSslError >> error:" + error);
            }

            // Every navigation is reloaded in this same view and reported as handled. Links
            // therefore never hand off to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                H5GameLog.showLogD(mLevel + " shouldOverrideUrlLoading >> url:" + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                H5GameLog.showLogD(mLevel + " onLoadResource -> url:" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                H5GameLog.showLogD(mLevel + " onPageStarted -> url:" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageCommitVisible(final WebView view, final String url) {
                H5GameLog.showLogD(mLevel + " onPageCommitVisible -> url:" + url);
                super.onPageCommitVisible(view, url);
                // 首屏注入样式：html/body/div 的 margin、padding 置 0，并让 canvas 铺满父容器宽度
                String js = "(function(){var s=document.createElement('style');"
                        + "s.textContent='html,body,div{margin:0!important;padding:0!important;"
                        + "overflow:hidden!important}'+'"
                        + "html,body{background-color:#000000!important}';"
                        + "document.head.appendChild(s);"
                        + "var fix=function(){var c=document.querySelector('canvas');"
                        + "if(c){var pw=c.parentElement?c.parentElement.clientWidth:window.innerWidth;"
                        + "c.style.cssText='display:block;margin:0;padding:0;"
                        + "width:'+pw+'px!important';"
                        + "if(c.parentElement)c.parentElement.style.cssText='width:100%!important;margin:0;padding:0';}};"
                        + "setTimeout(fix,50);setTimeout(fix,200);setTimeout(fix,500);setTimeout(fix,1000);setTimeout(fix,2000);"
                        + "new MutationObserver(function(){setTimeout(fix,100);})"
                        + ".observe(document.body||document.documentElement,"
                        + "{childList:true,subtree:true,attributes:true,"
                        + "attributeFilter:['style','width','height']});})()";
                view.evaluateJavascript(js, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                H5GameLog.showLogD(mLevel + " onPageFinished -> url:" + url);
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                H5GameLog.showLogD(mLevel + " shouldInterceptRequest called");
                if (!TextUtils.isEmpty(gameResUrlPrefix)) {
                    String requestUrl = request.getUrl().toString();
                    H5GameLog.showLogD(mLevel + " shouldInterceptRequest >> requestUrl:" + requestUrl);
                    WebResourceResponse webResourceResponse = getWebResourceResponse(requestUrl);
                    if (webResourceResponse != null) {
                        H5GameLog.showLogI(mLevel + " shouldInterceptRequest >> load requestUrl:" + requestUrl);
                        return webResourceResponse;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {  //已废弃
                H5GameLog.showLogD(mLevel + " shouldInterceptRequest [old] >> url:" + url);
                TextUtils.isEmpty(gameResUrlPrefix);
                return super.shouldInterceptRequest(view, url);
            }

            /**
             * 把资源文件进行封装，返回WebResourceResponse对象
             * @param url 当前url
             * @return WebResourceResponse对象
             */
            private WebResourceResponse getWebResourceResponse(String url) {
                WebResourceResponse webResourceResponse = null;
                // A URL that doesn't start with the prefix returns null and is loaded normally.
                if (!TextUtils.isEmpty(gameResUrlPrefix) && url.startsWith(gameResUrlPrefix)) { //加载的条件：有配置，并且是配置路径开头的
                    //资源在assets/game/下。
                    String assetResPath = url.replace(gameResUrlPrefix, ""); //资源的相对路径
                    H5GameLog.showLogV(mLevel + " getWebResourceResponse >> assetResPath:" + assetResPath);
                    String fileName = assetResPath.substring(assetResPath.lastIndexOf("/") + 1);
                    H5GameLog.showLogV(mLevel + " getWebResourceResponse >> fileName:" + fileName);
                    try {
                        String mimeType = getMimeType(assetResPath);
                        // File.separator is "/" on Android, which matches the separator that asset
                        // paths use.
                        InputStream open = getContext().getAssets().open("game" + File.separator + assetResPath);
                        webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", open);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        H5GameLog.showLogE(mLevel + " getWebResourceResponse -> e:" + e.getMessage());
                    }
                }
                return webResourceResponse;
            }

            /**
             * 根据文件后缀名返回对应的 MIME 类型，供 WebResourceResponse 使用。
             */
            private String getMimeType(String filePath) {
                // The checks are case-sensitive and test only the end of the path. For example,
                // "a.min.js" gives application/javascript, while "A.PNG" gives
                // application/octet-stream.
                if (filePath.endsWith(".html")) return "text/html";
                if (filePath.endsWith(".css")) return "text/css";
                if (filePath.endsWith(".js")) return "application/javascript";
                if (filePath.endsWith(".png")) return "image/png";
                if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) return "image/jpeg";
                if (filePath.endsWith(".gif")) return "image/gif";
                return "application/octet-stream"; // 默认二进制流
            }

        };
        setWebViewClient(webViewClient);  //该H5WebView的WebClient监听
    }

    /**
     * 初始化 webChromeClient。
     * <p>
     * 此方法初始化H5WebView事件监听类对象。
     */
    private void initWebChromeClient() {
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                H5GameLog.showLogD(mLevel + " onProgressChanged -> progress = " + newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message message) {
                // Only non-dialog windows go to the listener. If the listener returns true, it has
                // already sent the message carrying the new WebView.
                H5GameLog.showLogD(mLevel + " onCreateWindow isDialog = " + isDialog + " isUserGesture = " + isUserGesture + " Message = " + message.toString());
                if (!isDialog) {
                    if (mListener != null && mListener.onShowWebView(mLevel, message)) {
                        return true;
                    }
                }
                // With no listener, or when the listener refuses, the default implementation is
                // used, which does not create a window.
                return super.onCreateWindow(view, isDialog, isUserGesture, message);
            }

            @Override
            public void onCloseWindow(WebView window) {
                // The listener removes this layer by its own level and reveals the layer below it.
                // This happens only when a listener has been set.
                super.onCloseWindow(window);
                H5GameLog.showLogD(mLevel + " onCloseWindow");
                if (mListener != null) {
                    mListener.onCloseWebView(mLevel);
                }
            }

            /**
             * 覆盖默认 JS 弹窗行为：切换到 Android 原生 AlertDialog。
             * <p>
             * 注意：必须保存 result 引用，在用户点击"确定"后调用 result.confirm()，
             * 否则 JS 侧 window.alert() 调用不会返回。
             */
            @Override
            public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {
                // The dialog can't be cancelled, so OK is the only way to call result.confirm and
                // let the script's alert return.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 关键：必须通知 JS 弹窗已关闭
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true; // 表示已处理
            }

            /**
             * 覆盖默认 JS 确认框行为：切换到 Android 原生 AlertDialog。
             * <p>
             * 注意：必须保存 result 引用，在用户点击"确定"/"取消"后分别调用
             * result.confirm() / result.cancel()，否则 JS 侧 window.confirm() 调用不会返回。
             */
            @Override
            public boolean onJsConfirm(WebView view, final String url, final String message, final JsResult result) {
                // OK resolves the script's confirm to true. Cancel and dismissal by back or an
                // outside touch both call result.cancel, which resolves it to false. Every path
                // therefore ends the pending confirm.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true; // 表示已处理
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Prompts and before-unload prompts keep the WebView's default handling.
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }

            /**
             * 控制台打印
             */
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Each console message is logged with its level, source and line before the
                // default handling runs.
                H5GameLog.showLogD("onConsoleMessage >> message:" + consoleMessage.message() + " sourceLine:" + consoleMessage.messageLevel() + " sourceID:" + consoleMessage.sourceId() + " lineNumber:" + consoleMessage.lineNumber());
                return super.onConsoleMessage(consoleMessage);
            }

            /* ==================== <input type="file"> 文件选择支持 ==================== */

            /**
             * Android 5.0+ 标准文件选择回调。
             * HTML <input type="file"> 触发时，WebView 会调用此方法，
             * 通过 FileChooserParams 拿到意图（打开文件管理器），
             * 用户选择文件后回调 filePathCallback.onReceiveValue(uris)，
             * WebView 再把本地文件 URI 返回给页面。
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // 已有一次未完成的回调，先以空结果结束它
                if (mFilePathCallback != null) {
                    // A second file input that opens before the first one finishes ends the
                    // earlier request with null. The page then sees it as cancelled instead of
                    // left waiting.
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                // 获取系统文件选择意图
                Intent intent = null;
                try {
                    // createIntent builds the picker intent from the input's accept types and its
                    // multiple-selection flag.
                    intent = fileChooserParams.createIntent();
                } catch (Exception e) {
                    H5GameLog.showLogE("onShowFileChooser >> createIntent failed:" + e);
                    // Clearing the field on failure stops a later activity result from being
                    // delivered to a callback that has already been returned false.
                    mFilePathCallback = null;
                    return false;
                }

                try {
                    activity.startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
                } catch (Exception e) {
                    H5GameLog.showLogE("onShowFileChooser >> startActivityForResult failed:" + e);
                    mFilePathCallback = null;
                    return false;
                }
                // True means this code now owns filePathCallback and must deliver exactly one
                // value. onFileChooserResult does that.
                return true; // true 表示由应用处理文件选择
            }

            /**
             * Android 5.0 以下旧版文件选择（隐藏 API）：
             *   openFileChooser(ValueCallback<Uri>)
             *   openFileChooser(ValueCallback<Uri>, String acceptType)
             *   openFileChooser(ValueCallback<Uri>, String acceptType, String capture)
             */
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                H5GameLog.showLogD("openFileChooser >> uploadMsg:" + uploadMsg + " acceptType:" + acceptType + " capture:" + capture);
                mUploadMessage = uploadMsg;  // 保存回调
                startFileChooserLegacy(acceptType);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                H5GameLog.showLogD("openFileChooser >> uploadMsg:" + uploadMsg + " acceptType:" + acceptType);
                mUploadMessage = uploadMsg;
                startFileChooserLegacy(acceptType);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                H5GameLog.showLogD("openFileChooser >> uploadMsg:" + uploadMsg);
                mUploadMessage = uploadMsg;
                // With no accept type given, any MIME type is allowed.
                startFileChooserLegacy("*/*");
            }

            /**
             * 旧版 Android 通用文件选择：创建 ACTION_GET_CONTENT Intent，
             * 用 Intent.createChooser() 弹出系统选择页。
             * 启动失败时以空结果结束并重置 mUploadMessage。
             */
            private void startFileChooserLegacy(String acceptType) {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(acceptType != null && !acceptType.isEmpty() ? acceptType : "*/*");
                try {
                    // Both picker paths use the same request code, so onFileChooserResult resolves
                    // whichever callback is pending.
                    activity.startActivityForResult(Intent.createChooser(i, "选择文件"), REQUEST_CODE_FILE_CHOOSER);
                } catch (Exception e) {
                    H5GameLog.showLogE("startFileChooserLegacy >> " + e);
                    if (mUploadMessage != null) {
                        // When the launch fails, the stored callback is ended with null so the
                        // page's input does not wait forever.
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
                }
            }
        };
        setWebChromeClient(webChromeClient);  //该H5WebView的WebChromeClient监听
    }

    /**
     * 处理文件选择结果回调（由 Activity 转发）
     * Activity 的 onActivityResult() 收到 REQUEST_CODE_FILE_CHOOSER 后，
     * 将结果转发到此方法。
     *
     * @param requestCode 请求码
     * @param resultCode  结果状态
     * @param data        原始 Intent（包含选中的文件 URI）
     * @return true 表示文件选择回调已触发完成；false 表示不是文件选择请求
     */
    public boolean onFileChooserResult(int requestCode, int resultCode, Intent data) {
        H5GameLog.showLogI("onFileChooserResult >> requestCode:" + requestCode + " resultCode:" + resultCode);

        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return false; // 不是我们发起的请求
        }
        if (mFilePathCallback != null) {
            // For example, three chosen files give the modern callback an array of three. The
            // legacy callback below would get only the first of them.
            Uri[] uris = parseResult(resultCode, data);
            mFilePathCallback.onReceiveValue(uris);
            // Each callback is cleared after one use, so a duplicate result for the same request
            // code delivers nothing.
            mFilePathCallback = null;

        }
        // 旧版回调只接收单个 URI
        if (mUploadMessage != null) {
            Uri[] uris = parseResult(resultCode, data);
            // An empty or null result becomes null, which the page treats as no file chosen.
            mUploadMessage.onReceiveValue(uris != null && uris.length > 0 ? uris[0] : null);
            mUploadMessage = null;
        }
        return true;
    }

    /**
     * 解析文件选择结果中的 URI 列表
     * 支持单选（getData）和多选（getClipData）两种结果格式
     */
    private Uri[] parseResult(int resultCode, Intent data) {
        Uri[] results = null;
        if (resultCode != Activity.RESULT_OK) {
            return null; // 用户取消了选择
        }
        if (data != null) {
            ClipData clipData = data.getClipData();
            // Clip data is checked first, because multiple-selection pickers put all their items
            // there. A single pick arrives as the intent's data string.
            if (clipData != null) {             // 多选模式
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            } else {                            // 单选模式
                String dataString = data.getDataString();
                if (dataString != null) {
                    // A single pick gives a one-element array.
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        return results;
    }

    /**
     * 初始化配置
     */
    private void initSetting() {
        // --- 1. 基础背景透明 ---
        setBackgroundColor(Color.TRANSPARENT);  //透明

        // --- 2. 内边距清零 ---
        setPadding(0, 0, 0, 0);
        setClipToPadding(false); //不按 padding 裁剪内容
        setFitsSystemWindows(false);

        //关闭WebView缩放控件
        //这个方法只用来确保不显示缩放 UI，它并不是一个用来设置缩放百分比的开关
        getSettings().setDisplayZoomControls(false);

        // --- 3. 基本字符编码和viewport ---
        getSettings().setDefaultTextEncodingName("UTF-8");
        // The wide viewport makes the page honour its viewport meta tag instead of laying out at
        // device width only.
        getSettings().setUseWideViewPort(true);
        getSettings().setJavaScriptEnabled(true);

        // --- 4. 弹窗 ---
        getSettings().setSupportMultipleWindows(true); //window.open() 经 onCreateWindow 打开子窗口（level 1+）
        // Pages may open windows without a user gesture, so onCreateWindow can fire during page
        // scripts.
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //调用 window.open() 时，允许自动打开窗口，无需用户交互。

        // --- 5. 文件访问 ---
        getSettings().setAllowFileAccess(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // --- 6. 缩放、缓存与存储 ---
        getSettings().setSupportZoom(true);
        // Built-in pinch zoom stays active. The on-screen zoom buttons stay hidden because display
        // of zoom controls was turned off above.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setDatabaseEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setGeolocationEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Databases and geolocation data are stored in app-private directories under the
        // activity's data folder.
        getSettings().setDatabasePath(activity.getDir("databases", Context.MODE_PRIVATE).getPath());
        getSettings().setGeolocationDatabasePath(activity.getDir("geolocation", Context.MODE_PRIVATE).getPath());

        // --- 7. 上下文与权限 ---
        getSettings().setAllowFileAccess(true);
        // Pages loaded from file URLs cannot read other files or other origins. Game assets are
        // instead served through the asset prefix in shouldInterceptRequest.
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
    }

}
