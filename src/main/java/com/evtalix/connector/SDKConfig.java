/*
 * Keeps process-wide static flags and decides which game URL is loaded. requestGameUrl fetches a
 * replacement URL on a background thread and saves it under the "game_url" preference.
 * getRealGameUrl, and BrowserActivity's own lookup, read that preference before falling back to
 * the game_url resource. The "is_main_url_api" preference defaults to false and is set to true by
 * updateMainUrlApi.
 */
package com.evtalix.connector;

import android.content.Context;
import android.text.TextUtils;

import com.ixbevia.util.CheckUtil;
import com.ixbevia.util.H5GameLog;
import com.ixbevia.util.NetworkUtil;
import com.ixbevia.util.SharedPreferencesControl;

import org.json.JSONObject;

public class SDKConfig {
    public static boolean isInitSDK = false;
    public static boolean isFirstOnPageFinished = true;
    public static final String JavascriptPrefix = "SFGame";
    public static String InitMsg = "";
    public static boolean isInitCallback = false;
    public static boolean isNeedLogin = false;
    /**
     * Set to now when requestGameUrl starts a request, and set to 0 once a response yields an
     * azGameUrl value, whether or not that value passes checkLink.
     */
    public static long startTime = System.currentTimeMillis();   // 应用打开时间

    public static void requestGameUrl(Context ctx) {
        String gameUrl = ctx.getResources().getString(R.string.game_url);
        String gameDebugUrl = ctx.getResources().getString(R.string.game_debug_url);
        // When the resource URL equals the debug URL, the saved override is cleared, so every
        // lookup falls back to the resource and no request is made.
        if (gameUrl.equals(gameDebugUrl)) {
            //debug链接清除之前存储的游戏链接
            SharedPreferencesControl.putString(ctx, "game_url", "");
            return;
        }
        String requestApi = ctx.getResources().getString(R.string.game_request_main_url_api);
        if (!CheckUtil.checkLink(requestApi)) {
            H5GameLog.showLogI("ERROR -> requestApi:" + requestApi);
            return;
        }

        // The network call runs off the calling thread, so the saved URL affects only lookups made
        // after it is written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = NetworkUtil.sendGetRequest(requestApi);
                H5GameLog.showLogI("requestGameUrl -> response: " + response);
                try {
                    // A response that is not JSON or lacks azGameUrl throws and is caught, leaving
                    // both the saved URL and startTime unchanged.
                    JSONObject jsonObject = new JSONObject(response);
                    String newGameUrl = jsonObject.getString("azGameUrl");
                    if (CheckUtil.checkLink(newGameUrl)) {
                        SharedPreferencesControl.putString(ctx, "game_url", newGameUrl);
                    }
                    H5GameLog.showLogI("requestGameUrl -> Load New GameUrl: " + newGameUrl);
                    startTime = 0;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        startTime = System.currentTimeMillis();
    }

    public static boolean isMainUrlApi(Context context) {
        boolean isMainUrlApi = SharedPreferencesControl.getBoolean(context, "is_main_url_api", false);
        H5GameLog.showLogI("SFGame >> isMainUrlApi:" + isMainUrlApi);
        return isMainUrlApi;
    }

    public static void updateMainUrlApi(Context context) {
        SharedPreferencesControl.putBoolean(context, "is_main_url_api", true);
        H5GameLog.showLogI("SFGame >> updateMainUrlApi:true");
    }

    public static String getRealGameUrl(Context context) {
        String realGameUrl = SharedPreferencesControl.getString(context, "game_url", "");
        if (!TextUtils.isEmpty(realGameUrl)) {
            H5GameLog.showLogI("SFGame >> getRealGameUrl SharedPreferences realGameUrl:" + realGameUrl);
        } else {
            realGameUrl = context.getResources().getString(R.string.game_url);
            H5GameLog.showLogI("SFGame >> getRealGameUrl getResources realGameUrl:" + realGameUrl);
        }
        return realGameUrl;
    }
}
