/*
 * Forwards page loads and JavaScript calls to the BrowserView given to init, with each call sent
 * through ThreadManager's runOnMainThread before it touches the view. A call made while no view is
 * set is logged and then dropped.
 */
package com.ixbevia.browser;

import android.text.TextUtils;

import com.ixbevia.util.H5GameLog;
import com.ixbevia.util.ThreadManager;

import org.json.JSONObject;

public class BrowserApi {
    private static final String TAG = "BrowserApi";
    private static BrowserApi browserApi;

    /**
     * Created lazily on the first call. Every later call returns the same object, which keeps the
     * view set by init.
     */
    public static BrowserApi getInstance() {
        if (browserApi == null) {
            browserApi = new BrowserApi();
        }
        return browserApi;
    }

    private BrowserApi() {
    }

    private BrowserView browserView;

    /**
     * This must be called before loadUrl or callExternalInterface has any effect. The reference is
     * read only later, inside the posted runnables, so a view set just after a call is queued is
     * still used by it.
     */
    public void init(BrowserView browserView) {
        this.browserView = browserView;
    }

    public void loadUrl(final String newMainUrl) {
        H5GameLog.showLogD(TAG, "loadUrl >> newMainUrl:" + newMainUrl);
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs on the main thread at execution time, not when the call is
                // made.
                if (browserView == null) {
                    return;
                }
                browserView.loadUrl(newMainUrl);
            }
        });
    }

    /**
     * 下发H5端事件分发
     * @param methodName 调用JS的方法名
     * @param jsonString 调用的参数，传入Json字符串，如果为null或者为空将自动输入空字符串
     */
    public void callExternalInterface(final String methodName, final String jsonString) {
        H5GameLog.showLogD(TAG, "callExternalInterface >> methodName:" + methodName + " jsonString:" + jsonString);
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String json = jsonString;
                if (TextUtils.isEmpty(json)) {
                    json = "";
                }
                if (browserView == null) {
                    return;
                }
                // The argument is passed as one quoted JS string, not as a live object. For
                // example, "onLogin" with {"id":1} becomes onLogin("{\"id\":1}"), so the page must
                // parse it itself. A null or empty argument becomes onLogin("").
                final String jscStr = methodName + "(" + JSONObject.quote(json) + ")";
                browserView.callEvaluateJavascript(jscStr);
            }
        });
    }
}
