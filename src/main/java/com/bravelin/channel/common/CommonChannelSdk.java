/*
 * Client-side bridge between a game and its backend: it starts network calls on background threads
 * for init, device reporting, channel login, purchase commit, receipt upload and fire-and-forget
 * logs, then hands results back through callbacks. Every request goes through
 * postFormWithSkeyRecovery. That method builds a signed form body from a BodyFactory, posts it,
 * and when the server asks for a key reset it refreshes the shared session sign key once and
 * resends a freshly built body. The session sign key is the central shared state: it signs each
 * body, is RSA-encrypted into the "skey" field, and is the source of the AES key for encrypted
 * login data and encrypted response content. Identifiers such as the device id, hdid, trace id and
 * dedupe flags are cached in SharedPreferences or in static fields. Values owned by the core SDK
 * are read through reflection, with empty or zero fallbacks when a lookup fails.
 */
package com.bravelin.channel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravelin.api.auth.IAuthService;
import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommonChannelSdk {

    private static final String TAG = "game-common";

    /**
     * One preferences file holds the generated hdid, the resolved device id and every tf_log
     * dedupe flag, so clearing it resets all three.
     */
    private static final String PREF_FILE = "sfgame_common_channel";
    private static final String PREF_KEY_HDID = "hdid";
    private static final String PREF_KEY_DEVICE_ID = "device_id";
    private static final String PREF_KEY_TF_DEDUP_PREFIX = "tf_dedup_";

    /**
     * Handler on the main looper; the init, device-report and purchase callbacks are posted here,
     * so they run on the UI thread rather than on the worker thread that made the request.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Single SecureRandom shared by nonces, session sign keys, trace id suffixes and AES IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Local fallback for the launch trace id, used only when the core SDK's CommonRequestFields
     * lookup returns empty; volatile so the unsynchronized fast path in getOrCreateLaunchTraceId
     * sees writes made under the class lock.
     */
    private static volatile String launchTraceId;

    /**
     * Local copy of the session sign key that signs request bodies, is RSA-encrypted into "skey",
     * and whose MD5 hex is the AES key. It is kept in step with the core SDK's copy by the get,
     * restore and regenerate helpers.
     */
    private static volatile String sessionSignKey;
    /**
     * A refresh makes up to 3 attempts with 2000 ms between them and no sleep after the last, so a
     * fully failing refresh spends about 4 s sleeping plus three request round trips.
     */
    private static final int RESET_SKEY_RETRY_COUNT = 3;
    private static final long RESET_SKEY_RETRY_INTERVAL_MS = 2000L;
    /**
     * Single-flight state for refreshSkeyWithRetry: skeyRefreshing marks a refresh in progress,
     * and lastSkeyRefreshSuccess is the outcome handed to threads that waited on SKEY_REFRESH_LOCK
     * instead of refreshing themselves. Both are written only while holding that lock.
     */
    private static volatile boolean skeyRefreshing;
    private static volatile boolean lastSkeyRefreshSuccess;
    private static final Object SKEY_REFRESH_LOCK = new Object();

    /**
     * Result contract for commitPurchase and uploadChannelReceipt; both methods deliver through
     * postPurchaseSuccess and postPurchaseError, so calls arrive on the main thread and onSuccess
     * never receives null data.
     */
    public interface PurchaseCallback {

        void onSuccess(@NonNull Map<String, Object> data);

        void onError(int code, @Nullable String message, @Nullable Throwable t);
    }

    private CommonChannelSdk() {
    }

    /**
     * Returns right away. A null context is reported through the main-thread callback with code
     * -1. Otherwise the extras are copied, so later changes by the caller do not reach the worker.
     * doInit runs on a new thread, and the outcome is posted back: a server code of 200 goes to
     * onSuccess, any other code goes to onError, and thrown exceptions become code -2.
     */
    public static void init(@NonNull Context context,
                            @Nullable Map<String, String> extraParams,
                            @NonNull IInitService.Callback callback) {
        if (context == null) {
            postError(callback, -1, "context is null", null);
            return;
        }
        final Context appCtx = context.getApplicationContext();
        final Map<String, String> extra = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
        new Thread(() -> {
            try {
                InitResult result = doInit(appCtx, extra);
                if (result.code == 200) {
                    postSuccess(callback, result);
                } else {
                    // parseInitResult yields -1 for a missing code or an unparseable body, and -1
                    // passes through unchanged. Only an explicit code of 0 is remapped to -2. For
                    // example {"code":500,"msg":"x"} gives onError(500, "x"), and an empty message
                    // falls back to "init failed".
                    int code = result.code == 0 ? -2 : result.code;
                    postError(callback, code, valueOr(result.message, "init failed"), null);
                }
            } catch (Throwable t) {
                postError(callback, -2, "init exception: " + t, t);
            }
        }, "game-common-init").start();
    }

    /**
     * Runs on the init worker thread. After a 200 result it fetches the channel config on the same
     * thread before returning. The init callback therefore fires only after that second request
     * finishes, but a failed config fetch is only logged and never changes the init result.
     */
    private static InitResult doInit(@NonNull Context context,
                                     @NonNull Map<String, String> extraParams) throws Exception {
        String initUrl = resolveInitUrl();
        // The body is supplied as a lambda so that a retry after a key refresh rebuilds it. ts,
        // nonce, skey and sign are then recomputed from the newly installed session key instead of
        // reusing the rejected values.
        Response resp = postFormWithSkeyRecovery(context, extraParams, initUrl, buildCommonHeaders(extraParams), () -> {
            Map<String, String> params = buildCommonBody(context, extraParams);
            String versionName = appVersion(context);
            // versionName can be null or empty when the package lookup fails, and the server then
            // receives "0" instead of an omitted field.
            params.put("game_ver", TextUtils.isEmpty(versionName) ? "0" : versionName);
            putIfNotEmpty(params, "hdid", getOrCreateHdid(context));
            putIfNotEmpty(params, "device_id", getOrCreateDeviceId(context));
            // skey is the current session sign key, RSA-encrypted with the SDK's public key and
            // URL-encoded. It is omitted when the public key is empty or encryption fails, and the
            // sign below is computed over the already URL-encoded string.
            putIfNotEmpty(params, "skey", buildEncodedSkey(resolveRsaPublicKey()));
            // Sign is added last so it covers every field placed above. buildSignWithKey skips
            // "sign" itself, so putting it into the same map does not change the digest on a
            // rebuild.
            params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
            Log.i(TAG, "init params:" + params);
            return params;
        }, "init");
        Log.i(TAG, "init response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));

        InitResult initResult = parseInitResult(resp.raw);
        if (initResult != null && initResult.code == 200) {
            try {
                fetchAndCacheChannelConf(context, extraParams);
            } catch (Throwable t) {
                Log.w(TAG, "channel-conf fetch failed after init: " + t);
            }
        }
        return initResult;
    }

    /**
     * Same threading and result mapping as init, with its own messages. The body carries device
     * and environment fields instead of the version and skey, and no channel-config fetch follows.
     */
    public static void reportDevice(@NonNull Context context,
                                    @Nullable Map<String, String> extraParams,
                                    @NonNull IInitService.Callback callback) {
        if (context == null) {
            postError(callback, -1, "context is null", null);
            return;
        }
        final Context appCtx = context.getApplicationContext();
        final Map<String, String> extra = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
        new Thread(() -> {
            try {
                InitResult result = doReportDevice(appCtx, extra);
                if (result.code == 200) {
                    postSuccess(callback, result);
                } else {
                    int code = result.code == 0 ? -2 : result.code;
                    postError(callback, code, valueOr(result.message, "device report failed"), null);
                }
            } catch (Throwable t) {
                postError(callback, -2, "device report exception: " + t, t);
            }
        }, "game-common-device").start();
    }

    private static InitResult doReportDevice(@NonNull Context context,
                                             @NonNull Map<String, String> extraParams) throws Exception {
        String url = resolveDeviceActiveUrl();
        // Each device field comes from a reflective call into the core SDK's DeviceInfoUtil. A
        // missing class or method gives "" for strings, so putIfNotEmpty drops the field. Numeric
        // and boolean lookups give 0 or false instead, so those fields are still sent with default
        // values.
        Response resp = postFormWithSkeyRecovery(context, extraParams, url, buildCommonHeaders(extraParams), () -> {
            Map<String, String> params = buildCommonBody(context, extraParams);
            putIfNotEmpty(params, "hdid", getOrCreateHdid(context));
            putIfNotEmpty(params, "device_id", getOrCreateDeviceId(context));
            putIfNotEmpty(params, "package_id", context.getPackageName());
            putIfNotEmpty(params, "brand", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "getBrand"));
            putIfNotEmpty(params, "model", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "getModel"));
            putIfNotEmpty(params, "system", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "getRelease"));
            // Emulator detection is encoded as "1" for true and "2" for false, so a failed lookup
            // reports "2" rather than omitting the field.
            putIfNotEmpty(params, "is_simulator", callStaticBool("com.bravelin.core.util.DeviceInfoUtil", "isEmulator") ? "1" : "2");
            putIfNotEmpty(params, "is_root", String.valueOf(callStaticInt("com.bravelin.core.util.DeviceInfoUtil", "isRoot")));
            putIfNotEmpty(params, "is_vpn", String.valueOf(callStaticInt("com.bravelin.core.util.DeviceInfoUtil", "isVpnActive", new Class[]{Context.class}, new Object[]{context})));
            putIfNotEmpty(params, "disk", String.valueOf(callStaticLong("com.bravelin.core.util.DeviceInfoUtil", "getDiskBytes")));
            putIfNotEmpty(params, "memory", String.valueOf(callStaticLong("com.bravelin.core.util.DeviceInfoUtil", "getTotalMemBytes")));
            putIfNotEmpty(params, "cpu_type", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "getCpuInfo"));
            putIfNotEmpty(params, "cpu_cores", String.valueOf(callStaticInt("com.bravelin.core.util.DeviceInfoUtil", "getCpuCores")));
            putIfNotEmpty(params, "cpu_architecture", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "getAbis"));
            putIfNotEmpty(params, "network_type", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "resolveNetworkType", new Class[]{Context.class}, new Object[]{context}));
            putIfNotEmpty(params, "net_carrier", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "resolveCarrierCode", new Class[]{Context.class}, new Object[]{context}));
            putIfNotEmpty(params, "device_name", callStaticString("com.bravelin.core.util.DeviceInfoUtil", "resolveDeviceName", new Class[]{Context.class}, new Object[]{context}));
            // Country, language tag and time zone come from the JVM defaults at the moment the
            // body is built, not from the core SDK.
            Locale locale = Locale.getDefault();
            putIfNotEmpty(params, "country", valueOr(locale.getCountry(), ""));
            putIfNotEmpty(params, "language", valueOr(locale.toLanguageTag(), ""));
            putIfNotEmpty(params, "timezone", valueOr(TimeZone.getDefault().getID(), ""));
            // The screen size lookup is reused for the window size, so screen_w equals window_w
            // and screen_h equals window_h in every device report.
            String screenWidth = callStaticString("com.bravelin.core.util.ScreenUtil", "getWidthPx", new Class[]{Context.class}, new Object[]{context});
            putIfNotEmpty(params, "screen_w", screenWidth);
            putIfNotEmpty(params, "window_w", screenWidth);
            String screenHeight = callStaticString("com.bravelin.core.util.ScreenUtil", "getHeightPx", new Class[]{Context.class}, new Object[]{context});
            putIfNotEmpty(params, "screen_h", screenHeight);
            putIfNotEmpty(params, "window_h", screenHeight);
            putIfNotEmpty(params, "pixel_ratio", callStaticString("com.bravelin.core.util.ScreenUtil", "getDensity", new Class[]{Context.class}, new Object[]{context}));
            params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
            Log.i(TAG, "device-active params:" + params);
            return params;
        }, "device-active");
        Log.i(TAG, "device-active response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
        return parseInitResult(resp.raw);
    }

    /**
     * Unlike init, the application context comes from the core SDK by reflection rather than from
     * a parameter. Validation errors are reported synchronously on the caller's thread, while
     * success and exceptions are delivered directly on the worker thread, not posted to the main
     * looper. Failures inside doChannelLogin, including a non-200 server code, reach onError as
     * code -2.
     */
    public static void channelLogin(@Nullable Map<String, Object> loginData,
                                    @Nullable Map<String, String> extraParams,
                                    @Nullable IAuthService.Callback callback) {
        Context appCtx = resolveAppContext();
        if (appCtx == null) {
            if (callback != null) {
                callback.onError(-1, "app context is null", null);
            }
            return;
        }
        if (loginData == null || loginData.isEmpty()) {
            if (callback != null) {
                callback.onError(-1, "channel login data is empty", null);
            }
            return;
        }
        final Context appContext = appCtx.getApplicationContext();
        final Map<String, Object> data = new HashMap<>(loginData);
        final Map<String, String> extra = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
        new Thread(() -> {
            try {
                Map<String, Object> result = doChannelLogin(appContext, data, extra);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            } catch (Throwable t) {
                if (callback != null) {
                    callback.onError(-2, "channel-login exception: " + t, t);
                }
            }
        }, "common-game-channel-login").start();
    }

    /**
     * Validation failures are posted with code -1 and any exception in doCommitPurchase is posted
     * with code -2. The prepare id is trimmed after the emptiness check, and all three maps are
     * copied before the worker starts.
     */
    public static void commitPurchase(@Nullable String prepareId,
                                      @Nullable Map<String, Object> transData,
                                      @Nullable Map<String, Object> attachData,
                                      @Nullable Map<String, String> extraParams,
                                      @Nullable PurchaseCallback callback) {
        Context appCtx = resolveAppContext();
        if (appCtx == null) {
            postPurchaseError(callback, -1, "app context is null", null);
            return;
        }
        if (TextUtils.isEmpty(prepareId)) {
            postPurchaseError(callback, -1, "prepare_id is empty", null);
            return;
        }
        final Context appContext = appCtx.getApplicationContext();
        final String realPrepareId = prepareId.trim();
        final Map<String, Object> realTransData = transData == null ? new HashMap<>() : new HashMap<>(transData);
        final Map<String, Object> realAttachData = attachData == null ? new HashMap<>() : new HashMap<>(attachData);
        final Map<String, String> realExtra = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
        new Thread(() -> {
            try {
                Map<String, Object> result = doCommitPurchase(appContext, realPrepareId, realTransData, realAttachData, realExtra);
                postPurchaseSuccess(callback, result);
            } catch (Throwable t) {
                postPurchaseError(callback, -2, "purchase commit exception: " + t, t);
            }
        }, "game-common-trans-commit").start();
    }

    /**
     * The transaction number is optional and becomes "" when null; only the transaction data map
     * is required. Delivery uses the same main-thread purchase helpers as commitPurchase.
     */
    public static void uploadChannelReceipt(@Nullable String transNo,
                                            @Nullable Map<String, Object> transData,
                                            @Nullable Map<String, Object> attachData,
                                            @Nullable Map<String, String> extraParams,
                                            @Nullable PurchaseCallback callback) {
        Context appCtx = resolveAppContext();
        if (appCtx == null) {
            postPurchaseError(callback, -1, "app context is null", null);
            return;
        }
        if (transData == null || transData.isEmpty()) {
            postPurchaseError(callback, -1, "receipt trans_data is empty", null);
            return;
        }
        final Context appContext = appCtx.getApplicationContext();
        final String realTransNo = valueOr(transNo, "").trim();
        final Map<String, Object> realTransData = new HashMap<>(transData);
        final Map<String, Object> realAttachData = attachData == null ? new HashMap<>() : new HashMap<>(attachData);
        final Map<String, String> realExtra = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
        new Thread(() -> {
            try {
                Map<String, Object> result = doUploadChannelReceipt(appContext, realTransNo, realTransData, realAttachData, realExtra);
                postPurchaseSuccess(callback, result);
            } catch (Throwable t) {
                postPurchaseError(callback, -2, "receipt upload exception: " + t, t);
            }
        }, "game-common-receipt").start();
    }

    /**
     * Fire-and-forget: it returns silently for an empty event or empty role data, for a missing
     * app context and for any exception. There is no callback, and the response is only logged.
     */
    public static void reportRole(@Nullable String event, @Nullable Map<String, Object> roleData) {
        final String realEvent = valueOr(event, "").trim();
        if (TextUtils.isEmpty(realEvent) || roleData == null || roleData.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try {
                Context appCtx = resolveAppContext();
                if (appCtx == null) {
                    return;
                }
                String url = resolveRoleUrl();
                // Fresh empty maps are passed as extras, so the SDK and channel versions and
                // client type fall back to their defaults and no ltoken comes from extras. The
                // ltoken is added inside the body from the core SDK instead.
                Response resp = postFormWithSkeyRecovery(appCtx, new HashMap<>(), url, buildCommonHeaders(new HashMap<>()), () -> {
                    Map<String, String> params = buildCommonBody(appCtx, new HashMap<>());
                    params.put("event", realEvent);
                    String deviceId = getOrCreateDeviceId(appCtx);
                    Log.i(TAG, "role deviceId:" + deviceId);
                    putIfNotEmpty(params, "device_id", deviceId);
                    // The role map is serialized to a JSON string and sent as one form field;
                    // nested maps and lists are converted by the JSONObject constructor.
                    JSONObject roleObj = new JSONObject(roleData);
                    params.put("role_data", roleObj.toString());
                    putIfNotEmpty(params, "ltoken", resolveLtoken());
                    params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
                    Log.i(TAG, "role params:" + params);
                    return params;
                }, "role");
                Log.i(TAG, "role response: https=" + resp.httpCode + ", raw=" + shorten(resp.raw));
            } catch (Throwable t) {
                // ignore
            }
        }, "game-common-role").start();
    }

    /**
     * Drops the log when scene or point is empty, and ignores every failure on the worker thread.
     * Scene and point are lowercased with Locale.US so that server-side matching does not depend
     * on the device locale.
     */
    public static void reportRunLog(int runType,
                                    @Nullable String scene,
                                    @Nullable String point,
                                    int status,
                                    @Nullable String errMsg) {
        if (TextUtils.isEmpty(scene) || TextUtils.isEmpty(point)) {
            return;
        }
        new Thread(() -> {
            try {
                Context appCtx = resolveAppContext();
                if (appCtx == null) {
                    return;
                }
                String url = resolveRunlogUrl();
                Response resp = postFormWithSkeyRecovery(appCtx, new HashMap<>(), url, buildCommonHeaders(new HashMap<>()), () -> {
                    Map<String, String> params = buildCommonBody(appCtx, new HashMap<>());
                    params.put("run_type", String.valueOf(runType));
                    params.put("e_scene", valueOr(scene, "").toLowerCase(Locale.US));
                    params.put("e_point", valueOr(point, "").toLowerCase(Locale.US));
                    params.put("e_status", String.valueOf(status));
                    params.put("e_errmsg", valueOr(errMsg, ""));
                    // Overwrites the ts already set by buildCommonBody with a slightly later time,
                    // and the sign below is computed over this value.
                    params.put("ts", String.valueOf(System.currentTimeMillis()));
                    putIfNotEmpty(params, "ltoken", resolveLtoken());
                    params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
                    Log.i(TAG, "runlog params: " + params);
                    return params;
                }, "runlog");
                Log.i(TAG, "runlog response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
            } catch (Throwable t) {
                // ignore
            }
        }, "game-common-runlog").start();
    }

    /**
     * Posts an attribution event. activate and register events are sent at most once per platform,
     * event and dedupe id. The dedupe flag is written only after a successful response, so a
     * failed send is tried again the next time the event is reported. Events with an empty name or
     * a platform id of 0 or less are dropped before any thread starts.
     */
    public static void reportTfLog(@Nullable String event,
                                   int tfPlatform,
                                   @Nullable String thinkingDataDistinctId,
                                   @Nullable Map<String, Object> eventData) {
        if (TextUtils.isEmpty(event) || tfPlatform <= 0) {
            return;
        }
        new Thread(() -> {
            try {
                Context appCtx = resolveAppContext();
                if (appCtx == null) {
                    return;
                }
                String url = resolveTfLogUrl();
                // The same empty map is used to build the headers and is passed to the recovery
                // path, so any key refresh for this event is requested with default versions and
                // no ltoken from extras.
                Map<String, String> probeParams = new HashMap<>();
                Map<String, String> headers = buildCommonHeaders(probeParams);
                Map<String, String> commonParams = buildCommonBody(appCtx, new HashMap<>());
                // The device id sent to the attribution backend prefers the caller's distinct id
                // and falls back to the cached or generated device id; if everything is empty the
                // event is dropped without a request.
                String tfDeviceId = firstNonEmpty(thinkingDataDistinctId, commonParams.get("device_id"), getOrCreateDeviceId(appCtx));
                if (TextUtils.isEmpty(tfDeviceId)) {
                    return;
                }
                String dedupKey = resolveTfDedupeId(event, eventData, tfDeviceId);
                // The dedupe check runs before any network call. For example, platform 3, event
                // "activate" and open id "abc" look up the boolean key tf_dedup_3_activate_abc.
                if (isTfLogDeduped(appCtx, tfPlatform, event, dedupKey)) {
                    Log.i(TAG, "tf_log skip dedupe: event=" + event + ", platformId=" + tfPlatform + ", dedupeId=" + dedupKey);
                    return;
                }
                Response resp = postFormWithSkeyRecovery(appCtx, probeParams, url, headers, () -> {
                    Map<String, String> params = buildCommonBody(appCtx, new HashMap<>());
                    params.put("tf_event", event);
                    params.put("tf_platform", String.valueOf(tfPlatform));
                    params.put("tf_device_id", tfDeviceId);
                    putIfNotEmpty(params, "ltoken", resolveLtoken());
                    // A user id is attached only for register and pay_success. It is read from the
                    // event data under three aliases, then from the core SDK's cached user info.
                    if ("register".equals(event) || "pay_success".equals(event)) {
                        String userId = firstNonEmpty(readObj(eventData, "tf_user_id", "user_id", "uid"), readCachedUserId());
                        putIfNotEmpty(params, "tf_user_id", userId);
                    }
                    putIfNotEmpty(params, "tf_channel_openid", readObj(eventData, "tf_channel_openid", "channel_openid", "openid"));
                    putIfNotEmpty(params, "tf_order_id", readObj(eventData, "tf_order_id", "order_id", "orderId", "orderNo", "trade_no"));
                    putIfNotEmpty(params, "tf_amount", readObj(eventData, "tf_amount", "amount", "payAmount", "pay_amount"));
                    String currency = readObj(eventData, "tf_currency", "currency");
                    // pay_success events default the currency to "CNY" when none is given; other
                    // events send the currency only if it is present.
                    putIfNotEmpty(params, "tf_currency", "pay_success".equals(event) ? firstNonEmpty(currency, "CNY") : currency);
                    putIfNotEmpty(params, "tf_ext", resolveTfExt(eventData));
                    params.put("ts", String.valueOf(System.currentTimeMillis()));
                    params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
                    return params;
                }, "tf_log");
                if (resp == null) {
                    return;
                }
                Log.i(TAG, "tf_log response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
                // Marking happens only for a 2xx HTTP status together with a JSON code of 200, and
                // markTfLogDeduped further limits it to activate and register.
                if (isTfLogSuccess(resp)) {
                    markTfLogDeduped(appCtx, tfPlatform, event, dedupKey);
                }
            } catch (Throwable t) {
                // ignore
            }
        }, "game-common-tflog").start();
    }

    /**
     * Posts encrypted login data and turns the response into the callback map. A null body from
     * the factory, which happens when the device id or the encrypted payload is empty, becomes an
     * IllegalStateException. So does a non-200 server code, raised inside
     * parseChannelLoginResponse.
     */
    private static Map<String, Object> doChannelLogin(@NonNull Context context,
                                                      @NonNull Map<String, Object> loginData,
                                                      @NonNull Map<String, String> extraParams) throws Exception {
        String url = resolveChannelLoginUrl();
        Response resp = postFormWithSkeyRecovery(context, extraParams, url, buildCommonHeaders(extraParams), () -> {
            Map<String, String> params = buildCommonBody(context, extraParams);
            String deviceId = getOrCreateDeviceId(context);
            if (TextUtils.isEmpty(deviceId)) {
                return null;
            }
            params.put("device_id", deviceId);

            // The key is read once per build, so the AES encryption of login_data and the sign
            // share the same key. A retry after a refresh rebuilds the body and picks up the new
            // key for both.
            String enRandomStr = getOrCreateSessionSignKey();
            // buildChannelLoginData can throw IllegalArgumentException for a bad server_id. That
            // exception leaves the factory, the recovery method and this method, and channelLogin
            // reports it as code -2.
            String loginDataJson = buildChannelLoginData(loginData);
            if (!TextUtils.isEmpty(loginDataJson)) {
                Log.i(TAG, "channel-login login_data plain length=" + loginDataJson.length());
            }
            // The plain login JSON is never sent. If AES encryption fails and returns "", the
            // whole request is skipped rather than sending an empty login_data.
            String enLoginData = aesEncryptWithSignKey(loginDataJson, enRandomStr);
            if (TextUtils.isEmpty(enLoginData)) {
                return null;
            }

            params.put("login_data", enLoginData);
            params.put("sign", buildSignWithKey(params, enRandomStr));
            return params;
        }, "channel-login");
        if (resp == null) {
            throw new IllegalStateException("channel-login request skipped");
        }
        Log.i(TAG, "channel-login response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
        return parseChannelLoginResponse(resp.raw, loginData);
    }

    /**
     * Requires both a device id and an ltoken; without either the factory returns null and the
     * commit fails with "request skipped". The server's data map and its normalized content are
     * returned merged in one map.
     */
    private static Map<String, Object> doCommitPurchase(@NonNull Context context,
                                                        @NonNull String prepareId,
                                                        @NonNull Map<String, Object> transData,
                                                        @NonNull Map<String, Object> attachData,
                                                        @NonNull Map<String, String> extraParams) throws Exception {
        String url = resolveTransCommitUrl();
        Response resp = postFormWithSkeyRecovery(context, extraParams, url, buildCommonHeaders(extraParams), () -> {
            Map<String, String> params = buildCommonBody(context, extraParams);
            String deviceId = getOrCreateDeviceId(context);
            // Token precedence: extras "ltoken", then extras "token", then the core SDK's current
            // ltoken.
            String ltoken = firstNonEmpty(extraParams.get("ltoken"), extraParams.get("token"), resolveLtoken());
            if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(ltoken)) {
                return null;
            }
            params.put("device_id", deviceId);
            params.put("ltoken", ltoken);
            params.put("prepare_id", prepareId);
            // Unlike the receipt upload, the commit sends trans_data and attach_data as plain JSON
            // strings and omits each when its map is empty.
            if (transData != null && !transData.isEmpty()) {
                params.put("trans_data", new JSONObject(transData).toString());
            }
            if (attachData != null && !attachData.isEmpty()) {
                params.put("attach_data", new JSONObject(attachData).toString());
            }
            Log.i(TAG, "trans-commit body: prepare_id=" + prepareId
                    + ", has_ltoken=" + !TextUtils.isEmpty(params.get("ltoken"))
                    + ", trans_data=" + valueOr(params.get("trans_data"), "")
                    + ", has_attach_data=" + !TextUtils.isEmpty(params.get("attach_data")));
            params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
            Log.i(TAG, "trans-commit params: " + params);
            return params;
        }, "trans-commit");
        if (resp == null) {
            throw new IllegalStateException("trans-commit request skipped");
        }
        Log.i(TAG, "trans-commit response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
        return parseCommitPurchaseResponse(resp.raw);
    }

    /**
     * Requires a device id and an ltoken, like the commit. trans_data is always sent, because
     * uploadChannelReceipt already rejected an empty map, and attach_data only when non-empty.
     * Both are Base64-encoded JSON.
     */
    private static Map<String, Object> doUploadChannelReceipt(@NonNull Context context,
                                                              @NonNull String transNo,
                                                              @NonNull Map<String, Object> transData,
                                                              @NonNull Map<String, Object> attachData,
                                                              @NonNull Map<String, String> extraParams) throws Exception {
        String url = resolveChannelReceiptUrl();
        Response resp = postFormWithSkeyRecovery(context, extraParams, url, buildCommonHeaders(extraParams), () -> {
            Map<String, String> params = buildCommonBody(context, extraParams);
            String deviceId = getOrCreateDeviceId(context);
            String ltoken = firstNonEmpty(extraParams.get("ltoken"), extraParams.get("token"), resolveLtoken());
            if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(ltoken)) {
                return null;
            }
            params.put("device_id", deviceId);
            params.put("ltoken", ltoken);
            putIfNotEmpty(params, "trans_no", transNo);
            // The JSON is Base64-encoded with NO_WRAP, so no line breaks end up in the form field.
            // The sign is computed over the encoded text.
            String transDataJson = new JSONObject(transData).toString();
            params.put("trans_data", encodeJsonBase64(transDataJson));
            String attachDataJson = "";
            if (attachData != null && !attachData.isEmpty()) {
                attachDataJson = new JSONObject(attachData).toString();
                params.put("attach_data", encodeJsonBase64(attachDataJson));
            }
            Log.i(TAG, "receipt body: trans_no=" + transNo
                    + ", has_ltoken=" + !TextUtils.isEmpty(params.get("ltoken"))
                    + ", trans_data_base64=" + valueOr(params.get("trans_data"), "")
                    + ", trans_data_json=" + transDataJson
                    + ", attach_data_json=" + attachDataJson
                    + ", has_attach_data=" + !TextUtils.isEmpty(params.get("attach_data")));
            params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
            return params;
        }, "receipt");
        if (resp == null) {
            throw new IllegalStateException("receipt request skipped");
        }
        Log.i(TAG, "receipt response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
        return parseReceiptResponse(resp.raw);
    }

    /**
     * Builds the fields shared by every request. ts and nonce are regenerated on each call, which
     * is why a retry through BodyFactory gets new values. The extras map is copied first because
     * take removes the entries it reads, and the caller's map must keep sdk_ver and the other keys
     * for later builds.
     */
    private static Map<String, String> buildCommonBody(@NonNull Context context,
                                                       @NonNull Map<String, String> extra) {
        extra = new HashMap<>(extra);
        Map<String, String> p = new HashMap<>();
        p.put("ts", String.valueOf(System.currentTimeMillis()));
        p.put("nonce", randomAlphaNum(12));
        p.put("ss_trace_id", getOrCreateLaunchTraceId());
        p.put("app_id", resolveAppId());
        p.put("channel_id", resolveChannelId());
        p.put("cpkg_id", resolveCpkgId());
        p.put("platform", "android");
        // When neither the plain nor the prefixed key is present, the SDK version, channel version
        // and client version all default to "1.1.1", and the client type defaults to "sy".
        p.put("sdk_ver", valueOr(take(extra, "sdk_ver", "bravelin_sdk_ver"), "1.1.1"));
        p.put("channel_ver", valueOr(take(extra, "channel_ver", "bravelin_channel_ver"), "1.1.1"));
        p.put("sign_type", "md5");
        putIfNotEmpty(p, "client_type", valueOr(take(extra, "client_type", "bravelin_client_type"), "sy"));
        // Only the extras supply an ltoken here; request types that need the core SDK's ltoken add
        // it themselves after this call.
        putIfNotEmpty(p, "ltoken", firstNonEmpty(extra.get("ltoken"), extra.get("token")));
        return p;
    }

    /**
     * Each configurable endpoint asks DynamicConfigCenter.resolveApiUrl with a config key and its
     * built-in default. Any reflective failure, or an empty answer, falls back to that default
     * constant, so a missing core SDK still leaves a usable URL.
     */
    private static String resolveInitUrl() {
        String configured = callStaticString("com.bravelin.core.service.DynamicConfigCenter",
                "resolveApiUrl",
                new Class[]{String.class, String.class},
                new Object[]{"config", S_INIT_URL});
        return TextUtils.isEmpty(configured) ? S_INIT_URL : configured;
    }

    private static String resolveRoleUrl() {
        String configured = callStaticString("com.bravelin.core.service.DynamicConfigCenter",
                "resolveApiUrl",
                new Class[]{String.class, String.class},
                new Object[]{"log-role", S_ROLE_URL});
        return TextUtils.isEmpty(configured) ? S_ROLE_URL : configured;
    }

    private static String resolveRunlogUrl() {
        String configured = callStaticString("com.bravelin.core.service.DynamicConfigCenter",
                "resolveApiUrl",
                new Class[]{String.class, String.class},
                new Object[]{"log-runlog", S_RUNLOG_URL});
        return TextUtils.isEmpty(configured) ? S_RUNLOG_URL : configured;
    }

    private static String resolveTfLogUrl() {
        String configured = callStaticString("com.bravelin.core.service.DynamicConfigCenter",
                "resolveApiUrl",
                new Class[]{String.class, String.class},
                new Object[]{"log-tflog", S_TFLOG_URL});
        return TextUtils.isEmpty(configured) ? S_TFLOG_URL : configured;
    }

    private static String resolveDeviceActiveUrl() {
        String configured = callStaticString("com.bravelin.core.service.DynamicConfigCenter",
                "resolveApiUrl",
                new Class[]{String.class, String.class},
                new Object[]{"log-device-active", S_DEVICE_ACTIVE_URL});
        return TextUtils.isEmpty(configured) ? S_DEVICE_ACTIVE_URL : configured;
    }

    /**
     * If a configured refresh URL does not contain the refresh path checked by isRefreshSkeyPath,
     * reset detection can run on refresh responses sent through postFormWithSkeyRecovery;
     * doRefreshSkey itself bypasses that path by calling postForm directly.
     */
    private static String resolveRefreshSkeyUrl() {
        String configured = callStaticString("com.bravelin.core.service.DynamicConfigCenter",
                "resolveApiUrl",
                new Class[]{String.class, String.class},
                new Object[]{"refresh-skey", S_REFRESH_SKEY_URL});
        return TextUtils.isEmpty(configured) ? S_REFRESH_SKEY_URL : configured;
    }

    private static String resolveChannelConfUrl() {
        String configured = callStaticString("com.bravelin.core.service.DynamicConfigCenter",
                "resolveApiUrl",
                new Class[]{String.class, String.class},
                new Object[]{"get-channel-conf", S_CHANNEL_CONF_URL});
        return TextUtils.isEmpty(configured) ? S_CHANNEL_CONF_URL : configured;
    }

    /**
     * The login and commit endpoints are fixed constants and are not looked up in
     * DynamicConfigCenter; resolveBoundHost also depends on these exact strings to add a Host
     * header.
     */
    private static String resolveChannelLoginUrl() {
        return C_CHANNEL_LOGIN_URL;
    }

    private static String resolveTransCommitUrl() {
        return C_TRANS_COMMIT_URL;
    }

    /**
     * The receipt URL embeds the channel and app ids as path segments: channel 12 and app 34 give
     * the notify base followed by "/12/app/34". Empty ids leave empty segments in the path.
     */
    private static String resolveChannelReceiptUrl() {
        return C_TRANS_NOTIFY_BASE + "/" + resolveChannelId() + "/app/" + resolveAppId();
    }

    /**
     * These getters read core SDK values by reflection and return "" on any failure, except the
     * cpkg id, which defaults to "d".
     */
    private static String resolveAppId() {
        return valueOr(callStaticString("com.bravelin.core.BraveLinSDK", "getAppId"), "");
    }

    private static String resolveChannelId() {
        return valueOr(callStaticString("com.bravelin.core.BraveLinSDK", "getChannelId"), "");
    }

    private static String resolveCpkgId() {
        return valueOr(callStaticString("com.bravelin.core.BraveLinSDK", "getCpkgId"), "d");
    }

    private static String resolveRsaPublicKey() {
        return valueOr(callStaticString("com.bravelin.core.BraveLinSDK", "getRsaPublicKey"), "");
    }

    private static String resolveLtoken() {
        return valueOr(callStaticString("com.bravelin.core.BraveLinSDK", "getLtoken"), "");
    }

    /**
     * Reads the core SDK's cached user info map and returns its first non-empty value among uid,
     * user_id and openid. A non-map result or any reflective failure gives "".
     */
    private static String readCachedUserId() {
        try {
            Class<?> cls = Class.forName("com.bravelin.core.BraveLinSDK");
            java.lang.reflect.Method m = cls.getMethod("getCachedUserInfo");
            Object info = m.invoke(null);
            if (!(info instanceof Map)) {
                return "";
            }
            Map<String, Object> m0 = (Map<String, Object>) info;
            return firstNonEmpty(readObj(m0, "uid", "user_id", "openid"), "");
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Resolves the application context through the core SDK's getApp method; a missing class, a
     * non-Context result or any exception gives null, and callers treat null as "not initialized".
     */
    private static Context resolveAppContext() {
        try {
            Class<?> cls = Class.forName("com.bravelin.core.BraveLinSDK");
            java.lang.reflect.Method app = cls.getMethod("getApp");
            Object obj = app.invoke(null);
            return obj instanceof Context ? ((Context) obj).getApplicationContext() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String appVersion(@Nullable Context context) {
        if (context == null) {
            return "";
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The Android ID is read only after the user has agreed to the privacy terms. Before that, or
     * on any failure, "" is returned and buildDeviceId falls back to the hdid.
     */
    private static String readAndroidId(@Nullable Context context) {
        if (context == null) {
            return "";
        }
        if (!isPrivacyAgreed(context)) {
            return "";
        }
        try {
            return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Agreement is the "privacy_agreed" boolean in the "bravelin_splash" preferences file; if the
     * key is missing or reading fails, the user counts as not agreed.
     */
    private static boolean isPrivacyAgreed(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        try {
            Context app = context.getApplicationContext();
            Context appContext = app != null ? app : context;
            return appContext
                    .getSharedPreferences("bravelin_splash", Context.MODE_PRIVATE)
                    .getBoolean("privacy_agreed", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Generates once and persists with apply(): the MD5 hex of a random UUID joined with the
     * current millis. If the preferences call itself throws, a fresh dashless UUID is returned
     * without being stored, so each such call can produce a different value.
     */
    private static String getOrCreateHdid(@Nullable Context context) {
        if (context == null) {
            return "";
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            String hdid = valueOr(sp.getString(PREF_KEY_HDID, ""), "");
            if (!TextUtils.isEmpty(hdid)) {
                return hdid;
            }
            String base = UUID.randomUUID().toString() + System.currentTimeMillis();
            hdid = md5(base);
            if (TextUtils.isEmpty(hdid)) {
                hdid = UUID.randomUUID().toString().replace("-", "");
            }
            sp.edit().putString(PREF_KEY_HDID, hdid).apply();
            return hdid;
        } catch (Throwable t) {
            return UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Resolution order: the cached preference, then the core SDK's unified device id, then MD5 of
     * the Android ID or the hdid. Any non-empty result is persisted, so later calls return it
     * without asking the core SDK again. An exception yields "", which makes channel login, commit
     * and receipt skip their requests.
     */
    private static String getOrCreateDeviceId(@Nullable Context context) {
        if (context == null) {
            return "";
        }
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            String deviceId = valueOr(sp.getString(PREF_KEY_DEVICE_ID, ""), "");
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }

            deviceId = callStaticString("com.bravelin.core.BraveLinSDK",
                    "getUnifiedDeviceId",
                    new Class[]{Context.class},
                    new Object[]{context.getApplicationContext()});
            if (!TextUtils.isEmpty(deviceId)) {
                sp.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();
                return deviceId;
            }

            String androidId = isPrivacyAgreed(context) ? readAndroidId(context) : "";
            String hdid = getOrCreateHdid(context);
            deviceId = buildDeviceId(androidId, hdid);
            if (TextUtils.isEmpty(deviceId)) return "";
            sp.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply();
            return deviceId;
        } catch (Throwable t) {
            return "";
        }
    }

    private static String buildDeviceId(String androidId, String hdid) {
        String raw = valueOr(androidId, "");
        // An empty Android ID, or this one fixed value compared case-insensitively, is replaced by
        // the hdid before hashing, so the final id is a 32-character MD5 hex string.
        if (TextUtils.isEmpty(raw) || "9774d56d682e549c".equalsIgnoreCase(raw)) {
            raw = valueOr(hdid, "");
        }
        return valueOr(md5(raw), "");
    }

    /**
     * The core SDK's CommonRequestFields store takes precedence, and its value is copied into the
     * local field. Only when that store is unreachable or empty does the local double-checked lock
     * create a 16-character alphanumeric key. Once created, that key stays fixed for the process
     * until a refresh replaces it.
     */
    private static String getOrCreateSessionSignKey() {
        String stored = callStaticString("com.bravelin.core.service.CommonRequestFields", "getOrCreateSessionSignKey");
        if (!TextUtils.isEmpty(stored)) {
            sessionSignKey = stored;
            return stored;
        }
        String value = sessionSignKey;
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        synchronized (CommonChannelSdk.class) {
            value = sessionSignKey;
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            value = randomAlphaNum(16);
            sessionSignKey = value;
            return value;
        }
    }

    /**
     * Asks the core SDK store for a new key first and otherwise generates 16 random alphanumeric
     * characters; in both cases the local field is updated under the class lock so readers see the
     * replacement.
     */
    private static String regenerateSessionSignKey() {
        String stored = callStaticString("com.bravelin.core.service.CommonRequestFields", "regenerateSessionSignKey");
        if (!TextUtils.isEmpty(stored)) {
            synchronized (CommonChannelSdk.class) {
                sessionSignKey = stored;
                return stored;
            }
        }
        synchronized (CommonChannelSdk.class) {
            sessionSignKey = randomAlphaNum(16);
            return sessionSignKey;
        }
    }

    /**
     * Writes the local copy first and then pushes the same key into the core SDK store, so the
     * store's getter, which getOrCreateSessionSignKey tries first, returns the same key. An empty
     * key is ignored, which leaves both copies unchanged.
     */
    private static void restoreSessionSignKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (CommonChannelSdk.class) {
            sessionSignKey = key;
        }
        callStaticVoid("com.bravelin.core.service.CommonRequestFields", "restoreSessionSignKey", new Class[]{String.class}, new Object[]{key});
    }

    /**
     * Prefers the core SDK's trace id. The local fallback is a 15-digit yyMMddHHmmssSSS timestamp
     * plus 11 lowercase alphanumeric characters, 26 characters in total, created once per process
     * under the class lock.
     */
    private static String getOrCreateLaunchTraceId() {
        String stored = callStaticString("com.bravelin.core.service.CommonRequestFields", "getOrCreateLaunchTraceId");
        if (!TextUtils.isEmpty(stored)) {
            launchTraceId = stored;
            return stored;
        }
        String value = launchTraceId;
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        synchronized (CommonChannelSdk.class) {
            value = launchTraceId;
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            String timestamp = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US).format(new Date());
            value = timestamp + randomLowerAlphaNum(11);
            launchTraceId = value;
            return value;
        }
    }

    private static String buildEncodedSkey(@NonNull String enPublicKey) {
        return buildEncodedSkeyWithKey(enPublicKey, getOrCreateSessionSignKey());
    }

    /**
     * Returns "" when either input is empty or RSA encryption fails. Callers then omit skey, so
     * the server gets no encrypted copy of the key that signed the body.
     */
    private static String buildEncodedSkeyWithKey(@NonNull String enPublicKey, @NonNull String sessionSignKey) {
        if (TextUtils.isEmpty(sessionSignKey) || TextUtils.isEmpty(enPublicKey)) {
            return "";
        }
        String skey = encryptRsaBase64(sessionSignKey, enPublicKey);
        if (TextUtils.isEmpty(skey)) {
            return "";
        }
        return urlEncode(skey);
    }

    /**
     * Strips the PEM header, footer and all whitespace, then decodes the rest as an X.509
     * SubjectPublicKeyInfo RSA key. The content is encrypted with PKCS#1 v1.5 padding and returned
     * as single-line Base64. Any failure along the way returns "".
     */
    private static String encryptRsaBase64(@NonNull String content, @NonNull String enPublicKey) {
        try {
            String key = enPublicKey
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            PublicKey publicKey = KeyFactory.getInstance(ALG_RSA).generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance(CIPHER_RSA_PKCS1);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Sign rule: drop sign, sign_type, empty keys and empty values; sort the remaining keys; join
     * them as key=value&; append the session key; take the lowercase MD5 hex. For example, {ts=5,
     * app_id=a, sign_type=md5, x=""} hashes "app_id=a&ts=5&" followed by the key. Values are
     * signed before URL encoding, and the HashMap order used by buildQuery does not matter.
     */
    private static String buildSignWithKey(@NonNull Map<String, String> requestParameters,
                                           @NonNull String sessionSignKey) {
        if (requestParameters == null || requestParameters.isEmpty() || TextUtils.isEmpty(sessionSignKey)) {
            return "";
        }
        TreeMap<String, String> sortedMap = new TreeMap<>();
        for (Map.Entry<String, String> entry : requestParameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || "sign".equals(key) || "sign_type".equals(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            sortedMap.put(key, value);
        }
        if (sortedMap.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        sb.append(sessionSignKey);
        return valueOr(md5(sb.toString()), "");
    }

    /**
     * AES-CBC with PKCS5 padding. The key is the 32-character MD5 hex of the session key used as
     * ASCII bytes, which is 32 bytes and so AES-256. A fresh random 16-byte IV is placed in front
     * of the ciphertext, and the whole is single-line Base64, the layout aesDecryptWithSignKey
     * expects. Any failure returns "".
     */
    private static String aesEncryptWithSignKey(@NonNull String content, @NonNull String sessionSignKey) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sessionSignKey)) {
            return "";
        }
        try {
            String aesKey = md5(sessionSignKey);
            if (TextUtils.isEmpty(aesKey)) {
                return "";
            }
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] result = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            byte[] finalByte = new byte[result.length + iv.length];
            System.arraycopy(iv, 0, finalByte, 0, iv.length);
            System.arraycopy(result, 0, finalByte, iv.length, result.length);
            return Base64.encodeToString(finalByte, Base64.NO_WRAP);
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String encodeJsonBase64(String content) {
        if (content == null) {
            return "";
        }
        return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Headers are built once per public call and reused for the first attempt, the key refresh and
     * the retry, so those requests share one X-Req-ID. The ID is the MD5 of a random UUID, or the
     * raw UUID if hashing fails.
     */
    private static Map<String, String> buildCommonHeaders(@NonNull Map<String, String> extra) {
        extra = new HashMap<>(extra);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("X-Req-ID", valueOr(md5(UUID.randomUUID().toString()), UUID.randomUUID().toString()));
        headers.put("X-SsTraceId", getOrCreateLaunchTraceId());
        headers.put("X-Client-ver", valueOr(take(extra, "client_ver", "bravelin_client_ver"), "1.1.1"));
        return headers;
    }

    /**
     * Sends one form POST with 15-second connect and read timeouts and returns the status and body
     * without judging success. I/O failures before a status is read propagate to the caller, and
     * the connection is closed in the finally block either way.
     */
    private static Response postForm(@NonNull String url,
                                     @NonNull Map<String, String> params,
                                     @NonNull Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The two fixed endpoints get an explicit Host header equal to their own host; all other
        // URLs rely on the default header the connection sets.
        String host = resolveBoundHost(url);
        if (!TextUtils.isEmpty(host)) {
            conn.setRequestProperty("Host", host);
        }
        if (headers != null) {
            for (Map.Entry<String, String> item : headers.entrySet()) {
                if (!TextUtils.isEmpty(item.getKey()) && item.getValue() != null) {
                    conn.setRequestProperty(item.getKey(), item.getValue());
                }
            }
        }

        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
            writer.write(buildQuery(params));
            writer.flush();
        }

        StringBuilder sb = new StringBuilder();
        int code;
        try {
            code = conn.getResponseCode();
            // Non-2xx responses are read from the error stream so that a reset-skey marker or a
            // JSON error code in an error body can still be inspected; a null stream gives an
            // empty raw body.
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    // readLine drops line terminators, so a multi-line body is joined without
                    // separators; JSON parsing is unaffected.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        Response response = new Response();
        response.httpCode = code;
        response.raw = sb.toString();
        return response;
    }

    /**
     * Matches by exact string equality, so a URL with a trailing slash or query string gets no
     * Host header.
     */
    private static String resolveBoundHost(@NonNull String url) {
        if (C_CHANNEL_LOGIN_URL.equals(url)) {
            return HOST_CHANNEL_LOGIN;
        }
        if (C_TRANS_COMMIT_URL.equals(url)) {
            return HOST_TRANS_COMMIT;
        }
        return "";
    }

    /**
     * Builds a complete signed body per call and returns null to cancel the request; it is called
     * again for the retry after a key refresh.
     */
    private interface BodyFactory {
        Map<String, String> build();
    }

    /**
     * Builds the body, posts it, and checks the response for a reset-skey signal. If one is found,
     * outside the refresh endpoint itself, the session key is refreshed and a freshly built body
     * is posted once more. There is at most one retry per call. A null body from the factory
     * returns null without any request, and callers treat that as a skipped request.
     */
    private static Response postFormWithSkeyRecovery(@NonNull Context context,
                                                     @NonNull Map<String, String> extraParams,
                                                     @NonNull String url,
                                                     @NonNull Map<String, String> headers,
                                                     @NonNull BodyFactory bodyFactory,
                                                     @NonNull String tag) throws Exception {
        Map<String, String> body = bodyFactory.build();
        if (body == null) {
            return null;
        }
        logRequest(tag, url, body);
        Response resp = postForm(url, body, headers);
        if (!isRefreshSkeyPath(url) && needResetSkey(resp)) {
            Log.w(TAG, tag + " got reset-skey response, try refresh-skey");
            // The refresh reuses this call's headers and extras, so it carries the same X-Req-ID
            // and client version as the rejected request.
            boolean refreshed = refreshSkeyWithRetry(context, extraParams, headers);
            Log.i(TAG, tag + " refresh-skey result=" + refreshed);
            if (refreshed) {
                Map<String, String> retryBody = bodyFactory.build();
                // If the rebuilt body is null, the original reset-skey response is returned and
                // the caller parses it as an ordinary failure.
                if (retryBody == null) {
                    return resp;
                }
                logRequest(tag + " retry", url, retryBody);
                resp = postForm(url, retryBody, headers);
            }
        }
        return resp;
    }

    /**
     * Logs only the URL and the three routing ids for most requests; the full body, including skey
     * and sign, is logged only for the refresh-skey tag.
     */
    private static void logRequest(@NonNull String tag, @NonNull String url, @Nullable Map<String, String> body) {
        if (body == null) {
            Log.i(TAG, tag + " request: url=" + url);
            return;
        }
        Log.i(TAG, tag + " request: url=" + url
                + ", app_id=" + valueOr(body.get("app_id"), "")
                + ", channel_id=" + valueOr(body.get("channel_id"), "")
                + ", cpkg_id=" + valueOr(body.get("cpkg_id"), ""));
        if ("refresh-skey".equals(tag)) {
            Log.i(TAG, tag + " request body=" + body);
        }
    }

    /**
     * Only one thread performs a refresh at a time. Later callers wait on the lock in 3-second
     * slices until the running refresh ends, then return its outcome without sending requests of
     * their own; an interrupted waiter returns false. The running thread tries up to three new
     * random keys, and a key is installed only after the server accepts it.
     */
    private static boolean refreshSkeyWithRetry(@NonNull Context context,
                                                @NonNull Map<String, String> extraParams,
                                                @NonNull Map<String, String> headers) {
        // The key in use before the refresh is captured first so that a failed refresh puts it
        // back explicitly, in both the local field and the core SDK store.
        String originalKey = getOrCreateSessionSignKey();
        synchronized (SKEY_REFRESH_LOCK) {
            if (skeyRefreshing) {
                while (skeyRefreshing) {
                    try {
                        SKEY_REFRESH_LOCK.wait(3000L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return lastSkeyRefreshSuccess;
            }
            skeyRefreshing = true;
        }
        boolean success = false;
        String newKey = "";
        try {
            // Each attempt uses a different 16-character candidate, so a rejected key is never
            // resent. Timeline when all fail: attempt, 2 s, attempt, 2 s, attempt, then give up;
            // an interrupt during a sleep stops further attempts.
            for (int i = 0; i < RESET_SKEY_RETRY_COUNT; i++) {
                String candidateKey = randomAlphaNum(16);
                if (doRefreshSkey(context, extraParams, headers, candidateKey)) {
                    success = true;
                    newKey = candidateKey;
                    break;
                }
                if (i < RESET_SKEY_RETRY_COUNT - 1) {
                    try {
                        Thread.sleep(RESET_SKEY_RETRY_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } finally {
            // Runs even if an attempt throws. The key is restored and the flags are cleared and
            // waiters woken under the lock, so waiting threads cannot block after the refresh
            // ends.
            if (success) {
                restoreSessionSignKey(newKey);
            } else {
                restoreSessionSignKey(originalKey);
                Log.w(TAG, "refresh-skey failed, restored previous session sign key");
            }
            synchronized (SKEY_REFRESH_LOCK) {
                lastSkeyRefreshSuccess = success;
                skeyRefreshing = false;
                SKEY_REFRESH_LOCK.notifyAll();
            }
        }
        return success;
    }

    /**
     * The candidate key signs this request and travels RSA-encrypted as skey while the old key is
     * still installed; the candidate replaces it only after the caller sees success. Success needs
     * a 2xx status and a JSON code of 200, and every exception counts as failure.
     */
    private static boolean doRefreshSkey(@NonNull Context context,
                                         @NonNull Map<String, String> extraParams,
                                         @NonNull Map<String, String> headers,
                                         @NonNull String sessionRandomStr) {
        if (context == null) {
            return false;
        }
        try {
            String url = resolveRefreshSkeyUrl();
            // Extras are copied because buildCommonBody reads and removes version keys, and the
            // caller's map must keep them for the retry body.
            Map<String, String> params = buildCommonBody(context, extraParams == null ? new HashMap<>() : new HashMap<>(extraParams));
            String skey = buildEncodedSkeyWithKey(resolveRsaPublicKey(), sessionRandomStr);
            if (!TextUtils.isEmpty(skey)) {
                params.put("skey", skey);
            }
            params.put("sign", buildSignWithKey(params, sessionRandomStr));
            logRequest("refresh-skey", url, params);
            Response resp = postForm(url, params, headers == null ? new HashMap<>() : headers);
            Log.i(TAG, "refresh-skey response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
            if (resp.httpCode < 200 || resp.httpCode >= 300) {
                return false;
            }
            return isSuccessResponse(resp.raw);
        } catch (Throwable t) {
            Log.w(TAG, "refresh-skey failed: " + t);
            return false;
        }
    }

    /**
     * Treats only a JSON body whose "code" is exactly 200 as success; a missing code defaults to
     * -1 and non-JSON counts as failure.
     */
    private static boolean isSuccessResponse(String raw) {
        try {
            JSONObject obj = new JSONObject(valueOr(raw, "{}"));
            return obj.optInt("code", -1) == 200;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * A reset is requested when the raw text contains "reset-skey" in any letter case, contains
     * the other literal marker, has a JSON code of 200200, or has a data.content string containing
     * "reset-skey". An empty body, a null response or non-JSON text without a marker means no
     * reset.
     */
    private static boolean needResetSkey(@Nullable Response resp) {
        if (resp == null || TextUtils.isEmpty(resp.raw)) {
            return false;
        }
        String raw = resp.raw;
        if (raw.toLowerCase(Locale.US).contains("reset-skey") || raw.contains("重置skey")) {
            return true;
        }
        try {
            JSONObject obj = new JSONObject(raw);
            if (obj.optInt("code", -1) == 200200) {
                return true;
            }
            Object dataObj = obj.opt("data");
            if (dataObj instanceof JSONObject) {
                String content = ((JSONObject) dataObj).optString("content", "");
                return !TextUtils.isEmpty(content) && content.toLowerCase(Locale.US).contains("reset-skey");
            }
        } catch (Throwable ignore) {
            return false;
        }
        return false;
    }

    /**
     * Keeps the refresh endpoint from triggering another refresh if its response ever contains a
     * reset marker; the check is a plain substring match on the path.
     */
    private static boolean isRefreshSkeyPath(@NonNull String url) {
        return !TextUtils.isEmpty(url) && url.contains("/v1/hybrid/refresh-skey");
    }

    /**
     * Maps the caller's login data to one of several fixed shapes, and the first shape whose
     * required keys are all non-empty wins. The order matters: a map holding uid and session
     * matches the session branch before the uid plus token branches are considered. When nothing
     * matches, every original key is sent, plus normalized channel_open_id, channel_union_id and
     * channel_token aliases.
     */
    private static String buildChannelLoginData(@Nullable Map<String, Object> loginData) {
        Map<String, Object> source = new HashMap<>();
        if (loginData != null) {
            source.putAll(loginData);
        }
        String authCode = asString(source.get("auth_code"));
        String openId = asString(source.get("open_id"));
        String unionId = asString(source.get("union_id"));
        if (!TextUtils.isEmpty(authCode) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(unionId)) {
            Map<String, Object> taptapLoginData = new HashMap<>();
            taptapLoginData.put("auth_code", authCode);
            taptapLoginData.put("open_id", openId);
            taptapLoginData.put("union_id", unionId);
            return new JSONObject(taptapLoginData).toString();
        }
        String session = asString(source.get("session"));
        String uid = asString(source.get("uid"));
        if (!TextUtils.isEmpty(session) && !TextUtils.isEmpty(uid)) {
            Map<String, Object> qqLoginData = new HashMap<>();
            qqLoginData.put("session", session);
            qqLoginData.put("uid", uid);
            return new JSONObject(qqLoginData).toString();
        }
        String token = asString(source.get("token"));
        String ssoid = asString(source.get("ssoid"));
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(ssoid)) {
            Map<String, Object> onestoreLoginData = new HashMap<>();
            // In the token and ssoid shape only the token is URL-encoded before serialization;
            // after form encoding it reaches the server encoded once more.
            onestoreLoginData.put("token", urlEncode(token));
            onestoreLoginData.put("ssoid", ssoid);
            return new JSONObject(onestoreLoginData).toString();
        }
        String openIdValue = firstNonEmpty(
                asString(source.get("openId")),
                asString(source.get("open_id")),
                asString(source.get("channel_open_id")),
                asString(source.get("channel_openid")),
                asString(source.get("openid")),
                asString(source.get("uid")));
        String authToken = firstNonEmpty(
                asString(source.get("authtoken")),
                asString(source.get("authToken")),
                asString(source.get("auth_token")),
                asString(source.get("channel_token")),
                asString(source.get("token")));
        // openIdValue also accepts uid, and authToken also accepts token, so a map with uid and
        // token lands here rather than in the access_token branch below.
        if (!TextUtils.isEmpty(openIdValue) && !TextUtils.isEmpty(authToken)) {
            Map<String, Object> vivoLoginData = new HashMap<>();
            vivoLoginData.put("openId", openIdValue);
            vivoLoginData.put("authtoken", authToken);
            return new JSONObject(vivoLoginData).toString();
        }
        String biliUid = asString(source.get("uid"));
        String accessToken = asString(source.get("access_token"));
        // Reached only when no earlier shape matched, for example {uid=7, access_token=t} without
        // any token alias. server_id must then parse as a positive int: "0", "-1", "abc" or a
        // missing value throw IllegalArgumentException and abort the login. version defaults to
        // "1".
        if (!TextUtils.isEmpty(biliUid) && !TextUtils.isEmpty(accessToken)) {
            int serverId;
            try {
                serverId = Integer.parseInt(asString(source.get("server_id")));
                if (serverId <= 0) {
                    throw new NumberFormatException("server_id must be positive");
                }
            } catch (Throwable t) {
                throw new IllegalArgumentException("bilibili server_id must be a positive integer", t);
            }
            Map<String, Object> bilibiliLoginData = new HashMap<>();
            bilibiliLoginData.put("server_id", serverId);
            bilibiliLoginData.put("uid", biliUid);
            bilibiliLoginData.put("version", firstNonEmpty(asString(source.get("version")), "1"));
            bilibiliLoginData.put("access_token", accessToken);
            return new JSONObject(bilibiliLoginData).toString();
        }
        // Fallback normalization: the first non-empty alias is copied under the canonical key, and
        // the original alias keys remain in the map. For example {openid=a, access_token=t} gains
        // channel_open_id=a and channel_token=t.
        String openId2 = firstNonEmpty(
                asString(source.get("channel_open_id")),
                asString(source.get("channel_openid")),
                asString(source.get("openid")),
                asString(source.get("open_id")),
                asString(source.get("uid")),
                asString(source.get("player_id")));
        if (!TextUtils.isEmpty(openId2)) {
            source.put("channel_open_id", openId2);
        }
        String unionId2 = firstNonEmpty(
                asString(source.get("channel_union_id")),
                asString(source.get("channel_unionid")),
                asString(source.get("unionid")),
                asString(source.get("union_id")));
        if (!TextUtils.isEmpty(unionId2)) {
            source.put("channel_union_id", unionId2);
        }
        String token2 = firstNonEmpty(
                asString(source.get("channel_token")),
                asString(source.get("id_token")),
                asString(source.get("token")),
                asString(source.get("access_token")),
                asString(source.get("authorization_code")));
        if (!TextUtils.isEmpty(token2)) {
            source.put("channel_token", token2);
        }
        return new JSONObject(source).toString();
    }

    /**
     * The result starts as a copy of the caller's login data, so any key the server does not
     * return still reaches the callback. Server keys are layered on top: content fields first,
     * then the parsed login_data JSON. Each later layer overwrites same-named keys. Any failure,
     * including a non-200 code, is rethrown wrapped again in IllegalStateException, so its message
     * begins with the inner exception's class name.
     */
    private static Map<String, Object> parseChannelLoginResponse(String raw, @Nullable Map<String, Object> fallbackData) {
        Map<String, Object> result = new HashMap<>();
        if (fallbackData != null) {
            result.putAll(fallbackData);
        }
        try {
            JSONObject obj = new JSONObject(valueOr(raw, "{}"));
            int code = obj.optInt("code", -1);
            String msg = obj.optString("msg", "");
            if (code != 200) {
                throw new IllegalStateException("channel-login failed: code=" + code + ", msg=" + msg);
            }
            Object dataObj = obj.opt("data");
            if (!(dataObj instanceof JSONObject)) {
                return result;
            }
            Map<String, Object> data = jsonToMap((JSONObject) dataObj);
            normalizeInitData(data);
            Object content = firstNonNull(data.get("content_obj"), data.get("content"));
            if (content instanceof Map) {
                Map<String, Object> contentMap = (Map<String, Object>) content;
                result.putAll(contentMap);
                String loginDataStr = asString(contentMap.get("login_data"));
                if (!TextUtils.isEmpty(loginDataStr)) {
                    try {
                        Map<String, Object> loginDataMap = jsonToMap(new JSONObject(loginDataStr));
                        result.putAll(loginDataMap);
                    } catch (Throwable ignore) {
                    }
                }
            }
            // The ltoken from content or login_data wins over the one in data, and it is stored
            // under both "ltoken" and "token" for callers that read either key.
            String ltoken = firstNonEmpty(asString(result.get("ltoken")), asString(data.get("ltoken")));
            if (!TextUtils.isEmpty(ltoken)) {
                result.put("ltoken", ltoken);
                result.put("token", ltoken);
            }
            return result;
        } catch (Throwable t) {
            throw new IllegalStateException(String.valueOf(t), t);
        }
    }

    /**
     * Returns every key of the normalized data plus the keys of its content map, so content values
     * overwrite same-named data keys. A 200 response without a data object yields an empty map
     * rather than an error.
     */
    private static Map<String, Object> parseCommitPurchaseResponse(String raw) {
        Map<String, Object> result = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(valueOr(raw, "{}"));
            int code = obj.optInt("code", -1);
            String msg = obj.optString("msg", "");
            if (code != 200) {
                throw new IllegalStateException("trans-commit failed: code=" + code + ", msg=" + msg);
            }
            Object dataObj = obj.opt("data");
            if (!(dataObj instanceof JSONObject)) {
                return result;
            }
            Map<String, Object> data = jsonToMap((JSONObject) dataObj);
            normalizeInitData(data);
            result.putAll(data);
            Object content = firstNonNull(data.get("content_obj"), data.get("content"));
            if (content instanceof Map) {
                result.putAll((Map<String, Object>) content);
            }
            return result;
        } catch (Throwable t) {
            throw new IllegalStateException(String.valueOf(t), t);
        }
    }

    /**
     * Uses the same parsing and merging rules as the commit response, only with a different error
     * message prefix.
     */
    private static Map<String, Object> parseReceiptResponse(String raw) {
        Map<String, Object> result = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(valueOr(raw, "{}"));
            int code = obj.optInt("code", -1);
            String msg = obj.optString("msg", "");
            if (code != 200) {
                throw new IllegalStateException("receipt upload failed: code=" + code + ", msg=" + msg);
            }
            Object dataObj = obj.opt("data");
            if (!(dataObj instanceof JSONObject)) {
                return result;
            }
            Map<String, Object> data = jsonToMap((JSONObject) dataObj);
            normalizeInitData(data);
            result.putAll(data);
            Object content = firstNonNull(data.get("content_obj"), data.get("content"));
            if (content instanceof Map) {
                result.putAll((Map<String, Object>) content);
            }
            return result;
        } catch (Throwable t) {
            throw new IllegalStateException(String.valueOf(t), t);
        }
    }

    /**
     * Called only after a successful init. It requests the channel configuration with the current
     * session key and passes a non-empty parsed result to the core SDK cache. Every failure is
     * logged and swallowed, so init never fails because of this call.
     */
    private static void fetchAndCacheChannelConf(@NonNull Context context,
                                                 @Nullable Map<String, String> extraParams) {
        if (context == null) {
            return;
        }
        try {
            String url = resolveChannelConfUrl();
            Map<String, String> extra = extraParams == null ? new HashMap<>() : new HashMap<>(extraParams);
            Response resp = postFormWithSkeyRecovery(context, extra, url, buildCommonHeaders(extra), () -> {
                Map<String, String> params = buildCommonBody(context, extra);
                putIfNotEmpty(params, "device_id", getOrCreateDeviceId(context));
                params.put("sign", buildSignWithKey(params, getOrCreateSessionSignKey()));
                return params;
            }, "channel-conf");
            if (resp == null) {
                return;
            }
            Log.i(TAG, "channel-conf response: http=" + resp.httpCode + ", raw=" + shorten(resp.raw));
            Map<String, Object> conf = parseChannelConfResponse(resp.raw);
            if (!conf.isEmpty()) {
                cacheChannelConf(conf);
                Log.i(TAG, "channel-conf cached keys=" + conf.keySet());
            }
        } catch (Throwable t) {
            Log.w(TAG, "fetchAndCacheChannelConf failed: " + t);
        }
    }

    /**
     * Builds one flat map in layers. First come code and msg, and a copy of data under "data"
     * taken before normalization. Then the raw data keys, then the normalized keys including
     * content_obj. Last, if a conf_str is found, its decrypted JSON goes under "conf_obj" and is
     * merged at top level. Later layers overwrite same-named keys. Errors are logged and the
     * partial map is returned.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseChannelConfResponse(String raw) {
        Map<String, Object> result = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(valueOr(raw, "{}"));
            result.put("code", obj.optInt("code", 0));
            result.put("msg", obj.optString("msg", ""));

            Object dataObj = obj.opt("data");
            if (!(dataObj instanceof JSONObject)) {
                return result;
            }
            Map<String, Object> data = jsonToMap((JSONObject) dataObj);
            result.put("data", new HashMap<>(data));
            result.putAll(data);
            normalizeInitData(data);
            result.putAll(data);

            // conf_str is looked for at the top level of data and inside content_obj or content;
            // the content lookup succeeds only when content is already a map.
            String encryptedConf = firstNonEmpty(
                    asString(data.get("conf_str")),
                    asString(nested(data, "content_obj", "conf_str")),
                    asString(nested(data, "content", "conf_str")));
            if (TextUtils.isEmpty(encryptedConf)) {
                return result;
            }

            String decrypted = aesDecryptWithSignKey(encryptedConf, getOrCreateSessionSignKey());
            Log.i(TAG, "channel-conf decrypt content=" + decrypted);
            // If decryption yields nothing, the conf_str itself is tried as JSON, so an
            // unencrypted conf_str in JSON form still parses.
            String confJson = !TextUtils.isEmpty(decrypted) ? decrypted : encryptedConf;
            try {
                JSONObject confObj = new JSONObject(confJson);
                Map<String, Object> confMap = jsonToMap(confObj);
                data.put("conf_obj", confMap);
                data.putAll(confMap);
                result.put("conf_obj", confMap);
                result.putAll(confMap);
            } catch (Throwable ignore) {
                // 解密出的内容不是 JSON，保持原文，不影响外层结构
            }
        } catch (Throwable t) {
            Log.w(TAG, "parseChannelConfResponse failed: " + t);
        }
        return result;
    }

    /**
     * Passes the whole parsed map to DynamicConfigCenter.cacheChannelConfData by reflection; a
     * missing class or method is only logged.
     */
    private static void cacheChannelConf(@NonNull Map<String, Object> conf) {
        try {
            Class<?> cls = Class.forName("com.bravelin.core.service.DynamicConfigCenter");
            cls.getMethod("cacheChannelConfData", Map.class).invoke(null, conf);
        } catch (Throwable t) {
            Log.w(TAG, "cacheChannelConf reflection failed: " + t);
        }
    }

    /**
     * Walks nested maps key by key and returns null as soon as a level is missing or not a map.
     * For example nested(data, "content_obj", "conf_str") reads data.content_obj.conf_str.
     */
    @Nullable
    private static Object nested(@Nullable Map<String, Object> root, @NonNull String... keys) {
        Object current = root;
        if (current == null || keys == null || keys.length == 0) {
            return null;
        }
        for (String key : keys) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(key);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Null becomes "" and other values are converted with String.valueOf and trimmed, so the
     * number 42 becomes "42" and JSONObject.NULL becomes the text "null".
     */
    @NonNull
    private static String asString(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Builds an application/x-www-form-urlencoded body in the map's iteration order, with null
     * keys or values written as empty strings; the server cannot depend on field order because
     * HashMap order is unspecified.
     */
    private static String buildQuery(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(URLEncoder.encode(valueOr(entry.getKey(), ""), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(valueOr(entry.getValue(), ""), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Never throws and never returns null. A body that is not JSON gives code -1 with a "parse
     * error" message and empty data. A missing code also gives -1, and the message is read from
     * "msg" with "message" as the fallback.
     */
    private static InitResult parseInitResult(String raw) {
        InitResult result = new InitResult();
        result.raw = raw == null ? "" : raw;
        result.data = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(valueOr(raw, "{}"));
            result.code = obj.optInt("code", -1);
            result.message = obj.optString("msg", obj.optString("message", ""));
            Object dataObj = obj.opt("data");
            if (dataObj instanceof JSONObject) {
                Map<String, Object> map = jsonToMap((JSONObject) dataObj);
                normalizeInitData(map);
                result.data = map;
            }
        } catch (Throwable t) {
            result.code = -1;
            result.message = "parse error: " + t;
            result.data = new HashMap<>();
        }
        return result;
    }

    /**
     * Turns data.content into a map and merges it into data itself, also keeping a copy under
     * "content_obj". A map is copied as-is. A string is first AES-decrypted with the session key,
     * or parsed directly if decryption yields nothing. Content keys overwrite same-named data
     * keys. A string that is neither decryptable nor JSON leaves data unchanged.
     */
    private static void normalizeInitData(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        Object content = data.get("content");
        if (content instanceof Map) {
            Map<String, Object> contentMap = new HashMap<>((Map<String, Object>) content);
            data.put("content_obj", contentMap);
            data.putAll(contentMap);
            return;
        }
        if (!(content instanceof String)) {
            return;
        }
        String contentStr = String.valueOf(content).trim();
        if (contentStr.isEmpty()) {
            return;
        }
        String dec = aesDecryptWithSignKey(contentStr, getOrCreateSessionSignKey());
        String candidate = !TextUtils.isEmpty(dec) ? dec : contentStr;
        try {
            JSONObject contentObject = new JSONObject(candidate);
            Map<String, Object> contentMap = jsonToMap(contentObject);
            data.put("content_obj", contentMap);
            data.putAll(contentMap);
        } catch (Throwable ignore) {
            // ignore
        }
    }

    /**
     * Returns "" instead of throwing, so callers fall back to treating the input as plain text.
     * JSON-looking text and anything that does not look like Base64 are rejected before decoding.
     * The decoded bytes must be longer than 16, the IV length; a valid ciphertext of one block is
     * 32 bytes, which is 44 Base64 characters. A wrong key usually fails padding and also gives
     * "".
     */
    private static String aesDecryptWithSignKey(@NonNull String content, @NonNull String sessionSignKey) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sessionSignKey)) {
            return "";
        }
        if (looksLikeJson(content)) {
            return "";
        }
        if (!looksLikeBase64(content)) {
            return "";
        }
        try {
            String aesKey = md5(sessionSignKey);
            if (TextUtils.isEmpty(aesKey)) {
                return "";
            }
            byte[] source = Base64.decode(content, Base64.DEFAULT);
            if (source == null || source.length <= 16) {
                return "";
            }
            // 协议：Base64( iv + cipherBytes )
            byte[] iv = new byte[16];
            System.arraycopy(source, 0, iv, 0, 16);
            byte[] encrypted = new byte[source.length - 16];
            System.arraycopy(source, 16, encrypted, 0, encrypted.length);
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] raw = cipher.doFinal(encrypted);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static boolean looksLikeJson(@NonNull String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        String s = content.trim();
        return s.startsWith("{") || s.startsWith("[");
    }

    /**
     * Accepts only the standard Base64 alphabet, padding and CR/LF, and needs at least 24
     * characters after trimming; URL-safe Base64 with '-' or '_' is rejected.
     */
    private static boolean looksLikeBase64(@NonNull String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        String s = content.trim();
        if (s.length() < 24) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean valid = (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '+'
                    || c == '/'
                    || c == '='
                    || c == '\n'
                    || c == '\r';
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively converts nested objects to HashMaps and arrays to ArrayLists, so callers can
     * cast content values to Map. JSON null stays as JSONObject.NULL.
     */
    private static Map<String, Object> jsonToMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj == null) {
            return map;
        }
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = obj.opt(k);
            if (v instanceof JSONObject) {
                map.put(k, jsonToMap((JSONObject) v));
            } else if (v instanceof JSONArray) {
                map.put(k, jsonToList((JSONArray) v));
            } else {
                map.put(k, v);
            }
        }
        return map;
    }

    private static List<Object> jsonToList(JSONArray arr) {
        List<Object> list = new ArrayList<>();
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.length(); i++) {
            Object v = arr.opt(i);
            if (v instanceof JSONObject) {
                list.add(jsonToMap((JSONObject) v));
            } else if (v instanceof JSONArray) {
                list.add(jsonToList((JSONArray) v));
            } else {
                list.add(v);
            }
        }
        return list;
    }

    /**
     * The init-style helpers ignore a null callback and always post to the main looper, even when
     * called from the main thread.
     */
    private static void postSuccess(@NonNull IInitService.Callback callback, @NonNull InitResult result) {
        if (callback == null) return;
        MAIN.post(() -> callback.onSuccess(result));
    }

    private static void postError(@NonNull IInitService.Callback callback, int code, @Nullable String message, @Nullable Throwable t) {
        if (callback == null) return;
        MAIN.post(() -> callback.onError(code, message, t));
    }

    /**
     * A null result map is replaced with an empty map before posting, so purchase callers never
     * receive null.
     */
    private static void postPurchaseSuccess(@Nullable PurchaseCallback callback, @Nullable Map<String, Object> data) {
        if (callback == null) return;
        MAIN.post(() -> callback.onSuccess(data == null ? new HashMap<>() : data));
    }

    private static void postPurchaseError(@Nullable PurchaseCallback callback, int code, @Nullable String message, @Nullable Throwable t) {
        if (callback == null) return;
        MAIN.post(() -> callback.onError(code, message, t));
    }

    /**
     * The reflective helpers never throw. A missing class or method, a failed invocation or an
     * unexpected return type all yield the type's default: false, 0, 0L or "".
     */
    private static boolean callStaticBool(@Nullable String className, @Nullable String methodName) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(methodName);
            Object v = m.invoke(null);
            return v != null && (boolean) v;
        } catch (Throwable t) {
            return false;
        }
    }

    private static long callStaticLong(@Nullable String className, @Nullable String methodName) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(methodName);
            Object v = m.invoke(null);
            // Unboxing requires a Long result; an Integer result throws ClassCastException, which
            // lands in the catch and yields 0.
            return v == null ? 0L : (long) v;
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static int callStaticInt(@Nullable String className, @Nullable String methodName) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(methodName);
            Object v = m.invoke(null);
            return v == null ? 0 : (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static int callStaticInt(@Nullable String className, @Nullable String methodName,
                                     @Nullable Class<?>[] parameterTypes, @Nullable Object[] args) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(methodName, parameterTypes);
            Object v = m.invoke(null, args);
            return v == null ? 0 : (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static String callStaticString(@Nullable String className,
                                           @Nullable String methodName) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(methodName);
            Object v = m.invoke(null);
            return v == null ? "" : String.valueOf(v);
        } catch (Throwable t) {
            return "";
        }
    }

    private static void callStaticVoid(@Nullable String className,
                                       @Nullable String methodName,
                                       @Nullable Class<?>[] parameterTypes,
                                       @Nullable Object[] args) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(methodName, parameterTypes);
            m.invoke(null, args);
        } catch (Throwable ignore) {
        }
    }

    private static String callStaticString(@Nullable String className,
                                           @Nullable String methodName,
                                           @Nullable Class<?>[] parameterTypes,
                                           @Nullable Object[] args) {
        try {
            Class<?> cls = Class.forName(className);
            java.lang.reflect.Method m = cls.getMethod(methodName, parameterTypes);
            Object v = m.invoke(null, args);
            return v == null ? "" : String.valueOf(v);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Prefers the prefixed backup key over the plain key, and removes what it reads from the map.
     * Example: {sdk_ver=2, bravelin_sdk_ver=3} returns "3" and leaves sdk_ver in place. A second
     * call on the same map no longer sees a consumed entry.
     */
    private static String take(Map<String, String> extra, String key, String backup) {
        if (extra == null) return "";
        String v = extra.remove(backup);
        if (TextUtils.isEmpty(v)) {
            v = extra.remove(key);
        }
        return valueOr(v, "");
    }

    /**
     * Skips null or empty values, so optional fields are omitted from the body rather than sent
     * empty; "0" is not empty and is still sent.
     */
    private static void putIfNotEmpty(Map<String, String> target, String key, String value) {
        if (target == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        target.put(key, value);
    }

    /**
     * Returns the first argument that is neither null nor empty, or "" when none is, so callers
     * can list fallbacks in priority order.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    private static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Treats null and "" alike: valueOr(null, "x") and valueOr("", "x") both return "x".
     */
    private static String valueOr(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, always 32 characters for non-null input because bytes
     * below 16 get a leading zero, for example 0x0a becomes "0a". Null input and a missing MD5
     * provider both give "".
     */
    private static String md5(String text) {
        if (text == null) return "";
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                int u = b & 0xFF;
                if (u < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(u));
            }
            return sb.toString().toLowerCase(Locale.US);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Checks the keys in order and returns the first value whose trimmed text is non-empty; a
     * whitespace-only value is skipped in favor of the next alias.
     */
    private static String readObj(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) return "";
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) continue;
            Object value = map.get(key);
            if (value != null) {
                String str = String.valueOf(value).trim();
                if (!str.isEmpty()) return str;
            }
        }
        return "";
    }

    /**
     * For activate the dedupe id falls back from open id to user id to the attribution device id,
     * so it is non-empty whenever the device id is. For register there is no device-id fallback.
     * Other events get "", which turns dedupe off for them.
     */
    private static String resolveTfDedupeId(String event, Map<String, Object> eventData, String tfDeviceId) {
        if ("activate".equals(event)) {
            String channelOpenId = readObj(eventData,
                    "tf_channel_openid",
                    "channel_openid",
                    "openid");
            return firstNonEmpty(
                    channelOpenId,
                    readObj(eventData, "tf_user_id", "user_id", "uid"),
                    tfDeviceId);
        }
        if ("register".equals(event)) {
            return firstNonEmpty(
                    readObj(eventData, "tf_user_id", "user_id", "uid"),
                    readObj(eventData, "tf_channel_openid", "channel_openid", "openid"));
        }
        return "";
    }

    private static boolean isTfLogDeduped(Context context, int tfPlatform, String event, String dedupeId) {
        if (context == null) return false;
        if (!"activate".equals(event) && !"register".equals(event)) return false;
        if (TextUtils.isEmpty(dedupeId)) return false;
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            return sp.getBoolean(tfDedupKey(tfPlatform, event, dedupeId), false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * commit() writes synchronously on the worker thread so the flag is on disk before the thread
     * ends; the same event and id guards as the lookup apply.
     */
    private static void markTfLogDeduped(Context context, int tfPlatform, String event, String dedupeId) {
        if (context == null) return;
        if (!"activate".equals(event) && !"register".equals(event)) return;
        if (TextUtils.isEmpty(dedupeId)) return;
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            sp.edit().putBoolean(tfDedupKey(tfPlatform, event, dedupeId), true).commit();
        } catch (Throwable ignore) {
        }
    }

    private static String tfDedupKey(int tfPlatform, String event, String dedupeId) {
        return PREF_KEY_TF_DEDUP_PREFIX + tfPlatform + "_" + event + "_" + dedupeId;
    }

    /**
     * Success needs a 2xx HTTP status together with a JSON code of exactly 200; any parse failure
     * counts as not sent and leaves the event eligible for resending.
     */
    private static boolean isTfLogSuccess(Response resp) {
        if (resp == null) return false;
        if (resp.httpCode < 200 || resp.httpCode >= 300) return false;
        try {
            JSONObject obj = new JSONObject(valueOr(resp.raw, "{}"));
            return obj.optInt("code", -1) == 200;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * An explicit tf_ext value wins. Otherwise every key that isn't one of the standard
     * attribution aliases is copied into a JSON object with its value stringified. For example
     * {amount=6, level=3} gives {"level":"3"}. If nothing remains, the field is omitted.
     */
    private static String resolveTfExt(Map<String, Object> eventData) {
        String ext = readObj(eventData, "tf_ext");
        if (!TextUtils.isEmpty(ext)) return ext;
        if (eventData == null || eventData.isEmpty()) return "";
        JSONObject extra = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key) || isTfStandardKey(key)) continue;
                extra.put(key, entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        } catch (Throwable ignore) {
        }
        return extra.length() == 0 ? "" : extra.toString();
    }

    /**
     * Converts null to "" and returns other text unchanged, so response bodies are logged in full.
     */
    private static String shorten(String raw) {
        if (raw == null) return "";
        return raw;
    }

    /**
     * Lists every alias that reportTfLog reads into a dedicated field, so resolveTfExt does not
     * repeat those values inside tf_ext.
     */
    private static boolean isTfStandardKey(String key) {
        return "tf_user_id".equals(key)
                || "user_id".equals(key)
                || "uid".equals(key)
                || "tf_channel_openid".equals(key)
                || "channel_openid".equals(key)
                || "openid".equals(key)
                || "tf_order_id".equals(key)
                || "order_id".equals(key)
                || "orderId".equals(key)
                || "orderNo".equals(key)
                || "trade_no".equals(key)
                || "tf_amount".equals(key)
                || "amount".equals(key)
                || "payAmount".equals(key)
                || "pay_amount".equals(key)
                || "tf_currency".equals(key)
                || "currency".equals(key)
                || "tf_ext".equals(key);
    }

    /**
     * Uniform draw over 62 characters from the shared SecureRandom; used for nonces and
     * 16-character session keys.
     */
    private static String randomAlphaNum(int size) {
        final char[] chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        char[] out = new char[size];
        for (int i = 0; i < size; i++) {
            out[i] = chars[RANDOM.nextInt(chars.length)];
        }
        return new String(out);
    }

    /**
     * Same as randomAlphaNum over 36 lowercase characters; used for the trace id suffix.
     */
    private static String randomLowerAlphaNum(int size) {
        final char[] chars = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
        char[] out = new char[size];
        for (int i = 0; i < size; i++) {
            out[i] = chars[RANDOM.nextInt(chars.length)];
        }
        return new String(out);
    }

    /**
     * Encodes with UTF-8 form encoding, so spaces become '+' and '+' or '/' in Base64 become %2B
     * and %2F. Empty input gives "", and the input is returned unchanged if encoding throws.
     */
    private static String urlEncode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (Throwable ignore) {
            return value;
        }
    }

    /**
     * Plain holder for the status code and the joined body text returned by postForm.
     */
    private static final class Response {
        private int httpCode;
        private String raw;
    }

    /**
     * Built-in defaults, each passed to DynamicConfigCenter as the fallback for one config key and
     * used directly when the lookup returns nothing.
     */
    private static final String S_INIT_URL = "https://sdkapi.platform.example/v1/pre";
    private static final String S_ROLE_URL = "https://logcollect.platform.example/v1/role";
    private static final String S_RUNLOG_URL = "https://logcollect.platform.example/v1/runlog";
    private static final String S_TFLOG_URL = "https://logcollect.platform.example/v1/tf_log";
    private static final String S_DEVICE_ACTIVE_URL = "https://logcollect.platform.example/v1/device-active";
    private static final String S_REFRESH_SKEY_URL = "https://sdkapi.platform.example/v1/hybrid/refresh-skey";
    private static final String S_CHANNEL_CONF_URL = "https://channeldist.platform.example/v1/channel-conf";

    /**
     * The login and commit URLs are built from these hosts so that resolveBoundHost can match them
     * exactly. The receipt base shares the commit host but is not matched, because its full URL
     * adds the channel and app path.
     */
    private static final String HOST_CHANNEL_LOGIN = "channeldist.platform.example";
    private static final String HOST_TRANS_COMMIT = "apptrans.platform.example";
    private static final String C_CHANNEL_LOGIN_URL = "https://" + HOST_CHANNEL_LOGIN + "/v1/login";
    private static final String C_TRANS_COMMIT_URL = "https://" + HOST_TRANS_COMMIT + "/transcation/commit";
    private static final String C_TRANS_NOTIFY_BASE = "https://" + HOST_TRANS_COMMIT + "/notify/v1/channel";

    /**
     * Algorithm names used by encryptRsaBase64 to build the public key and the PKCS#1 v1.5 cipher
     * for the skey field.
     */
    private static final String ALG_RSA = "RSA";
    private static final String CIPHER_RSA_PKCS1 = "RSA/ECB/PKCS1Padding";
}
