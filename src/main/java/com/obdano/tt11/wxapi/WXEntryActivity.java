package com.obdano.tt11.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bravelin.channel.official.core.OfficialWechatSdkBridge;
import com.bravelin.core.BraveLinSDK;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 微信回调中转页：接收 WXEntryActivity 的登录回调，并把授权码转交给当前 Aegis 流程。
 */
public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "sfgame-wxentry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWechatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return this callback and not the one
        // the activity was created with.
        setIntent(intent);
        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        String wxAppId = resolveWxAppId();
        Log.i(TAG, "handleWechatIntent: intent=" + intent + ", wxAppId=" + wxAppId);
        // Without an app id the SDK cannot be set up. A failure is reported, and the activity
        // finishes so it does not stay open with no result.
        if (TextUtils.isEmpty(wxAppId)) {
            Log.w(TAG, "handleWechatIntent: wx_app_id empty");
            dispatchResult("", "", false, "wx_app_id empty");
            finish();
            return;
        }
        // A fresh API object is created and registered on every callback, so nothing carries over
        // between intents.
        IWXAPI api = WXAPIFactory.createWXAPI(this, wxAppId, true);
        api.registerApp(wxAppId);
        boolean handled;
        try {
            handled = api.handleIntent(intent, this);
        } catch (Throwable t) {
            Log.e(TAG, "handleWechatIntent exception", t);
            dispatchResult("", "", false, "wechat callback exception: " + t.getMessage());
            finish();
            return;
        }
        Log.i(TAG, "handleWechatIntent: handled=" + handled);
        // When the intent is handled, onReq or onResp sends the result and finishes. Only the
        // unhandled case needs its own dispatch and finish here.
        if (!handled) {
            Log.w(TAG, "handleWechatIntent: callback not handled");
            dispatchResult("", "", false, "wechat callback not handled");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq: type="
                + (baseReq == null ? -1 : baseReq.getType())
                + ", transaction=" + (baseReq == null ? "" : baseReq.transaction));
        // Incoming requests from WeChat are not supported, so each one becomes a non-cancel
        // failure.
        dispatchResult("", "", false, "unsupported wechat request");
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "onResp: type="
                + (baseResp == null ? -1 : baseResp.getType())
                + ", errCode=" + (baseResp == null ? -1 : baseResp.errCode)
                + ", errStr=" + (baseResp == null ? "" : baseResp.errStr)
                + ", transaction=" + (baseResp == null ? "" : baseResp.transaction));
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            Log.i(TAG, "onResp.SendAuth: code=" + (TextUtils.isEmpty(resp.code) ? "" : "<redacted>")
                    + ", state=" + (resp.state == null ? "" : resp.state)
                    + ", lang=" + (resp.lang == null ? "" : resp.lang)
                    + ", country=" + (resp.country == null ? "" : resp.country));
            // The state is cached before the success check, so it is stored for both successful
            // and failed authorizations.
            OfficialWechatSdkBridge.cacheAuthState(resp.state);
            // Success needs both ERR_OK and a non-empty code. ERR_OK with an empty code goes to
            // the failure branch with cancel false.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && !TextUtils.isEmpty(resp.code)) {
                dispatchResult(resp.code, resp.state, false, "");
            } else {
                boolean cancel = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
                // Example: a user cancel with an empty errStr gives cancel true and the message
                // "wechat auth failed: " plus the numeric errCode.
                String msg = TextUtils.isEmpty(resp.errStr) ? "wechat auth failed: " + resp.errCode : resp.errStr;
                dispatchResult("", resp.state, cancel, msg);
            }
        } else {
            dispatchResult("", "", false, "unsupported wechat response");
        }
        finish();
    }

    /**
     * Always sends the same five extras, with null strings changed to "". The receiver can
     * therefore read every key without null checks.
     */
    private void dispatchResult(String authCode, String authState, boolean canceled, String message) {
        Log.i(TAG, "dispatchResult: canceled=" + canceled
                + ", authCodeEmpty=" + TextUtils.isEmpty(authCode)
                + ", message=" + message);
        Intent i = new Intent(Intent.ACTION_VIEW);
        // SINGLE_TOP with CLEAR_TOP lets an existing instance of the receiving activity take the
        // result instead of stacking a new copy. NEW_TASK is also set on the intent.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("source", "wechat");
        i.putExtra("auth_code", authCode == null ? "" : authCode);
        i.putExtra("auth_state", authState == null ? "" : authState);
        i.putExtra("cancel", canceled);
        i.putExtra("message", message == null ? "" : message);
        i.setData(Uri.parse("aegisofficial://wechat-callback"));
        // Setting the package limits the ACTION_VIEW intent to activities in this app.
        i.setPackage(getPackageName());
        startActivity(i);
    }

    /**
     * Looks in channel_conf.wx_app_id first, then in conf_obj.channel_conf.wx_app_id. Values are
     * trimmed, and whitespace-only values count as missing. Any exception, a null config or no
     * usable value returns "".
     */
    private String resolveWxAppId() {
        try {
            Map<String, Object> channelConfData = BraveLinSDK.getLatestChannelConfData();
            if (channelConfData == null) {
                return "";
            }
            Object channelConfObj = channelConfData.get("channel_conf");
            // If channel_conf is missing or not a map, only the nested conf_obj path is tried.
            if (!(channelConfObj instanceof Map)) {
                Object confObj = channelConfData.get("conf_obj");
                if (confObj instanceof Map) {
                    Object nested = ((Map<?, ?>) confObj).get("channel_conf");
                    if (nested instanceof Map) {
                        Object value = ((Map<?, ?>) nested).get("wx_app_id");
                        if (value != null && !String.valueOf(value).trim().isEmpty()) {
                            return String.valueOf(value).trim();
                        }
                    }
                }
                return "";
            }
            Map<?, ?> channelConf = (Map<?, ?>) channelConfObj;
            Object wxAppId = channelConf.get("wx_app_id");
            if (wxAppId != null && !String.valueOf(wxAppId).trim().isEmpty()) {
                return String.valueOf(wxAppId).trim();
            }
            // Reached when top-level channel_conf is a map but its wx_app_id is absent or blank,
            // so the nested location is tried as a fallback.
            Object confObj = channelConfData.get("conf_obj");
            if (confObj instanceof Map) {
                Object nested = ((Map<?, ?>) confObj).get("channel_conf");
                if (nested instanceof Map) {
                    Object value = ((Map<?, ?>) nested).get("wx_app_id");
                    if (value != null && !String.valueOf(value).trim().isEmpty()) {
                        return String.valueOf(value).trim();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }
}
