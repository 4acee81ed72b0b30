/*
 * Turns WeChat SDK callbacks into an ACTION_VIEW intent sent back into this app's own package,
 * carrying the extras source, auth_code, auth_state, cancel and message. Both onCreate and
 * onNewIntent route the incoming intent through handleWechatIntent. That method builds an IWXAPI
 * from the app id in BraveLinSDK's latest channel config and lets it call onReq or onResp. Only a
 * SendAuth response can produce a non-empty auth_code; requests and other response types are
 * reported as unsupported.
 */
package com.ixvovan.tt01.wxapi;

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
 * Activity the WeChat SDK opens to deliver callbacks. Every path ends in dispatchResult and
 * finish, except a handled intent: that one is finished in onResp or onReq.
 */
public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "wxentry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWechatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest callback rather than the one the activity
        // was created with.
        setIntent(intent);
        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        // The app id is read afresh from the channel config for each intent.
        String wxAppId = resolveWxAppId();
        Log.i(TAG, "handleWechatIntent: intent=" + intent + ", wxAppId=" + wxAppId);
        if (TextUtils.isEmpty(wxAppId)) {
            Log.w(TAG, "handleWechatIntent: wx_app_id empty");
            dispatchResult("", "", false, "wx_app_id empty");
            finish();
            return;
        }

        // The third argument asks the SDK to check signatures, and registerApp runs on each new
        // IWXAPI before handleIntent.
        IWXAPI api = WXAPIFactory.createWXAPI(this, wxAppId, true);
        api.registerApp(wxAppId);
        boolean handled;
        try {
            handled = api.handleIntent(intent, this);
        } catch (Throwable throwable) {
            Log.e(TAG, "handleWechatIntent exception", throwable);
            dispatchResult(
                    "",
                    "",
                    false,
                    "wechat callback exception: " + throwable.getMessage()
            );
            finish();
            return;
        }
        Log.i(TAG, "handleWechatIntent: handled=" + handled);
        // When handled is true, finishing is left to onResp or onReq.
        if (!handled) {
            Log.w(TAG, "handleWechatIntent: callback not handled");
            dispatchResult("", "", false, "wechat callback not handled");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq: type=" + (baseReq == null ? -1 : baseReq.getType())
                + ", transaction=" + (baseReq == null ? "" : baseReq.transaction));
        dispatchResult("", "", false, "unsupported wechat request");
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "onResp: type=" + (baseResp == null ? -1 : baseResp.getType())
                + ", errCode=" + (baseResp == null ? -1 : baseResp.errCode)
                + ", errStr=" + (baseResp == null ? "" : baseResp.errStr)
                + ", transaction=" + (baseResp == null ? "" : baseResp.transaction));

        // A null response fails instanceof and is reported as unsupported.
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            Log.i(TAG, "onResp.SendAuth: code=" + (authResp.code == null ? "" : authResp.code)
                    + ", state=" + (authResp.state == null ? "" : authResp.state)
                    + ", lang=" + (authResp.lang == null ? "" : authResp.lang)
                    + ", country=" + (authResp.country == null ? "" : authResp.country));
            // The state is cached before the outcome is checked, so it is recorded for failed and
            // canceled logins too.
            OfficialWechatSdkBridge.cacheAuthState(authResp.state);
            // Success needs both ERR_OK and a non-empty code; ERR_OK with an empty code falls to
            // the failure branch. There, only ERR_USER_CANCEL sets cancel, and an empty errStr is
            // replaced: errCode -4 with no errStr gives the message "wechat auth failed: -4" and
            // cancel false.
            if (authResp.errCode == BaseResp.ErrCode.ERR_OK && !TextUtils.isEmpty(authResp.code)) {
                dispatchResult(
                        authResp.code,
                        authResp.state,
                        false,
                        ""
                );
            } else {
                boolean canceled = authResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
                String message = TextUtils.isEmpty(authResp.errStr)
                        ? "wechat auth failed: " + authResp.errCode
                        : authResp.errStr;
                dispatchResult("", authResp.state, canceled, message);
            }
        } else {
            dispatchResult("", "", false, "unsupported wechat response");
        }
        finish();
    }

    /**
     * Null arguments become empty strings, so a receiver always finds every string extra present.
     * CLEAR_TOP with SINGLE_TOP hands the result to an existing instance of the target activity
     * through onNewIntent when it is already in its task.
     */
    private void dispatchResult(String authCode, String authState, boolean canceled, String message) {
        Log.i(TAG, "dispatchResult: canceled=" + canceled
                + ", authCodeEmpty=" + TextUtils.isEmpty(authCode)
                + ", message=" + message);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        intent.putExtra("source", "wechat");
        intent.putExtra("auth_code", authCode == null ? "" : authCode);
        intent.putExtra("auth_state", authState == null ? "" : authState);
        intent.putExtra("cancel", canceled);
        intent.putExtra("message", message == null ? "" : message);
        // With setPackage, only an activity in this app whose filter matches this scheme and host
        // can receive the result.
        intent.setData(Uri.parse("aegisofficial://wechat-callback"));
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    /**
     * Looks for wx_app_id first under channel_conf, then under conf_obj.channel_conf, trimming
     * each value and skipping blank ones. For example, channel_conf holding "  " and
     * conf_obj.channel_conf holding "wxa1" yields "wxa1", and a number such as 7 yields "7". A
     * missing map or any thrown error yields "".
     */
    private String resolveWxAppId() {
        try {
            Map<String, Object> channelConfData = BraveLinSDK.getLatestChannelConfData();
            if (channelConfData == null) {
                return "";
            }
            Object channelConf = channelConfData.get("channel_conf");
            if (channelConf instanceof Map) {
                Object appId = ((Map<?, ?>) channelConf).get("wx_app_id");
                if (appId != null && !String.valueOf(appId).trim().isEmpty()) {
                    return String.valueOf(appId).trim();
                }
            }
            Object confObj = channelConfData.get("conf_obj");
            if (confObj instanceof Map) {
                Object nestedChannelConf = ((Map<?, ?>) confObj).get("channel_conf");
                if (nestedChannelConf instanceof Map) {
                    Object appId = ((Map<?, ?>) nestedChannelConf).get("wx_app_id");
                    if (appId != null && !String.valueOf(appId).trim().isEmpty()) {
                        return String.valueOf(appId).trim();
                    }
                }
            }
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }
}
