package com.bravelin.channel.official.wxapi;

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
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class OfficialWXEntryActivity extends Activity implements com.tencent.mm.opensdk.openapi.IWXAPIEventHandler {
    private static final String TAG = "sfgame-wxentry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWechatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery instead of the intent that
        // created the activity.
        setIntent(intent);
        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        String wxAppId = resolveWxAppId();
        Log.i(TAG, "handleWechatIntent: intent=" + intent + ", wxAppId=" + wxAppId);
        if (TextUtils.isEmpty(wxAppId)) {
            Log.w(TAG, "handleWechatIntent: wx_app_id empty");
            dispatchResult("", "", false, "wx_app_id empty");
            finish();
            return;
        }
        // The app ID is read again on every delivery, and the third argument asks the SDK to check
        // the app signature.
        IWXAPI api = WXAPIFactory.createWXAPI(this, wxAppId, true);
        api.registerApp(wxAppId);
        boolean handled;
        try {
            // handleIntent is what calls onReq or onResp on this activity.
            handled = api.handleIntent(intent, this);
        } catch (Throwable t) {
            Log.e(TAG, "handleWechatIntent exception", t);
            dispatchResult("", "", false, "wechat callback exception: " + t.getMessage());
            finish();
            return;
        }
        Log.i(TAG, "handleWechatIntent: handled=" + handled);
        // When handled is true, finishing is left to the request or response callback.
        if (!handled) {
            Log.w(TAG, "handleWechatIntent: callback not handled");
            dispatchResult("", "", false, "wechat callback not handled");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i(TAG, "onReq: type=" + (req == null ? -1 : req.getType())
                + ", transaction=" + (req == null ? "" : req.transaction));
        // Requests from WeChat are not served; each is reported as a failure with a fixed message.
        dispatchResult("", "", false, "unsupported wechat request");
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp: type=" + (resp == null ? -1 : resp.getType())
                + ", errCode=" + (resp == null ? -1 : resp.errCode)
                + ", errStr=" + (resp == null ? "" : resp.errStr)
                + ", transaction=" + (resp == null ? "" : resp.transaction));
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            Log.i(TAG, "onResp.SendAuth: codeEmpty=" + TextUtils.isEmpty(authResp.code)
                    + ", state=" + (authResp.state == null ? "" : authResp.state)
                    + ", lang=" + (authResp.lang == null ? "" : authResp.lang)
                    + ", country=" + (authResp.country == null ? "" : authResp.country));
            // The state is cached before the success check, so it is stored on success, cancel and
            // error alike.
            OfficialWechatSdkBridge.cacheAuthState(authResp.state);
            // Success needs errCode 0 and a non-empty code; errCode 0 with an empty code falls to
            // the failure branch with cancel false.
            if (authResp.errCode == 0 && !TextUtils.isEmpty(authResp.code)) {
                dispatchResult(authResp.code, authResp.state, false, "");
            } else {
                // Only ERR_USER_CANCEL sets cancel. Any other error code with an empty errStr is
                // reported as "wechat auth failed: " plus that code, for example -4.
                boolean cancel = authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
                String message = TextUtils.isEmpty(authResp.errStr)
                        ? ("wechat auth failed: " + authResp.errCode) : authResp.errStr;
                dispatchResult("", authResp.state, cancel, message);
            }
        } else {
            dispatchResult("", "", false, "unsupported wechat response");
        }
        finish();
    }

    /**
     * Null arguments become empty strings, so every string extra on the result intent is present
     * and non-null.
     */
    private void dispatchResult(String authCode, String authState, boolean cancel, String message) {
        Log.i(TAG, "dispatchResult: canceled=" + cancel + ", authCodeEmpty=" + TextUtils.isEmpty(authCode) + ", message=" + message);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // CLEAR_TOP together with SINGLE_TOP lets an existing instance of the receiving activity
        // get the result through onNewIntent rather than a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("source", "wechat");
        intent.putExtra("auth_code", authCode == null ? "" : authCode);
        intent.putExtra("auth_state", authState == null ? "" : authState);
        intent.putExtra("cancel", cancel);
        intent.putExtra("message", message == null ? "" : message);
        intent.setData(Uri.parse("aegisofficial://wechat-callback"));
        // setPackage keeps resolution inside this app, so the auth code goes only to an activity
        // here that handles that scheme.
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    /**
     * Checks root.channel_conf.wx_app_id first, then root.conf_obj.channel_conf.wx_app_id. The
     * first value whose trimmed String.valueOf text is non-empty wins, so a number becomes its
     * digits. A missing map, a wrong type or any exception gives an empty string, which
     * handleWechatIntent treats as failure.
     */
    private String resolveWxAppId() {
        try {
            java.util.Map<String, Object> root = BraveLinSDK.getLatestChannelConfData();
            if (root == null) {
                return "";
            }
            Object ccObj = root.get("channel_conf");
            if (ccObj instanceof java.util.Map) {
                Object v = ((java.util.Map) ccObj).get("wx_app_id");
                if (v != null && !String.valueOf(v).trim().isEmpty()) {
                    return String.valueOf(v).trim();
                }
            }
            Object confObj = root.get("conf_obj");
            if (confObj instanceof java.util.Map) {
                Object channelConf = ((java.util.Map) confObj).get("channel_conf");
                if (channelConf instanceof java.util.Map) {
                    Object v = ((java.util.Map) channelConf).get("wx_app_id");
                    if (v != null && !String.valueOf(v).trim().isEmpty()) {
                        return String.valueOf(v).trim();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }
}
