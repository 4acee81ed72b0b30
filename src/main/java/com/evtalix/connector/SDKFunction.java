/*
 * Bridges the web game's JavaScript to the native SDK. The page calls callMethod with a method
 * name and a JSON string, and the matching handler answers later by calling a page function named
 * SDK_PREFIX plus an event suffix through BrowserApi. Progress is kept in static SDKConfig flags:
 * init records whether the SDK started, and login refuses to run until that succeeded, so init
 * must finish first. Work that touches dialogs, the SDK's UI or the activity is posted to the main
 * thread through ThreadManager. The content view starts almost invisible and is shown again only
 * when the page asks.
 */
package com.evtalix.connector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.ixbevia.browser.BrowserApi;
import com.ixbevia.util.AppPackageInfo;
import com.ixbevia.util.BackgroundUtil;
import com.ixbevia.util.H5GameLog;
import com.ixbevia.util.ThreadManager;
import com.bravelin.api.ads.IAdsService;
import com.bravelin.api.analytics.RoleEvent;
import com.bravelin.api.analytics.RoleInfo;
import com.bravelin.api.auth.IAuthService;
import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;
import com.bravelin.api.pay.IPayService;
import com.bravelin.core.BraveLinSDK;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SDKFunction {
    /**
     * Used as the Context for SDK calls, dialogs and intents, and as the source of browserView in
     * getDeviceInfo.
     */
    private final BrowserActivity activity;

    /**
     * Every reply name starts with this, e.g. "SFGame" + "InitOnSuccess" gives
     * "SFGameInitOnSuccess"; changing it renames every function the page must define.
     */
    final String SDK_PREFIX = "SFGame";

    /**
     * The android.R.id.content container under the decor view, whose alpha transparentContentView
     * and recoveryContentView switch.
     */
    private final View contentView;

    /**
     * The constructor makes the content near-invisible right away, so it stays at alpha 0.01 until
     * the page sends "recoveryContentView".
     */
    public SDKFunction(BrowserActivity activity){
        this.activity = activity;
        contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        transparentContentView();
    }

    /**
     * Runs on the WebView's JavaScript bridge thread, not the main thread. An unknown method name
     * matches no case and gets no reply. Only openLinks, pay and reportRoleEvent read json.
     */
    @JavascriptInterface
    public void callMethod(String methodName, String json)
    {
        H5GameLog.showLogD("callMethod >> methodName:" + methodName + " json:" + json);
        switch (methodName)
        {
            case "init":
                // Marks an init request as pending before it starts; both init callbacks clear it
                // again.
                SDKConfig.isInitCallback = true;
                init();
                break;

            case "login":
                // Marks a login as wanted; only a successful login clears it, so a refused or
                // failed login leaves it true.
                SDKConfig.isNeedLogin = true;
                login();
                break;

            case "logout":
                logout();
                break;

            case "exitDialog":
                exitDialog();
                break;

            case "openLinks":
                openLinks(json);
                break;

            case "pay":
                pay(json);
                break;

            case "reportRoleEvent":
                reportRoleEvent(json);
                break;

            case "contactCustomerService":
                contactCustomerService();
                break;

            case "getDeviceInfo" :
                getDeviceInfo();
                break;

            case "showToBidWindMillAd":
                showToBidWindMillAd();
                break;

            case "transparentContentView":
                transparentContentView();
                break;

            case "recoveryContentView":
                recoveryContentView();
                break;
        }
    }

    
    /**
     * Sends the SDK's init request with null as its second argument. On success the page gets
     * appId, channelId, cpkgId and msg, and a logout listener is set so logouts started by the SDK
     * reach the page through the same LogoutOnSuccess and LogoutOnError replies as logout(). Each
     * successful init sets the listener again.
     */
    public void init()
    {
        H5GameLog.showLogD("SFGame.init");
        BraveLinSDK.requestSdkInit(this.activity, null, new IInitService.Callback() {
            @Override
            public void onSuccess(InitResult result) {
                SDKConfig.isInitSDK = true;
                SDKConfig.isInitCallback = false;
                // A null result gives "init success"; otherwise String.valueOf turns a null
                // message into the text "null".
                SDKConfig.InitMsg = result == null ? "init success" : String.valueOf(result.message);

                JSONObject initJson = new JSONObject();
                try {
                    initJson.put("appId", BraveLinSDK.getAppId());
                    initJson.put("channelId", BraveLinSDK.getChannelId());
                    initJson.put("cpkgId", BraveLinSDK.getCpkgId());
                    initJson.put("msg", SDKConfig.InitMsg);
                    H5GameLog.showLogI("js init params" + initJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    H5GameLog.showLogE("SFGame.init error initJson:" + initJson);
                }
                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "InitOnSuccess", initJson.toString());
                consoleLog("executed SFGame.init");

                BraveLinSDK.setLogoutListener(new IAuthService.LogoutCallback() {
                    @Override
                    public void onSuccess() {
                        BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LogoutOnSuccess", "");
                        consoleLog("executed SFGame.logout");
                    }

                    @Override
                    public void onError(int code, String message, Throwable throwable) {
                        BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LogoutOnError", code + ":" + (message == null ? "" : message));
                        H5GameLog.showLogE("SFGame.logoutListener error code:" + code + " message:" + message);
                    }
                });
            }

            @Override
            public void onError(int code, String message, Throwable throwable) {
                SDKConfig.isInitSDK = false;
                SDKConfig.isInitCallback = false;
                // Error text has the form "code:message", e.g. code 1001 and message "timeout"
                // give "1001:timeout"; unlike the other error replies, a null message here becomes
                // "null" rather than "".
                SDKConfig.InitMsg = code + ":" + message;

                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "InitOnError", SDKConfig.InitMsg);
                H5GameLog.showLogE("SFGame.init error code:" + code + " message:" + message);
            }
        });
    }

    
    /**
     * Without a successful init the page gets LoginOnError "SDK not initialized" and the SDK is
     * not called.
     */
    public void login()
    {
        if(!SDKConfig.isInitSDK)
        {
            BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LoginOnError", "SDK not initialized");
            return;
        }


        BraveLinSDK.login(new IAuthService.Callback() {
            @Override
            public void onSuccess(Map<String, Object> loginResult) {
                SDKConfig.isNeedLogin = false;

                JSONObject loginJson = new JSONObject();
                // Each value goes through String.valueOf, so numbers and booleans arrive as JSON
                // strings and null values as "null".
                Iterator<String> iterator = loginResult.keySet().iterator();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    try {
                        loginJson.put(key, String.valueOf(loginResult.get(key)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LoginOnSuccess", loginJson.toString());
                consoleLog("executed SFGame.login");
            }

            @Override
            public void onCancel() {
                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LoginOnCancel", "");
            }

            @Override
            public void onError(int code, String message, Throwable throwable) {
                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LoginOnError", code + ":" + (message == null ? "" : message));
            }
        });
    }

    
    /**
     * Needs no init check; its replies match the logout listener set in init, so the page handles
     * both paths the same way.
     */
    public void logout()
    {
        BraveLinSDK.logout(new IAuthService.LogoutCallback() {
            @Override
            public void onSuccess() {
                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LogoutOnSuccess", "");
                consoleLog("executed SFGame.logout");
            }

            @Override
            public void onError(int code, String message, Throwable throwable) {
                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "LogoutOnError", code + ":" + (message == null ? "" : message));
                H5GameLog.showLogE("SFGame.logout error code:" + code + " message:" + message);
            }
        });
    }

    
    /**
     * Missing keys come back from optString as "", so the SDK gets empty strings rather than an
     * error. Bad JSON throws in the JSONObject constructor and the page gets PayOnError with the
     * exception's message instead of the "code:message" form.
     */
    public void pay(String json)
    {
        H5GameLog.showLogD("SFGame.pay >> json:" + json);
        try
        {
            JSONObject data = new JSONObject(json);
            String prepareId = data.optString("prepareId");
            String productName = data.optString("productName");
            String amount = data.optString("amount");

            BraveLinSDK.pay(prepareId, productName, amount, new IPayService.Callback() {
                @Override
                public void onSuccess(Map<String, Object> payResult) {
                    // A null result is sent as an empty string; otherwise the map becomes a JSON
                    // object.
                    String resultJson = payResult == null ? "" : new JSONObject(payResult).toString();
                    BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "PayOnSuccess", resultJson);
                }

                @Override
                public void onCancel() {
                    BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "PayOnCancel", "");
                }

                @Override
                public void onError(int code, String message, Throwable throwable) {
                    BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "PayOnError", code + ":" + (message == null ? "" : message));
                }
            });
            // Logged as soon as payment starts, before any callback, so it does not mean the
            // payment went through.
            consoleLog("executed SFGame.pay");
        } catch (Exception e) {
            BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "PayOnError", e.getMessage());
            H5GameLog.showLogE("SFGame.pay exception:" + e.getMessage());
        }
    }

    
    /**
     * The event name match is case-sensitive, and any other value goes to UPDATE; e.g. "create" or
     * a missing key both report UPDATE. Missing numbers become 0 and missing strings "". The page
     * gets only the ConsoleLog message, and parse errors are only logged.
     */
    public void reportRoleEvent(String json)
    {
        H5GameLog.showLogD("SFGame.reportRoleEvent >> json:" + json);
        try {
            JSONObject data = new JSONObject(json);

            RoleEvent roleEvent;
            String eventName = data.optString("roleEvent");
            switch (eventName){
                case "CREATE":
                    roleEvent = RoleEvent.CREATE;
                    break;
                case "ENTER":
                    roleEvent = RoleEvent.ENTER;
                    break;
                case "UPLEVEL":
                    roleEvent = RoleEvent.UPLEVEL;
                    break;
                default:
                    roleEvent = RoleEvent.UPDATE;
            }

            // Each field is read separately, so the page can omit any of them without stopping the
            // report.
            RoleInfo roleInfo = RoleInfo.newBuilder()
                    .roleId(data.optString("roleId"))
                    .roleName(data.optString("roleName"))
                    .zoneId(data.optString("zoneId"))
                    .zoneName(data.optString("zoneName"))
                    .roleLevel(data.optInt("roleLevel"))
                    .diamondBalance(data.optInt("diamondBalance"))
                    .vipLevel(data.optInt("vipLevel"))
                    .createDateSeconds(data.optLong("createDateSeconds"))
                    .partyId(data.optString("partyId"))
                    .partyName(data.optString("partyName"))
                    .partyLevel(data.optInt("partyLevel"))
                    .build();

            BraveLinSDK.reportRoleEvent(roleEvent, roleInfo);
            consoleLog("executed SFGame.reportRoleEvent event:" + roleEvent.eventName());
        } catch (Exception e) {
            H5GameLog.showLogE("SFGame.reportRoleEvent exception:" + e.getMessage());
        }
    }

    
    /**
     * Posted to the main thread; the page gets {"opened": true} or {"opened": false} from what the
     * SDK returns.
     */
    public void contactCustomerService()
    {
        H5GameLog.showLogD("SFGame.contactCustomerService");
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean opened = BraveLinSDK.contactCustomerService(activity);
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("opened", opened);
                    BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "ContactCustomerServiceOnResult", resultJson.toString());
                } catch (Exception e) {
                    H5GameLog.showLogE("SFGame.contactCustomerService e:" + e.getMessage());
                }
                consoleLog("executed SFGame.contactCustomerService opened=" + opened);
            }
        });
    }

    
    /**
     * The ad is shown on the main thread, and onStart and onFinish each post their reply back to
     * the main thread too, so BrowserApi is called there whatever thread the SDK uses for its
     * callbacks.
     */
    public void showToBidWindMillAd()
    {
        H5GameLog.showLogD("SFGame.showToBidWindMillAd");
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BraveLinSDK.showToBidWindMillAd(activity, new IAdsService.AdCallback() {
                    public void onStart() {
                        ThreadManager.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "ShowToBidWindMillAdOnStart", "");
                            }
                        });
                    }

                    @Override
                    public void onFinish(IAdsService.AdResult result, String message) {
                        ThreadManager.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject();
                                    // The result is sent as its enum constant name, or "" when
                                    // null; e.g. a null message and null result give
                                    // {"result":"","message":""}.
                                    json.put("result", result == null ? "" : result.name());
                                    json.put("message", message == null ? "" : message);
                                    BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "ShowToBidWindMillAdOnFinish", json.toString());
                                } catch (Exception e) {
                                    H5GameLog.showLogE("SFGame.showToBidWindMillAd onFinish e:" + e.getMessage());
                                }
                            }
                        });
                    }
                });
                // Logged once the ad request is made, before the ad starts or finishes.
                consoleLog("executed SFGame.showToBidWindMillAd");
            }
        });
    }

    
    public void exitDialog() {
        H5GameLog.showLogD("SFGame.exitDialog");
        // Built and shown on the main thread because callMethod arrives on the bridge thread.
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The app name is the title and exitgame_tip_text the message.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.exitgame_tip_text);

                // 确认退出游戏
                DialogInterface.OnClickListener confirmClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming finishes the activity and then ends the whole process with
                        // status 0.
                        activity.finish();
                        System.exit(0);
                    }
                };
                builder.setPositiveButton(android.R.string.ok, confirmClickListener);

                // 取消响应
                DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                    // Empty on purpose: the button click already closes the dialog, and the game
                    // keeps running.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
                builder.setNegativeButton(android.R.string.cancel, cancelClickListener);
                builder.create().show();
                consoleLog("executed SFGame.exitDialog");
            }
        });
    }

    
    public void openLinks(String json) {
        H5GameLog.showLogD("SFGame.openLinks");
        JSONObject data;
        try {
            data = new JSONObject(json);
        } catch (Exception e) {
            return;
        }

        String pageUrl = data.optString("pageUrl");
        Uri pageUri = Uri.parse(pageUrl);
        String scheme = pageUri.getScheme();
        // Both checks must fail to reject, so equalsIgnoreCase on a null scheme simply counts as a
        // mismatch.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            H5GameLog.showLogE("SFGame.openLinks unsupported url:" + pageUrl);
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
            // browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(pageUri);
            activity.startActivity(intent);
            consoleLog("executed SFGame.openLinks");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Collected on the main thread and sent as one JSON object through GetDeviceInfo; if any step
     * throws, nothing is sent and the error is only logged.
     */
    public void getDeviceInfo() {
        H5GameLog.showLogD("SFGame.getDeviceInfo");
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("userAgent", activity.browserView.getUserAgentString());
                    // The notch height comes from BackgroundUtil and goes into the same reply as
                    // the screen size.
                    resultJson.put("notchHeight", BackgroundUtil.getNotchHeight(activity));
                    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // Width and height are in pixels and follow the current orientation.
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    int displayWidth = displayMetrics.widthPixels;
                    int displayHeight = displayMetrics.heightPixels;
                    resultJson.put("displayWidth", displayWidth);
                    resultJson.put("displayHeight", displayHeight);

                    resultJson.put("model", Build.MODEL.trim());//设备型号
                    resultJson.put("brand", Build.BRAND);//系统定制商,品牌
                    resultJson.put("manufacturer", Build.MANUFACTURER);//制造商
                    resultJson.put("osVersionCode", Build.VERSION.SDK_INT);//操作系统版本号
                    resultJson.put("packageName", AppPackageInfo.getPackageName());//包名
                    resultJson.put("versionName", AppPackageInfo.getVersionName());//版本名
                    resultJson.put("versionCode", AppPackageInfo.getVersionCode());//版本号
                    BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "GetDeviceInfo", resultJson.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    H5GameLog.showLogE("SFGame.getDeviceInfo e:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns quietly when the content container was not found in the constructor; 0.01 makes the
     * view almost invisible without going to zero.
     */
    public void transparentContentView() {
        if (contentView == null) {
            return;
        }
        contentView.setAlpha(0.01f);
    }

    /**
     * Undoes transparentContentView by setting full opacity; the same null check applies.
     */
    public void recoveryContentView() {
        if (contentView == null) {
            return;
        }
        contentView.setAlpha(1f);
    }

    /**
     * Writes to the local log and sends the same text to the page through SFGameConsoleLog, so the
     * page sees a trace of each completed action.
     */
    public void consoleLog(String content) {
        H5GameLog.showLogD(content);
        BrowserApi.getInstance().callExternalInterface(SDK_PREFIX + "ConsoleLog", content);
    }

}
