/*
 * Starts a WeChat login from the app. It merges session init data and channel config into one map,
 * picks the WeChat app id from several possible key paths, and registers an IWXAPI for it.
 * launchWechatAuth runs its checks in order (app id present, SDK registered, WeChat installed,
 * WXEntryActivity declared) and only then sends a SendAuth request with a random state. The
 * registered API and its app id are cached in static fields guarded by LOCK. The last state sent
 * is kept for readers of getLastAuthState, and cacheAuthState can overwrite it.
 */
package com.bravelin.channel.official.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.DynamicConfigCenter;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class OfficialWechatSdkBridge {

    /**
     * Guards creation and registration of wxapi together with cachedAppId, so the two fields are
     * always changed as a pair.
     */
    private static final Object LOCK = new Object();
    /**
     * Shared API instance, reused across calls while the configured app id stays the same.
     */
    private static volatile IWXAPI wxapi;
    /**
     * App id that wxapi was created for; it is reset to empty when creation throws, so the next
     * call creates the API again.
     */
    private static volatile String cachedAppId = "";
    /**
     * State of the most recent auth request, or a value given to cacheAuthState; it stays empty
     * until either runs.
     */
    private static volatile String lastAuthState = "";

    private OfficialWechatSdkBridge() {
    }

    /**
     * Returns true only when the SDK accepts the request. Every failed precondition returns false,
     * mostly after a warning log, and nothing is thrown.
     */
    public static boolean launchWechatAuth(Context context) {
        if (context == null) {
            return false;
        }
        Map<String, Object> cfg = resolveConfigData();
        String appId = resolveWxAppId(cfg);
        if (TextUtils.isEmpty(appId)) {
            LogUtils.w("OfficialWechatSdkBridge skip: wx appId empty");
            return false;
        }

        // Passes the application context, which outlives the caller, because the API is cached in
        // a static field.
        IWXAPI api = ensureRegistered(context.getApplicationContext(), appId);
        if (api == null) {
            return false;
        }

        if (!api.isWXAppInstalled()) {
            LogUtils.w("OfficialWechatSdkBridge skip: wx not installed");
            return false;
        }
        // WeChat returns the auth result to <package>.wxapi.WXEntryActivity, so the request is not
        // sent when the app does not declare that activity.
        if (!hasWxEntryActivity(context.getApplicationContext())) {
            LogUtils.w("OfficialWechatSdkBridge skip: missing WXEntryActivity");
            return false;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = buildWechatState();
        // Stored before sendReq, so the state is kept even when the send returns false.
        lastAuthState = req.state;
        boolean ok = api.sendReq(req);
        LogUtils.i("OfficialWechatSdkBridge sendReq: ok=" + ok + ", appId=" + appId);
        return ok;
    }

    /**
     * Runs the same config merge and key lookup as launchWechatAuth, and returns an empty string
     * when no candidate holds a value.
     */
    public static String resolveWxAppIdFromConfig() {
        return resolveWxAppId(resolveConfigData());
    }

    public static String getLastAuthState() {
        return lastAuthState == null ? "" : lastAuthState;
    }

    /**
     * Null or empty input leaves the stored state unchanged. A whitespace-only value passes the
     * check and stores an empty string after trim.
     */
    public static void cacheAuthState(String state) {
        if (!TextUtils.isEmpty(state)) {
            lastAuthState = state.trim();
        }
    }

    private static IWXAPI ensureRegistered(Context context, String appId) {
        synchronized (LOCK) {
            // A new API is created only when none exists or the app id has changed; otherwise the
            // cached one is reused.
            if (wxapi == null || !TextUtils.equals(cachedAppId, appId)) {
                try {
                    wxapi = WXAPIFactory.createWXAPI(context, appId, true);
                    cachedAppId = appId;
                } catch (Throwable t) {
                    LogUtils.w("OfficialWechatSdkBridge createWXAPI failed: " + t);
                    // Clearing both fields makes the next call attempt creation again.
                    wxapi = null;
                    cachedAppId = "";
                    return null;
                }
            }

            try {
                // registerApp runs on every call, even for a cached API. A false result returns
                // null but leaves wxapi cached.
                boolean registered = wxapi != null && wxapi.registerApp(appId);
                LogUtils.i("OfficialWechatSdkBridge registerApp: " + registered + ", appId=" + appId);
                return registered ? wxapi : null;
            } catch (Throwable t) {
                LogUtils.w("OfficialWechatSdkBridge registerApp failed: " + t);
                return null;
            }
        }
    }

    private static boolean hasWxEntryActivity(Context context) {
        String pkg = context == null ? "" : context.getPackageName();
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        // For package com.a.b this is com.a.b.wxapi.WXEntryActivity.
        String cls = pkg + ".wxapi.WXEntryActivity";
        try {
            // getActivityInfo throws NameNotFoundException when the manifest declares no such
            // activity, which maps to false.
            context.getPackageManager().getActivityInfo(new ComponentName(pkg, cls), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable t) {
            LogUtils.w("OfficialWechatSdkBridge check WXEntryActivity failed: " + t);
            return false;
        }
    }

    /**
     * On equal keys, later sources override earlier ones: session init data first, then the
     * channel config, then the entries of the channel's conf_obj map. With no channel config only
     * the init data is returned. The conf_obj entry itself stays in the result next to its copied
     * entries.
     */
    private static Map<String, Object> resolveConfigData() {
        Map<String, Object> out = new HashMap<>();
        Map<String, Object> initData = OfficialSession.get().getInitData();
        if (initData != null && !initData.isEmpty()) {
            out.putAll(initData);
        }

        Map<String, Object> channel = DynamicConfigCenter.getChannelConfData();
        if (channel == null || channel.isEmpty()) {
            return out;
        }
        out.putAll(channel);

        Object confObj = channel.get("conf_obj");
        if (confObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> confMap = (Map<String, Object>) confObj;
            out.putAll(confMap);
        }
        return out;
    }

    // Candidate locations are tried in order; the first non-empty value wins.
    private static String resolveWxAppId(Map<String, Object> root) {
        return firstNonEmpty(
                readNestedString(root, "app_cfg", "wechat", "appid"),
                readNestedString(root, "app_cfg", "wechat", "app_id"),
                readNestedString(root, "wechat", "appid"),
                readNestedString(root, "wechat", "app_id"),
                readNestedString(root, "channel_conf", "wx_app_id"),
                readNestedString(root, "wx_app_id"),
                readNestedString(root, "wx_appid"),
                readNestedString(root, "wechat_appid")
        );
    }

    /**
     * Follows the keys through nested maps, then converts the value at the last key to a string
     * and trims it. For root {wechat={appid=" wx1 "}} and keys wechat, appid the result is wx1. A
     * missing key or a step that is not a map yields an empty string.
     */
    private static String readNestedString(Map<String, Object> root, String... keys) {
        if (root == null || keys == null || keys.length == 0) {
            return "";
        }
        Object current = root;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map)) {
                return "";
            }
            Object value = ((Map<?, ?>) current).get(keys[i]);
            if (i == keys.length - 1) {
                return value == null ? "" : String.valueOf(value).trim();
            }
            current = value;
        }
        return "";
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Hashes 16 random characters into a 32-character lowercase hex string, so every state has the
     * same length and alphabet.
     */
    private static String buildWechatState() {
        String seed = randomAlphaNum(16);
        return md5Lower(seed);
    }

    private static String randomAlphaNum(int len) {
        Random random = new SecureRandom();
        // Math.max keeps the capacity valid for a negative len; the loop then runs zero times and
        // the result is empty.
        StringBuilder sb = new StringBuilder(Math.max(1, len));
        for (int i = 0; i < len; i++) {
            sb.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                    .charAt(random.nextInt("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));
        }
        return sb.toString();
    }

    private static String md5Lower(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] out = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(out.length * 2);
            for (byte b : out) {
                // Masking with 0xFF turns a signed byte into 0..255. Single-digit results get a
                // leading zero, so byte 0x0a becomes 0a rather than a.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Throwable ignore) {
            // Any failure, including MD5 being unavailable, yields an empty state.
            return "";
        }
    }
}
