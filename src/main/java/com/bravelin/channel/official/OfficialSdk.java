/*
 * Static client for the channel backend, covering init, device and role reports, channel config,
 * login, registration, token refresh, real-name checks, purchases, SMS and phone binding, and
 * password flows. Each public call copies the caller's extras and adds the session ltoken where
 * needed. Sensitive fields are packed into JSON, encrypted with the session sign key and passed to
 * request(). request() runs executeRequest on a new thread, then sends the parsed response through
 * the sign check, an optional hook, op handling and the Callback. executeRequest signs and posts
 * the body, and when the server asks for a session key reset it refreshes the key and replays the
 * call once. Shared static state covers the config, two scheduled executors (token refresh and
 * online time) and the skey refresh flag that other requests wait on.
 */
package com.bravelin.channel.official;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;
import com.bravelin.channel.official.core.OfficialOpHandler;
import com.bravelin.channel.official.core.OfficialRequestCache;
import com.bravelin.channel.official.core.OfficialRequestUtil;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.core.OfficialWechatSdkBridge;
import com.bravelin.channel.official.log.OfficialNetworkRuntimeReporter;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.channel.official.log.OfficialRuntimeLogCollector;
import com.bravelin.channel.official.log.OfficialRuntimeLogSendType;
import com.bravelin.channel.official.model.OfficialInitEvent;
import com.bravelin.channel.official.model.OfficialInitResult;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.event.SecureEventBus;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.CommonRequestFields;
import com.bravelin.core.service.DynamicConfigCenter;
import com.bravelin.core.util.AppInfoUtil;
import com.bravelin.core.util.HashUtil;
import com.bravelin.network.HttpMethod;
import com.bravelin.network.NetworkDispatcher;
import com.bravelin.network.SFGameRequest;
import com.bravelin.network.SFGameResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfficialSdk {

    /**
     * Replaced as a whole by setConfig. executeRequest reads it several times per call, so each
     * read sees whichever instance is current at that moment.
     */
    private static volatile OfficialSdkConfig config = new OfficialSdkConfig();
    /**
     * Used only by init, so that its callback runs on the main thread. Callbacks from request()
     * run on the worker thread instead.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Created lazily under TOKEN_REFRESH_LOCK and kept after stopTokenRefresh, so a later start
     * reuses the same thread. A non-null tokenFuture that is not cancelled means refresh is
     * scheduled.
     */
    private static volatile ScheduledExecutorService tokenExecutor;
    private static volatile ScheduledFuture<?> tokenFuture;
    private static final Object TOKEN_REFRESH_LOCK = new Object();
    /**
     * onlineActive records whether the caller wants online reporting, apart from whether a task is
     * scheduled. onAppPause cancels the future but leaves onlineActive set, so onAppResume knows
     * to reschedule. onlineLastReportMs is the start of the interval that the next tick reports.
     */
    private static volatile ScheduledExecutorService onlineExecutor;
    private static volatile ScheduledFuture<?> onlineFuture;
    private static final Object ONLINE_LOCK = new Object();
    private static volatile boolean onlineActive;
    private static volatile long onlineLastReportMs;
    /**
     * Marker that doInitRequest puts into the extras for the fallback retry. buildInitBody reads
     * it to switch ts to seconds and removes it before the body is signed.
     */
    private static final String INIT_TS_MODE_KEY = "__aegis_init_ts_mode__";
    private static final String INIT_TS_MODE_SECONDS = "seconds";
    private static final String REALNAME_DIAG_TAG = "sfgame-realname";
    /**
     * Matched case-insensitively as a substring of the raw response body, and also used as the
     * action of the op that maybeInjectMockResetSkey adds.
     */
    private static final String RESET_SKEY_ACTION = "reset-skey";
    private static final String RESET_SKEY_FAIL_TIPS = "身份验证异常，请重新启动";
    /**
     * Three attempts with 2 s between them gives at most 4 s of sleep on top of the three refresh
     * requests.
     */
    private static final int RESET_SKEY_RETRY_COUNT = 3;
    private static final long RESET_SKEY_RETRY_INTERVAL_MS = 2000L;
    /**
     * Checked only by logMissingRequiredFields, which warns. A request with a missing field is
     * still sent.
     */
    private static final String[] REQUIRED_HEADER_KEYS = new String[]{
            "Content-Type",
            "X-Req-ID",
            "X-SsTraceId",
            "X-Client-ver"
    };
    /**
     * Checked against the plain signed body, even when the payload is later wrapped as encrypted
     * content.
     */
    private static final String[] REQUIRED_BODY_KEYS = new String[]{
            "ts",
            "nonce",
            "ss_trace_id",
            "app_id",
            "channel_id",
            "cpkg_id",
            "platform",
            "sdk_ver",
            "channel_ver",
            "sign_type",
            "client_type"
    };
    /**
     * Monitor for wait/notifyAll and guard for skeyRefreshing. mockResetSkeyInjected makes the
     * injection happen once per config, and setConfig clears it.
     */
    private static final Object SKEY_REFRESH_LOCK = new Object();
    private static volatile boolean skeyRefreshing;
    private static volatile boolean mockResetSkeyInjected;

    private OfficialSdk() {

    }

    /*设置配置参数*/
    public static void setConfig(OfficialSdkConfig cfg) {
        // A null config is ignored, so the previous settings stay in effect.
        if (cfg != null) {
            config = cfg;
            // Clearing the flag lets a new config with mockResetSkeyResponseOnce set inject the
            // reset op one more time.
            mockResetSkeyInjected = false;
        }
    }

    /*获取配置参数*/
    public static OfficialSdkConfig getConfig() {
        return config;
    }

    /*获取游戏配置*/
    public static void init(final Context context, final Map<String, String> extras, final IInitService.Callback callback) {
        // Session, log collector and network reporter are set up on the caller's thread before the
        // background thread starts, so they are ready for the first request.
        OfficialSession.get().init(context, BraveLinSDK.getAppId(), BraveLinSDK.getChannelId());
        OfficialRuntimeLogCollector.get().init(context);
        OfficialNetworkRuntimeReporter.install();
        OfficialRuntimeLogCollector.get().log("OfficialSdk.init enter");
        OfficialRequestCache.get().setInitParams(extras);
        OfficialRequestCache.get().setInitCallback(callback);
        // The retries and the later fetchChannelConf use this copy, so changes the caller makes to
        // extras afterwards have no effect.
        final Map<String, String> map = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        SecureEventBus.post(new OfficialInitEvent(0, "request", "request", 0));

        // Up to four attempts with sleeps of 500, 1000 and 2000 ms after the first three: (1 << i)
        // * 500 for i = 0, 1, 2. That adds 3.5 s of waiting before a final failure.
        new Thread(() -> {
            Throwable last = null;
            InitResponse resp = null;
            for (int i = 0; i < 4; i++) {
                try {
                    resp = doInitRequest(context, map);
                    // Success means the code parsed from the JSON body is 200. The HTTP status is
                    // not part of this check.
                    if (resp != null && resp.result != null && resp.result.code == 200) {
                        break;
                    }
                    // A non-200 answer is turned into an exception so the failure path can report
                    // the last code, or "null" when nothing was parsed.
                    last = new RuntimeException("init failed: code=" + (resp == null || resp.result == null ? "null" : resp.result.code));
                } catch (Throwable tr) {
                    last = tr;
                }
                if (i < 3) {
                    try {
                        long sleep = (1L << i) * 500L;
                        Thread.sleep(sleep);
                    } catch (InterruptedException ignored) {
                        // The interrupt flag is restored and the loop goes on. Once the flag is
                        // set, each later sleep throws at once, so the remaining attempts run
                        // without delay.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            if (resp != null && resp.result != null && resp.result.code == 200) {
                OfficialRuntimeLogCollector.get().log("OfficialSdk.init success: code=" + resp.result.code);
                final InitResult pub = OfficialInitResult.fromInternal(resp.result).toInitResult();
                // Channel config is requested asynchronously with no callback. It may not be
                // cached yet when onSuccess reaches the caller.
                fetchChannelConf(context, map, null);
                if (callback != null) {
                    MAIN.post(() -> callback.onSuccess(pub));
                }
                SecureEventBus.post(new OfficialInitEvent(pub.code, pub.message, "success", resp.httpCode));
                return;
            }

            // Failures report code -2, the same code request() uses for thrown errors, and upload
            // the runtime log first.
            final Throwable tr = last == null ? new RuntimeException("init failed") : last;
            OfficialRuntimeLogCollector.get().log("OfficialSdk.init failed: " + tr);
            OfficialRuntimeLogCollector.get().uploadLog(OfficialRuntimeLogSendType.INIT_FAILED);
            if (callback != null) {
                MAIN.post(() -> callback.onError(-2, tr.toString(), tr));
            }
            SecureEventBus.post(new OfficialInitEvent(-2, tr.toString(), "fail", -1));
        }).start();
    }

    /**
     * 设备上报
     */
    public static void reportDevice(Context context, Map<String, String> extras, Callback callback) {
        // This body builder starts from device activation params instead of the common params and
        // merges the extras itself. executeRequest skips its own putExtras whenever a builder is
        // given.
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.REPORT_DEVICE), extras, callback, null, (ctx, params, sdkVer) -> {
            Map<String, String> body = OfficialRequestUtil.buildDeviceActiveParams(ctx, sdkVer);
            OfficialRequestUtil.putExtras(body, params);
            return body;
        });
    }

    /**
     * Wraps the caller's callback. On success it builds a flat cache of the response envelope and
     * data, decodes conf_str and stores the result in DynamicConfigCenter. Errors while caching
     * are only logged, so the caller's onSuccess still runs.
     */
    public static void fetchChannelConf(Context context, Map<String, String> extras, Callback callback) {
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.CHANNEL_CONF), extras, new Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                try {
                    Map<String, Object> cache = new HashMap<>();
                    if (response != null) {
                        cache.put("code", response.code);
                        cache.put("msg", response.msg == null ? "" : response.msg);
                        if (!TextUtils.isEmpty(response.signType)) {
                            cache.put("sign_type", response.signType);
                        }
                        if (!TextUtils.isEmpty(response.sign)) {
                            cache.put("sign", response.sign);
                        }
                        if (!TextUtils.isEmpty(response.contentRaw)) {
                            cache.put("content", response.contentRaw);
                        }
                        if (response.data != null && !response.data.isEmpty()) {
                            // Data is stored both nested under "data" and flattened. The flattened
                            // keys are written after code, msg, sign_type, sign and content, so
                            // any data key with the same name overwrites them.
                            cache.put("data", new HashMap<String, Object>(response.data));
                            cache.putAll(response.data);
                        }
                        // Runs after flattening, so decoded conf keys override data keys of the
                        // same name in the cache.
                        appendDecodedChannelConf(response, cache);
                    }
                    // Stored even when the response is null, in which case the cache is an empty
                    // map.
                    DynamicConfigCenter.cacheChannelConfData(cache);
                    LogUtils.i("OfficialSdk fetchChannelConf success, keys=" + (cache.isEmpty() ? "[]" : cache.keySet().toString()));
                } catch (Throwable tr) {
                    LogUtils.w("OfficialSdk fetchChannelConf cache failed: " + tr);
                }
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                LogUtils.w("OfficialSdk fetchChannelConf failed: code=" + code + ", message=" + message + ", tr=" + tr);
                if (callback != null) {
                    callback.onError(code, message, tr);
                }
            }
        }, null, null);
    }

    /**
     * Mutates response.data, the map the caller's onSuccess receives. When decryption is off, data
     * is an immutable empty map, but the isEmpty check returns before any put is tried on it.
     */
    private static void appendDecodedChannelConf(OfficialSdkResponse response, Map<String, Object> cache) {
        if (response == null) {
            return;
        }
        Map<String, Object> data = response.data;
        if (data == null || data.isEmpty()) {
            return;
        }

        // Looks for conf_str at the top of data, then inside content_obj, then inside content. The
        // first non-empty value wins, and content only counts when it is already a map.
        String confStr = firstNonEmpty(
                readNestedString(data, "conf_str"),
                readNestedString(data, "content_obj", "conf_str"),
                readNestedString(data, "content", "conf_str")
        );
        if (TextUtils.isEmpty(confStr)) {
            LogUtils.i("OfficialSdk channel-conf decode skipped: conf_str empty");
            return;
        }

        String signKey = OfficialRequestUtil.getSessionSignKey();
        String plain = OfficialRequestUtil.aesDecryptWithSignKey(confStr, signKey);
        // An empty decrypt result counts as failure, and the raw conf_str is then parsed as plain
        // JSON.
        if (TextUtils.isEmpty(plain)) {
            // 解密失败时兜底直接按原文解析。
            plain = confStr;
        }
        Map<String, Object> confObj = parseJsonToMapSafe(plain);
        // Text that is not a JSON object also yields an empty map, so nothing is merged.
        if (confObj.isEmpty()) {
            LogUtils.w("OfficialSdk channel-conf decode failed: conf_str present but parse empty");
            return;
        }

        data.put("conf_obj", confObj);
        data.putAll(confObj);
        if (cache != null) {
            // The cache gets its own copy of confObj, while response.data holds the original map.
            cache.put("conf_obj", new HashMap<String, Object>(confObj));
            cache.putAll(confObj);
        }

        LogUtils.i("OfficialSdk channel-conf decoded keys=" + confObj.keySet());
        if (config.enableDebugLog) {
            LogUtils.i("OfficialSdk channel-conf decoded data=" + new JSONObject(confObj).toString());
        }
    }

    /**
     * Returns a new empty map for empty text, malformed JSON or JSON that is not an object, so
     * callers only need an isEmpty check.
     */
    private static Map<String, Object> parseJsonToMapSafe(String text) {
        if (TextUtils.isEmpty(text)) {
            return new HashMap<>();
        }
        try {
            return jsonToMap(new JSONObject(text));
        } catch (Throwable ignored) {
            return new HashMap<>();
        }
    }

    /**
     * 登录
     */
    public static void login(Context context, int mode, Map<String, Object> loginData, Map<String, String> extras, Callback callback) {
        // The int mode is mapped through resolveLoginMod; 0, negative and unknown values become
        // accountPassword.
        login(context, resolveLoginMod(mode), loginData, extras, callback);
    }

    /**
     * 登录
     */
    public static void login(Context context, String mod, Map<String, Object> loginData, Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        final String normalizedMod = normalizeLoginMod(mod);
        if (normalizedMod != null && !normalizedMod.isEmpty()) {
            params.put("mod", normalizedMod);
        }

        Map<String, Object> normalizedData = normalizeLoginData(normalizedMod, loginData);
        // No login_data is sent when normalization leaves nothing. For example, accountPassword
        // with no user name or password aliases gives an empty map.
        if (normalizedData != null && !normalizedData.isEmpty()) {
            String signKey = OfficialRequestUtil.getSessionSignKey();
            String loginDataPlain = toJson(normalizedData);
            LogUtils.i("OfficialSdk login_data prepared(mod=" + normalizedMod + ")");
            String cipher = OfficialRequestUtil.aesEncryptWithSignKey(loginDataPlain, signKey);
            params.put("login_data", cipher);
        }
        // Reported before the request starts, whether or not the login later succeeds.
        OfficialRunLogCollector.get().reportLoginDoingIfNeeded();
        // For mod ltoken, executeRequest removes any top-level ltoken from the body, so the token
        // travels only inside the encrypted login_data.
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.LOGIN), params, callback, null, null);
    }

    /**
     * An empty string is returned on failure and is still encrypted and sent by the callers.
     */
    private static String toJson(Map<String, Object> data) {
        try {
            return new JSONObject(data).toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Maps 1 to 6 onto the server's login mod names; every other value falls back to
     * accountPassword.
     */
    private static String resolveLoginMod(int mode) {
        switch (mode) {
            case 1:
                return "ltoken";
            case 2:
                return "phoneVCode";
            case 3:
                return "phoneOneclick";
            case 4:
                return "snsWechat";
            case 5:
                return "douyin";
            case 6:
                return "snsQQ";
            default:
                return "accountPassword";
        }
    }

    /**
     * A null mod becomes empty, which makes login omit mod and skip data normalization.
     * "phoneCode" in any letter case becomes phoneVCode. Other values are only trimmed and keep
     * their case.
     */
    private static String normalizeLoginMod(String mod) {
        if (mod == null) {
            return "";
        }
        String value = mod.trim();
        if ("phoneCode".equalsIgnoreCase(value)) {
            return "phoneVCode";
        }
        return value;
    }

    /**
     * Always works on a copy. accountPassword, phoneVCode, snsWechat and douyin build new maps
     * with only canonical keys and drop every other field. ltoken keeps all fields and adds
     * defaults. Unknown mods pass the copy through unchanged.
     */
    private static Map<String, Object> normalizeLoginData(String mod, Map<String, Object> loginData) {
        Map<String, Object> out = loginData == null
                ? new HashMap<String, Object>()
                : new HashMap<String, Object>(loginData);
        if (mod == null || mod.isEmpty()) {
            return out;
        }

        if ("accountPassword".equals(mod)) {
            Map<String, Object> normalized = new HashMap<>();
            // The first alias with a non-null value wins. For example,
            // {"username":"a","account":"b"} gives user_name "a".
            Object userName = takeFirstObject(out, "user_name", "username", "account");
            Object password = takeFirstObject(out, "password", "pwd");
            putIfNotEmpty(normalized, "user_name", userName);
            putIfNotEmpty(normalized, "password", password);
            return normalized;
        }

        if ("phoneVCode".equals(mod)) {
            Map<String, Object> normalized = new HashMap<>();
            Object prefix = takeFirstObject(out, "prefix", "country_code", "phone_prefix", "p");
            Object phone = takeFirstObject(out, "phone_number", "phone", "phone_num");
            Object vcode = takeFirstObject(out, "vcode", "code", "sms_code");
            Object token = takeFirstObject(out, "token", "verify_token", "vcode_token");
            // "86" applies only when every prefix alias is absent or null. An empty-string prefix
            // is non-null, so it is kept here, then dropped by putIfNotEmpty, and no prefix is
            // sent.
            putIfNotEmpty(normalized, "prefix", prefix == null ? "86" : prefix);
            putIfNotEmpty(normalized, "phone_number", phone);
            putIfNotEmpty(normalized, "vcode", vcode);
            putIfNotEmpty(normalized, "token", token);
            return normalized;
        }

        // Values keep their original types here, unlike the other modes. For example,
        // {"token":123} becomes {"ltoken":"123","loginid_type":0}, because the token alias is
        // always removed.
        if ("ltoken".equals(mod)) {
            Object loginIdType = takeFirstObject(out, "loginid_type", "login_id_type");
            if (loginIdType == null) {
                out.put("loginid_type", 0);
            }
            Object token = takeFirstObject(out, "ltoken", "token");
            if (token != null) {
                out.put("ltoken", String.valueOf(token));
            }
            out.remove("token");
            return out;
        }

        // appid falls back to the configured WeChat app id. state falls back first to the last
        // auth state, then to the MD5 of 16 random alphanumerics, which is 32 hex chars.
        if ("snsWechat".equals(mod)) {
            Map<String, Object> normalized = new HashMap<>();
            Object code = takeFirstObject(out, "code", "auth_code", "token");
            Object appId = takeFirstObject(out, "appid", "app_id", "wx_app_id", "wechat_appid");
            Object state = takeFirstObject(out, "state", "auth_state");
            putIfNotEmpty(normalized, "code", code);
            if (appId == null) {
                appId = OfficialWechatSdkBridge.resolveWxAppIdFromConfig();
            }
            putIfNotEmpty(normalized, "appid", appId);
            String stateText = state == null ? "" : String.valueOf(state).trim();
            if (TextUtils.isEmpty(stateText)) {
                stateText = OfficialWechatSdkBridge.getLastAuthState();
            }
            if (TextUtils.isEmpty(stateText)) {
                stateText = md5Lower(randomAlphaNum(16));
            }
            putIfNotEmpty(normalized, "state", stateText);
            return normalized;
        }

        // Only the authorization code is kept; all other fields are dropped.
        if ("douyin".equals(mod)) {
            Map<String, Object> normalized = new HashMap<>();
            Object code = takeFirstObject(out, "code", "auth_code", "token");
            putIfNotEmpty(normalized, "code", code);
            return normalized;
        }

        return out;
    }

    /**
     * Stores the trimmed string form, so the number 86 becomes "86". Whitespace-only values and
     * nulls are skipped.
     */
    private static void putIfNotEmpty(Map<String, Object> map, String key, Object value) {
        if (map == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        String text = String.valueOf(value).trim();
        if (!text.isEmpty()) {
            map.put(key, text);
        }
    }

    /**
     * Returns null when no alias holds a non-null value, which lets callers apply their own
     * defaults.
     */
    private static Object takeFirstObject(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (map.containsKey(key)) {
                Object value = map.get(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null value even if it is empty. For example, {"ltoken":"","token":"x"}
     * gives "", so callers still check for emptiness. A null map, such as missing response data,
     * gives "".
     */
    private static String takeFirstString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            Object v = map.get(key);
            if (v != null) {
                return String.valueOf(v);
            }
        }
        return "";
    }

    /**
     * Draws uniformly from a 62-character alphabet; a length of 0 gives "".
     */
    private static String randomAlphaNum(int len) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(Math.max(1, len));
        final String dict = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < len; i++) {
            sb.append(dict.charAt(random.nextInt(dict.length())));
        }
        return sb.toString();
    }

    /**
     * Lowercase hex with zero padding, so byte 0x0a becomes "0a" and the result is always 32
     * chars. Empty input or a digest failure gives "".
     */
    private static String md5Lower(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] out = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(out.length * 2);
            for (byte b : out) {
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * 刷新登录态
     */
    public static void refreshToken(Context context, Map<String, String> extras, Callback callback) {
        // A non-empty ltoken from the caller wins. Otherwise the session token is used, and if
        // that is empty too the request goes out without ltoken.
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        if (TextUtils.isEmpty(params.get("ltoken"))) {
            String ltoken = OfficialSession.get().getToken();
            if (!TextUtils.isEmpty(ltoken)) {
                params.put("ltoken", ltoken);
            }
        }
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.REFRESH_TOKEN), params, callback, null, null);
    }

    /*注册*/
    public static void register(Context context, int mode, Map<String, Object> registerData, Map<String, String> extras, Callback callback) {
        // Same mapping as login, so unknown mode numbers register as accountPassword.
        register(context, resolveLoginMod(mode), registerData, extras, callback);
    }

    /*注册*/
    public static void register(Context context, String mod, Map<String, Object> registerData, Map<String, String> extras, Callback callback) {
        // Mirrors login but uses normalizeRegisterData and register_data, and does not report the
        // login run log.
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        final String normalizedMod = normalizeLoginMod(mod);
        if (normalizedMod != null && !normalizedMod.isEmpty()) {
            params.put("mod", normalizedMod);
        }

        Map<String, Object> normalizedData = normalizeRegisterData(normalizedMod, registerData);
        if (normalizedData != null && !normalizedData.isEmpty()) {
            String signKey = OfficialRequestUtil.getSessionSignKey();
            String registerDataPlain = toJson(normalizedData);
            LogUtils.i("OfficialSdk register_data prepared(mod=" + normalizedMod + ")");
            String cipher = OfficialRequestUtil.aesEncryptWithSignKey(registerDataPlain, signKey);
            params.put("register_data", cipher);
        }
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.REGISTER), params, callback, null, null);
    }

    /**
     * Empty input stays empty, so no register_data is sent. accountPassword keeps only user_name
     * and password, and every other mod goes through the login rules.
     */
    private static Map<String, Object> normalizeRegisterData(String mod, Map<String, Object> registerData) {
        Map<String, Object> out = registerData == null
                ? new HashMap<String, Object>()
                : new HashMap<String, Object>(registerData);
        if (out.isEmpty()) {
            return out;
        }

        if ("accountPassword".equals(mod)) {
            Map<String, Object> normalized = new HashMap<>();
            Object userName = takeFirstObject(out, "user_name", "username", "account");
            Object password = takeFirstObject(out, "password", "pwd");
            putIfNotEmpty(normalized, "user_name", userName);
            putIfNotEmpty(normalized, "password", password);
            return normalized;
        }

        return normalizeLoginData(mod, out);
    }

    /**
     * 用户退出
     */
    public static void logout(Context context, Map<String, String> extras, Callback callback) {
        // Only sends the request. It does not stop the timers or clear the session itself.
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.LOGOUT), extras, callback, null, null);
    }

    /**
     * 启动令牌自动刷新
     */
    public static void startTokenRefresh(Context context) {
        // Returns early while a live future exists, so repeated calls do not stack schedules. The
        // first run is 15 minutes after the call, then every 15 minutes.
        if (context == null) {
            return;
        }
        synchronized (TOKEN_REFRESH_LOCK) {
            if (tokenFuture != null && !tokenFuture.isCancelled()) {
                return;
            }
            if (tokenExecutor == null) {
                tokenExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "sfgame-official-token");
                    t.setDaemon(true);
                    return t;
                });
            }
            // The task holds the application context rather than the context passed in.
            final Context appCtx = context.getApplicationContext();
            Runnable task = () -> {
                String token = OfficialSession.get().getToken();
                // Once the session token is gone, the task cancels its own schedule through
                // stopTokenRefresh, which takes the lock from the executor thread.
                if (token == null || token.isEmpty()) {
                    stopTokenRefresh();
                    return;
                }
                // refreshToken starts its own thread, so this run returns at once and the response
                // arrives later.
                refreshToken(appCtx, null, new Callback() {
                    @Override
                    public void onSuccess(OfficialSdkResponse response) {
                        // The new token is stored with the current user id. Errors are ignored, so
                        // the next tick simply tries again.
                        String newToken = OfficialSdk.takeFirstString(response.data, "ltoken", "token");
                        if (newToken != null && !newToken.isEmpty()) {
                            OfficialSession.get().updateLogin(OfficialSession.get().getUserId(), newToken);
                        }
                    }

                    @Override
                    public void onError(int code, String message, Throwable tr) {
                        // ignore
                    }
                });
            };
            tokenFuture = tokenExecutor.scheduleAtFixedRate(task, 15, 15, TimeUnit.MINUTES);
        }
    }

    /**
     * 停止令牌自动刷新
     */
    public static void stopTokenRefresh() {
        // cancel(true) interrupts a run in progress. The executor stays alive for a later
        // startTokenRefresh.
        synchronized (TOKEN_REFRESH_LOCK) {
            if (tokenFuture != null) {
                tokenFuture.cancel(true);
                tokenFuture = null;
            }
        }
    }

    /**
     * 启动在线时长上报
     */
    public static void startOnlineReport(Context context) {
        if (context == null) {
            return;

        }
        // onlineActive is set even when a schedule already exists, so a later resume after pause
        // will reschedule.
        synchronized (ONLINE_LOCK) {
            onlineActive = true;
            if (onlineFuture != null && !onlineFuture.isCancelled()) {
                return;
            }
            if (onlineExecutor == null) {
                onlineExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "sfgame-official-online");
                    t.setDaemon(true);
                    return t;
                });
            }
            // scheduleOnlineLocked expects ONLINE_LOCK to be held and onlineExecutor to be
            // non-null, both ensured here.
            scheduleOnlineLocked(context.getApplicationContext());
        }
    }

    public static void stopOnlineReport() {
        synchronized (ONLINE_LOCK) {
            // Clearing onlineActive stops onAppResume from starting reports again until
            // startOnlineReport is called.
            onlineActive = false;
            if (onlineFuture != null) {
                onlineFuture.cancel(true);
                onlineFuture = null;
            }
        }
    }

    /*实名认证（id_data + ltoken）*/
    public static void realName(Context context, String name, String idNumber, Map<String, String> extras, Callback callback) {
        // Logs only the lengths and whether a token exists, never the name or id number
        // themselves.
        Log.e(REALNAME_DIAG_TAG, "OfficialSdk.realName enter: nameLen="
                + (name == null ? 0 : name.trim().length())
                + ", idLen=" + (idNumber == null ? 0 : idNumber.trim().length())
                + ", hasToken=" + !TextUtils.isEmpty(OfficialSession.get().getToken()));
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        Map<String, Object> idData = new HashMap<>();
        // Trimmed values, or empty strings for null, are encrypted into id_data with the session
        // sign key.
        idData.put("id_number", idNumber == null ? "" : idNumber.trim());
        idData.put("real_name", name == null ? "" : name.trim());
        String idDataPlain = toJson(idData);
        String idCipher = OfficialRequestUtil.aesEncryptWithSignKey(idDataPlain, OfficialRequestUtil.getSessionSignKey());
        params.put("id_data", idCipher);
        Log.e(REALNAME_DIAG_TAG, "OfficialSdk.realName prepared: idDataCipherEmpty=" + TextUtils.isEmpty(idCipher));
        String ltoken = OfficialSession.get().getToken();
        // The session token is added only when the caller did not supply a non-empty ltoken.
        if (!TextUtils.isEmpty(ltoken) && TextUtils.isEmpty(params.get("ltoken"))) {
            params.put("ltoken", ltoken);
        }
        // The hook runs before op handling and the callback. On an ok response it marks the
        // session as verified and stores the returned profile data.
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.ID_VERIFY), params, callback, r -> {
            if (r != null && r.isOk()) {
                OfficialSession.get().updateRealNameVerified(true);
                OfficialSession.get().updateLoginProfile(r.data);
            }
        }, null);
    }

    /*在线时长*/
    public static void reportOnlineTime(Context context, Map<String, String> extras, Callback callback) {
        // When the session has a token, it always replaces any ltoken the caller passed, unlike
        // the other calls here that prefer the caller's value.
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        String ltoken = OfficialSession.get().getToken();
        if (!TextUtils.isEmpty(ltoken)) {
            params.put("ltoken", ltoken);
        }
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.ONLINE), params, callback, null, null);
    }

    /**
     * Does nothing unless reporting was started. With a live schedule it only restarts the
     * interval clock. Otherwise it reschedules on BraveLinSDK.getApp(), and a null app leaves it
     * unscheduled.
     */
    public static void onAppResume() {
        synchronized (ONLINE_LOCK) {
            if (!onlineActive) {
                return;
            }
            if (onlineFuture != null && !onlineFuture.isCancelled()) {
                onlineLastReportMs = System.currentTimeMillis();
                return;
            }
            if (onlineExecutor == null) {
                onlineExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "sfgame-official-online");
                    t.setDaemon(true);
                    return t;
                });
            }
            scheduleOnlineLocked(BraveLinSDK.getApp());
        }
    }

    /**
     * Cancels even when reporting is inactive, and leaves onlineActive unchanged so a later resume
     * restarts the schedule.
     */
    public static void onAppPause() {
        synchronized (ONLINE_LOCK) {
            if (onlineFuture != null) {
                onlineFuture.cancel(true);
                onlineFuture = null;
            }
            onlineLastReportMs = System.currentTimeMillis();
        }
    }

    /**
     * Restarts the interval clock on every schedule, so a partial interval cut short by a pause is
     * never sent.
     */
    private static void scheduleOnlineLocked(Context appCtx) {
        if (appCtx == null) {
            return;
        }
        onlineLastReportMs = System.currentTimeMillis();
        Runnable task = () -> {
            String token = OfficialSession.get().getToken();
            if (token == null || token.isEmpty()) {
                stopOnlineReport();
                return;
            }
            long now = System.currentTimeMillis();
            // Whole seconds since the last report, at least 1. For example, 30 400 ms gives 30,
            // and 300 ms gives 1.
            long delta = Math.max(1, (now - onlineLastReportMs) / 1000L);
            onlineLastReportMs = now;
            Map<String, String> extras = new HashMap<>();
            extras.put("interval_time_s", String.valueOf(delta));
            // Sent without a callback, so the result of each report is dropped.
            reportOnlineTime(appCtx, extras, null);
        };
        // The first report comes 30 s after scheduling, then every 30 s at a fixed rate.
        onlineFuture = onlineExecutor.scheduleAtFixedRate(task, 30, 30, TimeUnit.SECONDS);
    }

    /*角色创建/更新/升级上报*/
    public static void reportRole(Context context, Map<String, String> extras, Callback callback) {
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.REPORT_ROLE), extras, callback, null, null);
    }

    /*角色上报（使用 event + role_data）*/
    public static void reportRole(Context context, String event, Map<String, Object> roleData,
                                  Map<String, String> extras, Callback callback) {
        // event and role_data are added on top of the extras. role_data is plain JSON, not
        // encrypted, and becomes "" if serialization fails.
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        if (event != null && !event.isEmpty()) {
            params.put("event", event);
        }
        if (roleData != null && !roleData.isEmpty()) {
            params.put("role_data", toJson(roleData));
        }
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.REPORT_ROLE), params, callback, null, null);
    }

    /*充值*/
    public static void commitPurchase(Context context, String prepareId, Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        // A null prepareId is sent as "", and a non-null one is trimmed.
        params.put("prepare_id", prepareId == null ? "" : prepareId.trim());
        String ltoken = params.get("ltoken");
        if (TextUtils.isEmpty(ltoken)) {
            ltoken = OfficialSession.get().getToken();
            if (!TextUtils.isEmpty(ltoken)) {
                params.put("ltoken", ltoken);
            }
        }
        final String purchaseUrl = OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.PURCHASE);
        // Logs only whether the ltoken, trans_data and attach_data fields are present, not their
        // values.
        LogUtils.i("OfficialSdk commitPurchase start prepare_id=" + params.get("prepare_id")
                + " has_ltoken=" + !TextUtils.isEmpty(params.get("ltoken"))
                + " has_trans_data=" + !TextUtils.isEmpty(params.get("trans_data"))
                + " has_attach_data=" + !TextUtils.isEmpty(params.get("attach_data"))
                + " url=" + purchaseUrl);
        // On an ok response, the hook stores the payment data in the session before the callback
        // runs.
        request(context, purchaseUrl, params, callback,
                r -> {
                    if (r != null && r.isOk()) {
                        OfficialSession.get().updatePay(r.data);
                    }
                }, null);
    }

    /*手机号验证码发送（登录/绑定等场景）*/
    public static void getSmsCode(Context context, String phone, Map<String, String> extras, Callback callback) {
        // Defaults to the "86" prefix and the login code type.
        getSmsCode(context, "86", phone, "login", extras, callback);
    }

    /*手机号验证码发送（登录/绑定等场景）*/
    public static void getSmsCode(Context context, String prefix, String phoneNumber, String vcodeType,
                                  Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        Map<String, Object> smsData = new HashMap<>();
        // An empty type becomes "login". For bind and unbind (any case), the session ltoken is
        // added when the caller gave none.
        String type = TextUtils.isEmpty(vcodeType) ? "login" : vcodeType;
        smsData.put("prefix", TextUtils.isEmpty(prefix) ? "86" : prefix);
        smsData.put("phone_number", phoneNumber == null ? "" : phoneNumber);
        smsData.put("vcode_type", type);
        if (("bind".equalsIgnoreCase(type) || "unbind".equalsIgnoreCase(type))
                && TextUtils.isEmpty(params.get("ltoken"))) {
            String ltoken = OfficialSession.get().getToken();
            if (!TextUtils.isEmpty(ltoken)) {
                params.put("ltoken", ltoken);
            }
        }
        String signKey = OfficialRequestUtil.getSessionSignKey();
        String smsDataPlain = toJson(smsData);
        // The plain sms_data is written to the log only when debug logging is on.
        if (config.enableDebugLog) {
            LogUtils.i("OfficialSdk sms_data plain(vcode_type=" + type + ")=" + smsDataPlain);
        }
        String smsCipher = OfficialRequestUtil.aesEncryptWithSignKey(smsDataPlain, signKey);
        params.put("sms_data", smsCipher);
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.PHONE_CODE), params, callback, null, null);
    }

    /*绑定手机号*/
    public static void bindPhone(Context context, String phoneNumber, String vcode, String token,
                                 Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        if (TextUtils.isEmpty(params.get("ltoken"))) {
            String ltoken = OfficialSession.get().getToken();
            if (!TextUtils.isEmpty(ltoken)) {
                params.put("ltoken", ltoken);
            }
        }
        Map<String, Object> bindData = new HashMap<>();
        // prefix and password are read from the extras, moved into the encrypted bind_data and
        // then removed from params, so they are not also sent in plain form.
        String prefix = params.get("prefix");
        bindData.put("prefix", TextUtils.isEmpty(prefix) ? "86" : prefix);
        bindData.put("phone_number", phoneNumber == null ? "" : phoneNumber);
        bindData.put("vcode", vcode == null ? "" : vcode);
        bindData.put("token", token == null ? "" : token);
        bindData.put("vcode_type", "bind");
        String password = params.get("password");
        if (!TextUtils.isEmpty(password)) {
            // A 32-hex-digit value is sent lowercased as-is; anything else is hashed with MD5.
            bindData.put("password", toMd5IfNeeded(password));
        }
        params.put("bind_type", "phone");
        String bindDataPlain = toJson(bindData);
        if (config.enableDebugLog) {
            LogUtils.i("OfficialSdk bind_data plain=" + bindDataPlain);
        }
        params.put("bind_data", OfficialRequestUtil.aesEncryptWithSignKey(bindDataPlain, OfficialRequestUtil.getSessionSignKey()));
        // Removed after encryption because bind_data already carries these fields.
        params.remove("phone_number");
        params.remove("vcode");
        params.remove("token");
        params.remove("prefix");
        params.remove("password");
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.BIND_PHONE), params, callback, null, null);
    }

    /*解绑手机号*/
    public static void unbindPhone(Context context, String phoneNumber, String vcode, String token,
                                   Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        if (TextUtils.isEmpty(params.get("ltoken"))) {
            String ltoken = OfficialSession.get().getToken();
            if (!TextUtils.isEmpty(ltoken)) {
                params.put("ltoken", ltoken);
            }
        }
        // Same layout as bind_data but with vcode_type "unbind" and no password.
        Map<String, Object> unbindData = new HashMap<>();
        String prefix = params.get("prefix");
        unbindData.put("prefix", TextUtils.isEmpty(prefix) ? "86" : prefix);
        unbindData.put("phone_number", phoneNumber == null ? "" : phoneNumber);
        unbindData.put("vcode", vcode == null ? "" : vcode);
        unbindData.put("token", token == null ? "" : token);
        unbindData.put("vcode_type", "unbind");
        params.put("unbind_type", "phone");
        params.put("unbind_data", OfficialRequestUtil.aesEncryptWithSignKey(toJson(unbindData), OfficialRequestUtil.getSessionSignKey()));
        params.remove("phone_number");
        params.remove("vcode");
        params.remove("token");
        params.remove("prefix");
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.UNBIND_PHONE), params, callback, null, null);
    }

    /*找回密码*/
    public static void findPassword(Context context, String userName, String phoneNumber, String vcode, String token, String newPassword, Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        // find_data carries the new password as given, without hashing here, and the verify token.
        Map<String, Object> findData = new HashMap<>();
        findData.put("password", newPassword == null ? "" : newPassword);
        findData.put("token", token == null ? "" : token);
        String findDataPlain = toJson(findData);
        if (config.enableDebugLog) {
            LogUtils.i("OfficialSdk find_data plain=" + findDataPlain);
        }
        params.put("find_data", OfficialRequestUtil.aesEncryptWithSignKey(findDataPlain, OfficialRequestUtil.getSessionSignKey()));
        // Plain copies of the credential fields that callers may have put in extras are removed
        // before sending.
        params.remove("user_name");
        params.remove("phone_number");
        params.remove("vcode");
        params.remove("token");
        params.remove("password");
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.FIND_PASSWORD), params, callback, null, null);
    }

    /*修改密码（老密码/新密码）*/
    public static void changePassword(Context context, String oldPasswordMd5, String newPasswordMd5,
                                      Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        if (TextUtils.isEmpty(params.get("ltoken"))) {
            String ltoken = OfficialSession.get().getToken();
            if (!TextUtils.isEmpty(ltoken)) {
                params.put("ltoken", ltoken);
            }
        }
        Map<String, Object> passwordData = new HashMap<>();
        // Both values are sent as given inside password_data, with "" for null.
        passwordData.put("old", oldPasswordMd5 == null ? "" : oldPasswordMd5);
        passwordData.put("new", newPasswordMd5 == null ? "" : newPasswordMd5);
        String passwordDataPlain = toJson(passwordData);
        LogUtils.i("OfficialSdk password_data prepared");
        params.put("password_data", OfficialRequestUtil.aesEncryptWithSignKey(passwordDataPlain, OfficialRequestUtil.getSessionSignKey()));
        // Plain password and token keys are removed from the extras so they are not sent outside
        // the encrypted block.
        params.remove("old_password");
        params.remove("new_password");
        params.remove("token");
        params.remove("itoken");
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.CHANGE_PASSWORD), params, callback,
                r -> {
                    if (r != null && r.code == 0) {
                        stopOnlineReport();
                        stopTokenRefresh();
                        OfficialSession.get().clearLogin();
                        BraveLinSDK.notifyLogoutResult(0, "ok", null);
                    }
                }, null);
    }

    /*无旧密码修改密码（使用 token）*/
    public static void changePasswordWithToken(Context context, String newPassword, String token,
                                               Map<String, String> extras, Callback callback) {
        // Goes through the find-password endpoint with empty user, phone and code, so only the
        // token and new password are sent.
        findPassword(context, "", "", "", token, newPassword, extras, callback);
    }

    /* 校验手机号验证码（vcode_type 默认 findpassword）*/
    public static void verifyPhoneVCode(Context context, String phoneNumber, String vcode, String token,
                                        Map<String, String> extras, Callback callback) {
        final Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<String, String>(extras);
        if (TextUtils.isEmpty(params.get("ltoken"))) {
            String ltoken = OfficialSession.get().getToken();
            if (!TextUtils.isEmpty(ltoken)) {
                params.put("ltoken", ltoken);
            }
        }
        // prefix and vcode_type default to "86" and "findpassword". They are read from the extras
        // and also left in params.
        String prefix = params.get("prefix");
        if (TextUtils.isEmpty(prefix)) {
            prefix = "86";
        }
        String vcodeType = params.get("vcode_type");
        if (TextUtils.isEmpty(vcodeType)) {
            vcodeType = "findpassword";
        }
        Map<String, Object> vcodeData = new HashMap<>();
        vcodeData.put("prefix", prefix);
        vcodeData.put("phone_number", phoneNumber == null ? "" : phoneNumber);
        vcodeData.put("vcode", vcode == null ? "" : vcode);
        vcodeData.put("token", token == null ? "" : token);
        vcodeData.put("vcode_type", vcodeType);
        String signKey = OfficialRequestUtil.getSessionSignKey();
        String plain = toJson(vcodeData);
        if (config.enableDebugLog) {
            LogUtils.i("OfficialSdk vcode_data plain(vcode_type=" + vcodeType + ")=" + plain);
        }
        String cipher = OfficialRequestUtil.aesEncryptWithSignKey(plain, signKey);
        params.put("vcode_data", cipher);
        request(context, OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.VERIFY_PHONE), params, callback, null, null);
    }

    /**
     * Starts one new thread per call. A canceled request gives -4, a failed sign check gives -6
     * and any thrown error gives -2. A blocking op ends the call with neither onSuccess nor
     * onError.
     */
    private static void request(Context context, String path, Map<String, String> extras, Callback callback, ResponseHook hook, BodyBuilder bodyBuilder) {
        new Thread(() -> {
            try {
                RequestResult result = executeRequest(context, path, extras, bodyBuilder, config.sdkVer, false, true);
                if (result.canceled) {
                    if (callback != null) {
                        callback.onError(-4, "canceled", null);
                    }
                    return;
                }
                // Rejects only when verification is on and the response has both sign and content
                // but was not verified, unless the password-change bypass applies.
                if (config.enableVerifySign
                        && hasVerifiableSign(result.response) && !result.response.verified
                        && !allowVerifyBypass(path, result.response)) {
                    if (callback != null) {
                        callback.onError(-6, "verify sign failed", null);
                    }
                    return;
                }
                if (hook != null) {
                    hook.onResponse(result.response);
                }
                logSmsTokenIfPresent(path, result.response);
                // 响应中的 op 在这里统一处理，阻断型动作不再回调。
                OfficialOpHandler.handleResponseOpIfNeeded(result.response, path, context);
                LogUtils.i("OfficialSdk op-handled path=" + path
                        + " code=" + (result.response == null ? -1 : result.response.code));
                if (OfficialOpHandler.isBlockingAction(result.response)) {
                    LogUtils.i("OfficialSdk callback blocked by op path=" + path);
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(result.response);
                }
            } catch (Throwable tr) {
                if (callback != null) {
                    callback.onError(-2, tr.toString(), tr);
                }
            }
        }).start();
    }

    private static boolean hasVerifiableSign(OfficialSdkResponse response) {
        if (response == null) {
            return false;
        }
        return !TextUtils.isEmpty(response.sign) && !TextUtils.isEmpty(response.contentRaw);
    }

    /**
     * Allows an unverified but ok response only for the password-change path.
     */
    private static boolean allowVerifyBypass(String path, OfficialSdkResponse response) {
        if (response == null || TextUtils.isEmpty(path)) {
            return false;
        }
        return path.contains("/v1/password-change") && response.isOk();
    }

    /**
     * Builds the headers and a signed body, posts synchronously, parses the response and handles
     * reset-skey recovery. allowSkeyRecovery is false for the refresh call itself and for the
     * replay after a refresh, which keeps recovery from recursing.
     */
    private static RequestResult executeRequest(Context context, String path, Map<String, String> extras, BodyBuilder bodyBuilder,
                                                String defaultSdkVer, boolean encryptPayload, boolean allowSkeyRecovery) throws Exception {
        // Normal requests wait for any running skey refresh, so they sign with the new key rather
        // than the one being replaced.
        if (allowSkeyRecovery && !isRefreshSkeyPath(path)) {
            awaitSkeyRefreshIfNeeded();
        }
        Map<String, String> params = extras == null ? new HashMap<>() : new HashMap<>(extras);
        String baseUrl = OfficialRequestUtil.takeConfig(params, "base_url", "bravelin_base_url", "https://sdkapi.example");
        String sdkVer = OfficialRequestUtil.takeConfig(params, "sdk_ver", "bravelin_sdk_ver", defaultSdkVer);
        // channel_ver and client_type go into params before the headers are built. They are put
        // into the body again after the builder runs, in case the builder ignored params.
        OfficialRequestUtil.putIfNotEmpty(params, "channel_ver", config.channelVer);
        OfficialRequestUtil.putIfNotEmpty(params, "client_type", config.clientType);

        Map<String, String> headers = OfficialRequestUtil.buildCommonHeaders(sdkVer, params);
        OfficialRequestUtil.putIfNotEmpty(headers, "X-Client-ver", config.clientVer);
        // With a builder, the builder owns merging the extras. Without one, the common params get
        // the extras merged below. A null body becomes an empty map.
        Map<String, String> body = bodyBuilder != null
                ? bodyBuilder.build(context, params, sdkVer)
                : OfficialRequestUtil.buildCommonParams(context, sdkVer);
        if (bodyBuilder == null) {
            OfficialRequestUtil.putExtras(body, params);
        }
        if (body == null) {
            body = new HashMap<>();
        }
        // In ltoken mode, the token travels only inside login_data.
        if ("ltoken".equals(params.get("mod"))) {
            // ltoken 登录时 body 不带 ltoken 字段。
            body.remove("ltoken");
        }
        OfficialRequestUtil.putIfNotEmpty(body, "channel_ver", config.channelVer);
        OfficialRequestUtil.putIfNotEmpty(body, "client_type", config.clientType);
        // The sign is computed before sign and sign_type are in the body, so neither field is part
        // of the signed content.
        String sign = OfficialRequestUtil.buildSign(body);
        body.put("sign", sign);

        Map<String, String> requestParams = body;
        body.put("sign_type", "md5");
        logMissingRequiredFields(path, headers, requestParams);
        // When wrapping applies, the whole signed body is encrypted into content and sent with
        // only sign and sign_type beside it.
        if (encryptPayload && config.enableEncrypt) {
            String signKey = OfficialRequestUtil.getSessionSignKey();
            JSONObject json = new JSONObject(body);
            String content = OfficialRequestUtil.aesEncryptWithSignKey(json.toString(), signKey);
            Map<String, String> encryptedBody = new HashMap<>();
            encryptedBody.put("content", content);
            encryptedBody.put("sign", sign);
            encryptedBody.put("sign_type", "md5");
            requestParams = encryptedBody;
        }
        // These flags only feed the debug log below.
        boolean hasSkey = requestParams.containsKey("skey");
        boolean hasSign = requestParams.containsKey("sign");
        boolean hasContent = requestParams.containsKey("content");
        if (config.enableDebugLog) {
            LogUtils.i("OfficialSdk rsaPublicKey=" + BraveLinSDK.getRsaPublicKey());
            LogUtils.i("OfficialSdk request baseUrl=" + baseUrl + " path=" + path
                    + " skey=" + hasSkey + " sign=" + hasSign + " content=" + hasContent);
            LogUtils.i("OfficialSdk request headers=" + (headers == null ? "{}" : headers.toString()));
            LogUtils.i("OfficialSdk request params=" + (requestParams == null ? "{}" : requestParams.toString()));
        }

        // 1) skipSignature 告诉归一化层不要自动注入 sign
        // 2) skipCommonParams 避免重复注入公共字段
        SFGameRequest request = new SFGameRequest();
        request.setBaseUrl(baseUrl);
        request.setUrl(path);
        request.setMethod(HttpMethod.POST);
        // Network-level retries are off. The only retries are the init loop and the reset-skey
        // replay in this class.
        request.setRetryCount(0);
        request.setRetryBackoffMs(0L);
        request.setSkipSignature(true);
        request.setSkipCommonParams(true);
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) {
                    continue;
                }
                request.addHeader(e.getKey(), e.getValue());
            }
        }
        if (requestParams != null && !requestParams.isEmpty()) {
            // The request params are replaced entirely by the prepared map, since common params
            // and signing are skipped at the network layer.
            request.getParams().clear();
            request.getParams().putAll(requestParams);
        }
        SFGameResponse<String> resp = NetworkDispatcher.dispatchResponse(request, String.class).execute();
        if (config.enableDebugLog) {
            if (resp == null) {
                LogUtils.w("OfficialSdk network resp=null path=" + path);
            } else if (resp.httpCode <= 0) {
                LogUtils.w("OfficialSdk network httpCode=" + resp.httpCode
                        + " errorType=" + resp.errorType
                        + " message=" + resp.message
                        + " path=" + path);
            }
        }
        // A null network response is treated as an empty body with httpCode -1.
        String raw = resp == null ? "" : resp.rawBody;
        LogUtils.i("OfficialSdk response raw path=" + path
                + " http=" + (resp == null ? -1 : resp.httpCode)
                + " raw=" + previewRaw(raw, 2000));
        OfficialSdkResponse parsed;
        if (config.enableDecrypt) {
            parsed = OfficialRequestUtil.parseResponse(raw);
        } else {
            parsed = OfficialRequestUtil.parseResponse(raw == null ? "" : raw);
            parsed.content = parsed.contentRaw;
            parsed.data = Collections.emptyMap();
        }
        if (config.enableVerifySign) {
            // Verified against the current session sign key, which a reset-skey refresh replaces.
            parsed.verified = OfficialRequestUtil.verifyResponseSign(parsed, OfficialRequestUtil.getSessionSignKey());
        }
        parsed.httpCode = resp == null ? -1 : resp.httpCode;
        // When config.mockResetSkeyResponseOnce is set, the first eligible response gets a
        // reset-skey op added to its data, once per config.
        maybeInjectMockResetSkey(path, parsed);
        if (config.enableDebugLog) {
            LogUtils.i("OfficialSdk response path=" + path
                    + " hasContent=" + (parsed.contentRaw != null && !parsed.contentRaw.isEmpty())
                    + " hasSign=" + (parsed.sign != null && !parsed.sign.isEmpty())
                    + " verified=" + parsed.verified);
        }
        // Refreshes the key and then replays with the original extras, so the body is rebuilt and
        // signed again. Recovery is off for the replay, so a second reset answer is returned
        // as-is.
        if (allowSkeyRecovery && !isRefreshSkeyPath(path) && needResetSkey(parsed)) {
            LogUtils.w("OfficialSdk reset-skey detected, path=" + path + ", code=" + parsed.code + ", msg=" + parsed.msg);
            boolean ok = refreshSkeyWithRetry(context, baseUrl, sdkVer);
            if (!ok) {
                // Throws with a user-facing message after all refresh attempts fail. request()
                // reports it as -2, and init counts it as a failed attempt.
                throw new IllegalStateException(RESET_SKEY_FAIL_TIPS);
            }
            return executeRequest(context, path, extras, bodyBuilder, defaultSdkVer, encryptPayload, false);
        }
        return new RequestResult(parsed, resp != null && resp.canceled);
    }

    /**
     * Waits in 3 s slices and rechecks the flag after each one. An interrupt ends the wait early,
     * with the flag still possibly set.
     */
    private static void awaitSkeyRefreshIfNeeded() {
        synchronized (SKEY_REFRESH_LOCK) {
            while (skeyRefreshing) {
                try {
                    SKEY_REFRESH_LOCK.wait(3000);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Only one refresh runs at a time. The first caller sets the flag and runs the attempts
     * outside the lock. Concurrent callers wait until the flag clears and then return true
     * whatever the outcome, and replay their own request.
     */
    private static boolean refreshSkeyWithRetry(Context context, String baseUrl, String sdkVer) {
        synchronized (SKEY_REFRESH_LOCK) {
            if (skeyRefreshing) {
                while (skeyRefreshing) {
                    try {
                        SKEY_REFRESH_LOCK.wait(3000);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return true;
            }
            skeyRefreshing = true;
        }
        boolean success = false;
        try {
            for (int i = 0; i < RESET_SKEY_RETRY_COUNT; i++) {
                // A new session sign key is generated before each attempt, so every attempt sends
                // a fresh skey.
                CommonRequestFields.regenerateSessionSignKey();
                if (doRefreshSkey(context, baseUrl, sdkVer)) {
                    success = true;
                    break;
                }
                if (i < RESET_SKEY_RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RESET_SKEY_RETRY_INTERVAL_MS);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        // An interrupt gives up and returns false; the finally block still clears
                        // the flag.
                        return false;
                    }
                }
            }
        } finally {
            // Clearing the flag and calling notifyAll under the lock releases both refresh waiters
            // and awaitSkeyRefreshIfNeeded.
            synchronized (SKEY_REFRESH_LOCK) {
                skeyRefreshing = false;
                SKEY_REFRESH_LOCK.notifyAll();
            }
        }
        return success;
    }

    /**
     * Sends the refresh to the same base URL and sdk version as the failed call. The body is the
     * common params plus the skey encoded with the configured RSA key. Any error gives false,
     * which counts as a failed attempt.
     */
    private static boolean doRefreshSkey(Context context, String baseUrl, String sdkVer) {
        try {
            HashMap<String, String> extras = new HashMap<>();
            if (!TextUtils.isEmpty(baseUrl)) {
                extras.put("base_url", baseUrl);
            }
            if (!TextUtils.isEmpty(sdkVer)) {
                extras.put("sdk_ver", sdkVer);
            }
            String path = OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.REFRESH_SKEY);
            RequestResult refreshResult = executeRequest(context, path, extras, (ctx, params, ver) -> {
                Map<String, String> body = OfficialRequestUtil.buildCommonParams(ctx, ver);
                OfficialRequestUtil.putExtras(body, params);
                String skey = CommonRequestFields.buildEncodedSkey(config.rsaPublicKey);
                if (!TextUtils.isEmpty(skey)) {
                    body.put("skey", skey);
                }
                return body;
            }, sdkVer, false, false);
            OfficialSdkResponse response = refreshResult == null ? null : refreshResult.response;
            boolean ok = response != null && response.isOk();
            LogUtils.i("OfficialSdk refresh-skey result: ok=" + ok
                    + ", code=" + (response == null ? -1 : response.code)
                    + ", msg=" + (response == null ? "" : response.msg));
            return ok;
        } catch (Throwable tr) {
            LogUtils.w("OfficialSdk refresh-skey failed: " + tr);
            return false;
        }
    }

    private static boolean isRefreshSkeyPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return path.contains("/v1/hybrid/refresh-skey");
    }

    /**
     * true when the raw body contains the reset action anywhere, in any case, or when
     * OfficialOpHandler reports a reset op.
     */
    private static boolean needResetSkey(OfficialSdkResponse response) {
        if (response == null) {
            return false;
        }
        if (containsResetSkey(response.raw)) {
            return true;
        }
        return OfficialOpHandler.isResetSkey(response);
    }

    private static boolean containsResetSkey(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return false;
        }
        return raw.toLowerCase().contains(RESET_SKEY_ACTION);
    }

    /**
     * Skips the refresh path, responses already asking for a reset and configs without
     * mockResetSkeyResponseOnce. The class lock makes the injection happen once across threads.
     */
    private static void maybeInjectMockResetSkey(String path, OfficialSdkResponse response) {
        if (response == null) {
            return;
        }
        if (isRefreshSkeyPath(path)) {
            return;
        }
        if (needResetSkey(response)) {
            return;
        }
        if (!config.mockResetSkeyResponseOnce) {
            return;
        }
        synchronized (OfficialSdk.class) {
            if (mockResetSkeyInjected) {
                return;
            }
            mockResetSkeyInjected = true;
        }
        HashMap<String, Object> op = new HashMap<>();
        op.put("action", RESET_SKEY_ACTION);
        // Copies data first, because with decryption off data is an immutable empty map.
        HashMap<String, Object> data = new HashMap<>(response.data == null ? Collections.emptyMap() : response.data);
        data.put("op", op);
        response.data = data;
        LogUtils.w("OfficialSdk mock reset-skey injected for path=" + path);
    }

    /**
     * Gets the context, the copied params with channel_ver and client_type added, and the resolved
     * sdk version. The returned map is changed afterwards (ltoken removal, sign fields), so it
     * must be mutable.
     */
    private interface BodyBuilder {
        Map<String, String> build(Context context, Map<String, String> extras, String sdkVer);
    }

    /**
     * Runs on the worker thread, only for responses that were not canceled and passed the sign
     * check, and before op handling and the callback.
     */
    private interface ResponseHook {
        void onResponse(OfficialSdkResponse response);
    }

    /**
     * Carries the parsed response together with whether the network layer reported the call as
     * canceled.
     */
    private static final class RequestResult {
        private final OfficialSdkResponse response;
        private final boolean canceled;

        private RequestResult(OfficialSdkResponse response, boolean canceled) {
            this.response = response;
            this.canceled = canceled;
        }
    }

    /**
     * Trims first, then truncates. For example, a 2500-char body logs its first 2000 chars plus
     * the truncation marker.
     */
    private static String previewRaw(String raw, int maxLen) {
        if (raw == null) {
            return "";
        }
        String text = raw.trim();
        if (text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLen)) + "...(truncated)";
    }

    /**
     * Applies only to the SMS send path. It looks for the token under three aliases in data and
     * logs it masked.
     */
    private static void logSmsTokenIfPresent(String path, OfficialSdkResponse response) {
        if (!isSmsSendPath(path) || response == null) {
            return;
        }
        String token = takeFirstString(response.data, "token", "verify_token", "vcode_token");
        if (TextUtils.isEmpty(token)) {
            LogUtils.w("OfficialSms token missing: code=" + response.code + " msg=" + response.msg);
            return;
        }
        LogUtils.i("OfficialSms token saved: code=" + response.code
                + " token=" + maskToken(token) + " len=" + token.length());
    }

    private static boolean isSmsSendPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return path.contains("/v1/sms-send");
    }

    /**
     * Tokens of 10 chars or fewer are logged in full. For example, "abcdefghijkl" (12 chars)
     * becomes "abcd...ijkl".
     */
    private static String maskToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        if (token.length() <= 10) {
            return token;
        }
        return token.substring(0, 4) + "..." + token.substring(token.length() - 4);
    }

    /**
     * The path can be overridden by the path or bravelin_path extras; the default is the config
     * endpoint for config.domain. "1.1.1" is the sdk version used unless the extras set one.
     */
    private static InitResponse doInitRequest(Context context, Map<String, String> extras) throws Exception {
        String defaultPath = OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.CONFIG, config.domain);
        String path = OfficialRequestUtil.takeConfig(extras, "path", "bravelin_path", defaultPath);
        RequestResult requestResult = executeRequest(
                context,
                path,
                extras,
                OfficialSdk::buildInitBody,
                "1.1.1",
                false,
                true
        );
        // Retries once, with ts in seconds, when the message carries the 10070-ts marker. The
        // fallback extras are a copy, so the caller's map is not changed.
        if (shouldRetryInitWithSecondTs(requestResult == null ? null : requestResult.response)) {
            // 服务端提示 ts 错误时，改用秒级 ts 重试一次。
            Map<String, String> fallbackExtras = extras == null ? new HashMap<>() : new HashMap<>(extras);
            fallbackExtras.put(INIT_TS_MODE_KEY, INIT_TS_MODE_SECONDS);
            LogUtils.w("OfficialInit fallback retry: use second-level ts, path=" + path);
            requestResult = executeRequest(
                    context,
                    path,
                    fallbackExtras,
                    OfficialSdk::buildInitBody,
                    "1.1.1",
                    false,
                    true
            );
        }
        // executeRequest always returns a result or throws, so only the response inside it can be
        // null.
        String raw = requestResult.response == null ? "" : requestResult.response.raw;
        int httpCode = requestResult.response == null ? -1 : requestResult.response.httpCode;
        LogUtils.i("OfficialInit response(" + httpCode + ")=" + raw);
        // Parses the raw body again as an init result. On code 200, the runtime log collector is
        // configured from the init data.
        InitResult initResult = parseInitResult(raw);
        if (initResult != null && initResult.code == 200) {
            OfficialRuntimeLogCollector.get().configureFromInitData(context, initResult.data);
        }
        return new InitResponse(initResult, httpCode);
    }

    private static Map<String, String> buildInitBody(Context context, Map<String, String> extras, String sdkVer) {
        Map<String, String> body = OfficialRequestUtil.buildCommonParams(context, sdkVer);
        OfficialRequestUtil.putExtras(body, extras);
        // In seconds mode ts becomes the millisecond value divided by 1000, so 1234567890123
        // becomes 1234567890. The marker is removed in every mode so it is never signed or sent.
        if (INIT_TS_MODE_SECONDS.equals(OfficialRequestUtil.valueOr(body.get(INIT_TS_MODE_KEY), ""))) {
            body.put("ts", String.valueOf(System.currentTimeMillis() / 1000L));
        }
        body.remove(INIT_TS_MODE_KEY);
        // A missing version name is sent as "0". hdid and skey are added only when non-empty.
        String gameVer = AppInfoUtil.getVersionName(context);
        if (gameVer == null || gameVer.isEmpty()) {
            gameVer = "0";
        }
        body.put("game_ver", gameVer);
        String hdid = OfficialSession.get().getOrCreateHdid(context);
        if (hdid != null && !hdid.isEmpty()) {
            body.put("hdid", hdid);
        }
        String rsaPub = config.rsaPublicKey;
        String skey = CommonRequestFields.buildEncodedSkey(rsaPub);
        if (!TextUtils.isEmpty(skey)) {
            body.put("skey", skey);
        }
        if (config.enableDebugLog) {
            Log.i("stonetest", body.toString());
        }
        return body;
    }

    /**
     * Matches on the message text only; the code is not checked.
     */
    private static boolean shouldRetryInitWithSecondTs(OfficialSdkResponse response) {
        if (response == null || TextUtils.isEmpty(response.msg)) {
            return false;
        }
        return response.msg.contains("[10070-ts]") || response.msg.contains("10070-ts");
    }

    @SuppressWarnings("unused")
    private static JSONObject buildTypedJsonBody(Map<String, String> body) {
        JSONObject json = new JSONObject();
        if (body == null || body.isEmpty()) {
            return json;
        }
        for (Map.Entry<String, String> e : body.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            try {
                if ("ts".equals(key)
                        || "app_id".equals(key)
                        || "channel_id".equals(key)) {
                    if (!TextUtils.isEmpty(value)) {
                        json.put(key, Long.parseLong(value));
                        continue;
                    }
                }
                json.put(key, value == null ? "" : value);
            } catch (Throwable ignored) {
                try {
                    json.put(key, value == null ? "" : value);
                } catch (Throwable ignore2) {
                    // ignore
                }
            }
        }
        return json;
    }

    /**
     * A missing code reads as 0 and the message comes from msg, then message. Null raw parses as
     * "{}" and gives code 0, while an empty or malformed body gives -1 and "parse error".
     */
    private static InitResult parseInitResult(String raw) {
        InitResult result = new InitResult();
        result.raw = raw == null ? "" : raw;
        try {
            JSONObject obj = new JSONObject(raw == null ? "{}" : raw);
            result.code = obj.optInt("code", 0);
            result.message = obj.optString("msg", obj.optString("message", ""));
            Object data = obj.opt("data");
            // Object data is flattened through normalizeInitData and stored in the session. The
            // policy versions are logged from the first of three places that has them. Any other
            // data type gives an empty map.
            if (data instanceof JSONObject) {
                result.data = jsonToMap((JSONObject) data);
                normalizeInitData(result.data);
                OfficialSession.get().updateInit(result.data);
                String userAgreementVersion = firstNonEmpty(
                        readNestedString(result.data, "policy", "user_agreement", "version"),
                        readNestedString(result.data, "api_cfg", "policy", "user_agreement", "version"),
                        readNestedString(result.data, "user_agreement", "version")
                );
                String privacyPolicyVersion = firstNonEmpty(
                        readNestedString(result.data, "policy", "privacy_policy", "version"),
                        readNestedString(result.data, "api_cfg", "policy", "privacy_policy", "version"),
                        readNestedString(result.data, "privacy_policy", "version")
                );
                LogUtils.i("OfficialInit policy version: user_agreement=" + userAgreementVersion
                        + ", privacy_policy=" + privacyPolicyVersion);
            } else {
                result.data = new HashMap<>();
            }
        } catch (Throwable ignored) {
            result.code = -1;
            result.message = "parse error";
            result.data = new HashMap<>();
        }
        return result;
    }

    /**
     * Pairs the parsed init result with the HTTP code for the init event.
     */
    private static final class InitResponse {
        private final InitResult result;
        private final int httpCode;

        private InitResponse(InitResult result, int httpCode) {
            this.result = result;
            this.httpCode = httpCode;
        }
    }

    /**
     * Converts nested objects and arrays recursively. A JSON null stays as JSONObject.NULL, which
     * String.valueOf turns into "null".
     */
    private static Map<String, Object> jsonToMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj == null) {
            return map;
        }
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object v = obj.opt(key);
            if (v instanceof JSONObject) {
                map.put(key, jsonToMap((JSONObject) v));
            } else if (v instanceof JSONArray) {
                map.put(key, jsonArrayToList((JSONArray) v));
            } else {
                map.put(key, v);
            }
        }
        return map;
    }

    /**
     * Mirrors jsonToMap for arrays and keeps element order.
     */
    private static List<Object> jsonArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                list.add(jsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                list.add(jsonArrayToList((JSONArray) value));
            } else {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * content that is a map or a JSON string is copied to content_obj and flattened into data,
     * overwriting top-level keys with the same name. Malformed content strings are ignored.
     */
    @SuppressWarnings("unchecked")
    private static void normalizeInitData(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        Object contentObj = data.get("content");
        if (contentObj instanceof Map) {
            Map<String, Object> contentMap = new HashMap<>((Map<String, Object>) contentObj);
            if (!contentMap.isEmpty()) {
                data.put("content_obj", contentMap);
                data.putAll(contentMap);
            }
            return;
        }
        if (contentObj instanceof String) {
            String contentRaw = String.valueOf(contentObj).trim();
            if (contentRaw.isEmpty()) {
                return;
            }
            try {
                JSONObject contentJson = new JSONObject(contentRaw);
                Map<String, Object> contentMap = jsonToMap(contentJson);
                if (!contentMap.isEmpty()) {
                    data.put("content_obj", contentMap);
                    data.putAll(contentMap);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Walks nested maps one key at a time. For example,
     * {"policy":{"user_agreement":{"version":3}}} with policy, user_agreement, version gives "3".
     * A missing or non-map level gives "".
     */
    private static String readNestedString(Map<String, Object> root, String... keys) {
        if (root == null || keys == null || keys.length == 0) {
            return "";
        }
        Object current = root;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map<?, ?>)) {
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

    /**
     * Returns "" when every value is null or empty.
     */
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
     * A 32-hex-digit value counts as already hashed and is only lowercased. Anything else is
     * trimmed and hashed with HashUtil.md5.
     */
    private static String toMd5IfNeeded(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.matches("(?i)^[a-f0-9]{32}$")) {
            return trimmed.toLowerCase();
        }
        return HashUtil.md5(trimmed);
    }

    /**
     * Only warns, listing the missing header and body keys; the request is still sent.
     */
    private static void logMissingRequiredFields(String path,
                                                 Map<String, String> headers,
                                                 Map<String, String> body) {
        List<String> missHeaders = new ArrayList<>();
        List<String> missBody = new ArrayList<>();
        for (String key : REQUIRED_HEADER_KEYS) {
            if (TextUtils.isEmpty(takeMapValue(headers, key))) {
                missHeaders.add(key);
            }
        }
        for (String key : REQUIRED_BODY_KEYS) {
            if (TextUtils.isEmpty(takeMapValue(body, key))) {
                missBody.add(key);
            }
        }
        if (!missHeaders.isEmpty() || !missBody.isEmpty()) {
            LogUtils.w("OfficialSdk required params missing path=" + path
                    + " headers=" + missHeaders
                    + " body=" + missBody);
        }
    }

    /**
     * Tries the exact key first, then a case-insensitive match, so "content-type" finds
     * "Content-Type". A case-insensitive hit may still return an empty or null value.
     */
    private static String takeMapValue(Map<String, String> map, String key) {
        if (map == null || key == null || key.isEmpty()) {
            return "";
        }
        String direct = map.get(key);
        if (!TextUtils.isEmpty(direct)) {
            return direct;
        }
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return "";
    }

    /**
     * Called on the request worker thread. Error codes from request() are -2 for thrown errors, -4
     * for cancel and -6 for a failed sign check.
     */
    public interface Callback {
        void onSuccess(OfficialSdkResponse response);

        void onError(int code, String message, Throwable tr);
    }
}
