/*
 * Builds the parameter maps, headers and signatures for calls to the SDK's OpenAPI backend, and
 * decodes its JSON replies. Callers fill a map from buildCommonParams or buildDeviceActiveParams,
 * then add caller extras with putExtras, then sign the map with buildSign before sending it as a
 * form body. buildCommonHeaders, extractHeaders and takeConfig remove the entries they consume
 * from the caller's extras map, so they must run before putExtras, or header.* and config keys are
 * forwarded as business parameters. On the reply path, parseResponse reads code, msg and data,
 * decrypts and merges the content field, and verifyResponseSign rebuilds the signature from ts,
 * nonce, sign_type and the raw content. The same session sign key from CommonRequestFields keys
 * both the MD5 request signature and, after hashing, the AES key for content and userdata.
 */
package com.bravelin.channel.official.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.CommonRequestFields;
import com.bravelin.core.util.DeviceInfoUtil;
import com.bravelin.core.util.HashUtil;
import com.bravelin.core.util.ScreenUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAPI 请求公共参数/签名/解析工具。
 */
public final class OfficialRequestUtil {
    /**
     * Used by postForm whenever its baseUrl argument is null or empty.
     */
    public static final String DEFAULT_BASE_URL = "https://sdkapi.example";
    public static final String DEFAULT_SDK_VER = "1.1.1";
    /**
     * Only supplies the random 16-byte IV for each aesEncryptWithSignKey call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private OfficialRequestUtil() {}

    /**
     * Result of postForm: the HTTP status code and the response body. The body's lines are joined
     * with the line breaks removed, because the reader appends each readLine result without a
     * separator.
     */
    public static final class Response {
        public int httpCode;
        public String raw;
    }

    /**
     * Starts from the shared common body and then overwrites device_id with the session's stored
     * or newly created device ID, derived with the Android ID.
     */
    public static Map<String, String> buildCommonParams(Context context, String ver) {
        Map<String, String> m = CommonRequestFields.buildCommonBody(ver, ver, "sy", "");

        String androidId = DeviceInfoUtil.getAndroidId(context);
        String deviceId = OfficialSession.get().getOrCreateDeviceId(context, androidId);
        m.put("device_id", deviceId);
        return m;
    }

    /**
     * 构造设备激活/登录等相关的设备上下文参数。
     */
    public static Map<String, String> buildDeviceActiveParams(Context context, String ver) {
        // With a null context only the common parameters come back and no device fields are added.
        Map<String, String> m = buildCommonParams(context, ver);
        if (context == null) return m;

        String pkg = context.getPackageName();
        String hdid = OfficialSession.get().getOrCreateHdid(context);
        String androidId = DeviceInfoUtil.getAndroidId(context);
        String deviceId = OfficialSession.get().getOrCreateDeviceId(context, androidId);

        // 应用 / 设备基础
        m.put("package_id", valueOr(pkg, ""));
        m.put("hdid", valueOr(hdid, ""));
        m.put("device_id", deviceId);
        m.put("brand", DeviceInfoUtil.getBrand());
        m.put("model", DeviceInfoUtil.getModel());
        m.put("system", DeviceInfoUtil.getRelease());
        m.put("is_root", String.valueOf(DeviceInfoUtil.isRoot()));
        // is_simulator is sent as "1" for an emulator and "2" otherwise, while is_root and is_vpn
        // are sent as the strings "true" or "false" from String.valueOf.
        m.put("is_simulator", DeviceInfoUtil.isEmulator() ? "1" : "2");
        m.put("is_vpn", String.valueOf(DeviceInfoUtil.isVpnActive(context)));

        int screenW = ScreenUtil.getWidthPx(context);
        int screenH = ScreenUtil.getHeightPx(context);
        m.put("screen_w", String.valueOf(screenW));
        m.put("screen_h", String.valueOf(screenH));
        // The window size is reported as the full screen size; no separate window measurement is
        // made.
        m.put("window_w", String.valueOf(screenW));
        m.put("window_h", String.valueOf(screenH));
        m.put("pixel_ratio", String.valueOf(ScreenUtil.getDensity(context)));

        // 硬件信息
        m.put("disk", String.valueOf(DeviceInfoUtil.getDiskBytes()));
        m.put("memory", String.valueOf(DeviceInfoUtil.getTotalMemBytes()));
        m.put("cpu_type", DeviceInfoUtil.getCpuInfo());
        m.put("cpu_cores", String.valueOf(DeviceInfoUtil.getCpuCores()));
        m.put("cpu_architecture", DeviceInfoUtil.getAbis());

        // 网络 / 设备名称
        m.put("network_type", DeviceInfoUtil.resolveNetworkType(context));
        m.put("net_carrier", DeviceInfoUtil.resolveCarrierCode(context));
        m.put("device_name", DeviceInfoUtil.resolveDeviceName(context));

        // 地区 / 时区
        Locale loc = Locale.getDefault();
        // Both locale fields fall back to an empty string, either when no default locale is
        // returned or when the field itself is empty.
        m.put("country", loc == null ? "" : valueOr(loc.getCountry(), ""));
        m.put("language", loc == null ? "" : valueOr(loc.toLanguageTag(), ""));
        m.put("timezone", valueOr(TimeZone.getDefault().getID(), ""));

        // SSAID
        putIfNotEmpty(m, "a_ssaid", androidId);

        return m;
    }

    /**
     * 透传扩展字段（空值不透传）。
     */
    public static void putExtras(Map<String, String> m, Map<String, String> extras) {
        // Null keys and null or empty values are dropped by putIfNotEmpty, so an extra can add a
        // key but can never blank out one that is already set.
        if (extras == null || extras.isEmpty()) return;
        // 以下命名空间字段由 SDK 内部使用，不透传到后端：
        // - bravelin_*：内部策略开关/覆盖
        // - rsa_pub：本地 RSA 公钥，仅用于本地加密
        for (Map.Entry<String, String> e : extras.entrySet()) {
            String k = e.getKey();
            // Only the bravelin_ prefix and the exact key rsa_pub are filtered here; header.* keys
            // are not, so extractHeaders must already have removed them from extras.
            if (k != null && (k.startsWith("bravelin_") || "rsa_pub".equals(k))) {
                continue;
            }
            putIfNotEmpty(m, e.getKey(), e.getValue());
        }
    }

    /**
     * 签名规则：
     * - 参数按 key 排序；排除 sign 字段
     * - value 为空（null/空字符串）的 key 不参与签名
     * - 排除 sign_type
     * - 拼接 k=v&... + signKey 后 md5
     */
    public static String buildSign(Map<String, String> params) {
        // Signs with the per-session key, so the signature is only valid together with that
        // session key.
        String signKey = CommonRequestFields.getOrCreateSessionSignKey();
        return buildSignWithKey(params, signKey);
    }

    public static String buildSignWithKey(Map<String, String> params, String signKey) {
        // An empty map or an empty key yields an empty sign rather than an exception.
        if (params == null || params.isEmpty()) return "";
        if (TextUtils.isEmpty(signKey)) return "";

        // The TreeMap sorts keys in natural String order, which makes the signed text independent
        // of the caller map's iteration order.
        TreeMap<String, String> signMap = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (k == null || "sign".equals(k) || "sign_type".equals(k)) continue;
            if (v == null || v.isEmpty()) continue;
            signMap.put(k, v);
        }
        // When every entry was excluded, an empty sign is returned rather than a hash of the key
        // alone.
        if (signMap.isEmpty()) return "";

        // Example: {b="2", a="1", sign="x", c=""} with key K gives the text "a=1&b=2&K". The
        // trailing '&' stays before the key, and the values are not URL-encoded here.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : signMap.entrySet()) {
            sb.append(e.getKey()).append('=');
            sb.append(e.getValue());
            sb.append('&');
        }
        sb.append(signKey);
        return HashUtil.md5(sb.toString());
    }

    /**
     * A null raw string is treated as empty, which fails JSON parsing and ends in code -1 with msg
     * "parse error".
     */
    public static OfficialSdkResponse parseResponse(String raw) {
        OfficialSdkResponse r = new OfficialSdkResponse();
        r.raw = raw == null ? "" : raw;
        try {
            JSONObject o = new JSONObject(r.raw);
            // A reply without a code field also gets -1, the same value used for parse failures.
            r.code = o.optInt("code", -1);
            r.msg = o.optString("msg", "");

            JSONObject data = o.optJSONObject("data");
            if (data != null) {
                r.data = jsonToMap(data);
                r.ts = data.optLong("ts", 0L);
                r.nonce = data.optString("nonce", "");
                r.signType = data.optString("sign_type", "");
                r.sign = data.optString("sign", "");
                r.contentRaw = data.optString("content", "");
                // contentRaw keeps the text exactly as received, because verifyResponseSign signs
                // that text and not the decrypted one. content holds the plaintext when decryption
                // succeeds.
                r.content = r.contentRaw;
                if (!TextUtils.isEmpty(r.contentRaw)) {
                    String decrypted = aesDecryptWithSignKey(r.contentRaw, getSessionSignKey());
                    String source = !TextUtils.isEmpty(decrypted) ? decrypted : r.contentRaw;
                    if (!TextUtils.isEmpty(decrypted)) {
                        r.content = decrypted;
                    }
                    // Only a JSON object in the content counts. An array or plain text leaves
                    // r.data as the bare data map, and normalizeLoginContent is not run.
                    Map<String, Object> parsed = parseJsonString(source);
                    if (!parsed.isEmpty()) {
                        // The merged map is a copy of data plus content_obj holding the parsed
                        // content. The content's own keys are added last and win over data keys
                        // with the same name. Example: data {ts, content} with decrypted
                        // {"user_id":5} gives ts, content, content_obj and user_id.
                        Map<String, Object> normalized = new HashMap<>(r.data == null ? Collections.emptyMap() : r.data);
                        normalized.put("content_obj", parsed);
                        normalized.putAll(parsed);
                        r.data = normalizeLoginContent(normalized);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fields assigned before the failure, such as data or ts, keep their values; only code
            // and msg are overwritten.
            r.code = -1;
            r.msg = "parse error";
        }
        return r;
    }

    /**
     * Returns a copy of the map, so the map passed in is not changed. Only a userdata entry leads
     * to extra keys being added.
     */
    private static Map<String, Object> normalizeLoginContent(Map<String, Object> content) {
        if (content == null || content.isEmpty()) return content;
        Map<String, Object> out = new HashMap<>(content);

        // userdata（AES/CBC/PKCS5Padding decrypt）
        Object userdataObj = content.get("userdata");
        if (userdataObj != null) {
            // userdata is converted to text first. parseUserdata then tries AES decryption and, if
            // that fails, plain JSON.
            String userdataCipher = String.valueOf(userdataObj);
            Map<String, Object> userdata = parseUserdata(userdataCipher);
            if (!userdata.isEmpty()) {
                out.put("userdata_obj", userdata);
                // Only these five fields are lifted to the top level, and a value already present
                // there is kept.
                mergeIfAbsent(out, userdata,
                        "user_id", "user_name", "avatar", "gender", "last_login_date_ms"
                );
                Object bindInfoObj = userdata.get("bind_info");
                // bind_info may arrive as a JSON string, which is parsed here, or as a nested
                // object that jsonToMap already turned into a Map, which is stored as-is.
                if (bindInfoObj instanceof String) {
                    Map<String, Object> bindInfo = parseJsonString((String) bindInfoObj);
                    if (!bindInfo.isEmpty()) {
                        out.put("bind_info_obj", bindInfo);
                        // The parsed bind_info replaces nothing: it is only added when the
                        // top-level map has no bind_info key.
                        if (!out.containsKey("bind_info")) {
                            out.put("bind_info", bindInfo);
                        }
                        Object phoneBind = bindInfo.get("phone");
                        // The phone entry inside bind_info may itself be a JSON string; it is only
                        // decoded when it is a String.
                        if (phoneBind instanceof String) {
                            Map<String, Object> phone = parseJsonString((String) phoneBind);
                            if (!phone.isEmpty()) {
                                out.put("phone_bind_obj", phone);
                            }
                        }
                    }
                } else if (bindInfoObj instanceof Map) {
                    out.put("bind_info_obj", bindInfoObj);
                }
            }
        }
        return out;
    }

    /**
     * Returns the decrypted JSON object, or the input parsed as plain JSON, or an empty immutable
     * map when both fail.
     */
    private static Map<String, Object> parseUserdata(String cipherOrJson) {
        if (TextUtils.isEmpty(cipherOrJson)) return Collections.emptyMap();

        // 优先 AES 解密：key=md5(skey)，iv 为密文前 16 字节
        String skey = getSessionSignKey();
        // aesDecryptWithSignKey returns "" for input starting with '{' or '[', so plain JSON
        // userdata goes straight to the fallback below.
        String plain = aesDecryptWithSignKey(cipherOrJson, skey);
        if (!TextUtils.isEmpty(plain)) {
            Map<String, Object> ud = parseJsonString(plain);
            if (!ud.isEmpty()) {
                LogUtils.i("OfficialRequestUtil userdata decrypt success: keys=" + ud.keySet());
                return ud;
            }
        }
        // 兼容：直接是明文 JSON 的情况
        Map<String, Object> ud = parseJsonString(cipherOrJson);
        if (!ud.isEmpty()) {
            LogUtils.i("OfficialRequestUtil userdata parse fallback(json) success: keys=" + ud.keySet());
        } else {
            LogUtils.w("OfficialRequestUtil userdata decrypt failed");
        }
        return ud;
    }

    /**
     * Only a JSON object is accepted. Arrays, invalid text and empty input give
     * Collections.emptyMap(), which is immutable, so callers may read the result but must not put
     * into it.
     */
    private static Map<String, Object> parseJsonString(String value) {
        if (TextUtils.isEmpty(value)) return Collections.emptyMap();
        try {
            JSONObject obj = new JSONObject(value);
            return jsonToMap(obj);
        } catch (Throwable ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * A key that is already in the target is kept even when its value is null, and a null value in
     * the source is not copied.
     */
    private static void mergeIfAbsent(Map<String, Object> target, Map<String, Object> source, String... keys) {
        if (target == null || source == null || keys == null) return;
        for (String k : keys) {
            if (TextUtils.isEmpty(k) || target.containsKey(k)) continue;
            Object v = source.get(k);
            if (v != null) target.put(k, v);
        }
    }

    /**
     * 验签：
     * - 参与签名：ts，以及非空的 nonce / sign_type / content
     * - signKey：skey
     * - 比较：本地生成的 sign_0 与 sign 字段一致性
     */
    public static boolean verifyResponseSign(OfficialSdkResponse resp, String skey) {
        // Without a sign in the reply, verification fails outright.
        if (resp == null || TextUtils.isEmpty(resp.sign)) return false;

        // 从 OfficialSdkResponse 里把字段拼回 map 再交给 buildSignWithKey
        Map<String, String> signParams = new HashMap<>();
        // ts always takes part, even when the reply had none: String.valueOf gives "0", which is
        // not empty, so it is still signed.
        signParams.put("ts", String.valueOf(resp.ts));
        if (!TextUtils.isEmpty(resp.nonce)) signParams.put("nonce", resp.nonce);
        if (!TextUtils.isEmpty(resp.signType)) signParams.put("sign_type", resp.signType);
        if (!TextUtils.isEmpty(resp.contentRaw)) signParams.put("content", resp.contentRaw);

        // An empty skey makes buildSignWithKey return "", which never equals the non-empty sign
        // checked above, so verification returns false. The comparison is case-sensitive, so the
        // hex case of both signatures must match.
        String sign0 = buildSignWithKey(signParams, skey);
        return MessageDigest.isEqual(sign0.getBytes(StandardCharsets.UTF_8),
                resp.sign.getBytes(StandardCharsets.UTF_8));
    }

    // POST form 请求工具，会记录请求体日志。
    @Deprecated
    public static Response postForm(String baseUrl, String path, Map<String, String> params,
                                    Map<String, String> extraHeaders) throws Exception {
        // A null params map throws NullPointerException in buildQuery before any connection is
        // opened.
        String body = buildQuery(params);
        // The path is appended as-is, so any '/' between the base URL and the path must come from
        // the caller.
        String urlStr = valueOr(baseUrl, DEFAULT_BASE_URL) + valueOr(path, "");
        LogUtils.i("OfficialRequest POST " + urlStr + " body=" + body);
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Both the connect timeout and the read timeout are 15 seconds.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Headers with a null name or a null value are skipped; the rest are set after
        // Content-Type, so an extra Content-Type header replaces it.
        if (extraHeaders != null && !extraHeaders.isEmpty()) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
        }
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
            writer.write(body);
            writer.flush();
        }
        // Reading the status code finishes the request that was written above.
        int code = conn.getResponseCode();
        StringBuilder sb = new StringBuilder();
        try {
            // 2xx replies are read from the input stream and any other status from the error
            // stream. A null error stream leaves raw empty, with the status code still set.
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        Response resp = new Response();
        resp.httpCode = code;
        resp.raw = sb.toString();
        return resp;
    }

    /**
     * Entries keep the map's iteration order. Keys and values are form-encoded as UTF-8, so a
     * space becomes '+', and a null value is sent as an empty value.
     */
    private static String buildQuery(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) sb.append('&');
            first = false;
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * An empty value leaves any existing entry for the key untouched instead of removing it.
     */
    public static void putIfNotEmpty(Map<String, String> m, String k, String v) {
        if (k == null || k.isEmpty()) return;
        if (v == null || v.isEmpty()) return;
        m.put(k, v);
    }

    private static void putIfAbsent(Map<String, String> m, String k, String v) {
        if (m.containsKey(k)) return;
        m.put(k, v);
    }

    private static void applyOverride(Map<String, String> m, Map<String, String> extras,
                                      String k, String bravelinK) {
        if (extras.containsKey(bravelinK)) {
            m.put(k, extras.get(bravelinK));
            return;
        }
        if (extras.containsKey(k)) {
            m.put(k, extras.get(k));
        }
    }

    /**
     * Changes the caller's extras map through the iterator, so that map must be mutable. Every
     * header.* or bravelin_header.* entry is removed whether or not it is accepted.
     */
    public static Map<String, String> extractHeaders(Map<String, String> extras) {
        Map<String, String> headers = new HashMap<>();
        if (extras == null || extras.isEmpty()) return headers;

        // 支持从 extras 中透传 header：
        // header.<HeaderName>=value 或 bravelin_header.<HeaderName>=value
        // 仅允许透传以下 header（不区分大小写），避免把业务字段误当 header：
        // - Content-Type
        // - X-Req-ID
        // - X-Client-ver
        Iterator<Map.Entry<String, String>> it = extras.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            String k = e.getKey();
            if (k == null) continue;
            String prefix;
            if (k.startsWith("header.")) {
                prefix = "header.";
            } else if (k.startsWith("bravelin_header.")) {
                prefix = "bravelin_header.";
            } else {
                continue;
            }
            // The header name keeps the caller's casing. Example:
            // {"header.X-Req-ID":"abc","header.Foo":"1","uid":"7"} returns {X-Req-ID=abc} and
            // leaves only uid in extras.
            String hk = k.substring(prefix.length());
            if (hk.isEmpty() || e.getValue() == null) {
                // 非法或无意义 header 透传，丢弃并移除，避免后续误拼到 params。
                it.remove();
                continue;
            }
            // 仅透传白名单 header
            if (!(hk.equalsIgnoreCase("Content-Type")
                    || hk.equalsIgnoreCase("X-Req-ID")
                    || hk.equalsIgnoreCase("X-Client-ver"))) {
                it.remove();
                continue;
            }
            // If the same header arrives under both prefixes, the one met later in the extras
            // iteration order wins.
            headers.put(hk, e.getValue());
            it.remove(); // 防止被透传到业务参数里
        }
        return headers;
    }

    /**
     * 使用 AES-CBC(PKCS5Padding) 对 JSON 进行加密，并返回 Base64（无换行）。
     */
    public static String aesEncryptJson(Map<String, Object> data, String keyString, String ivString) {
        // Nested Maps become nested JSON objects. An empty or null map returns "" without
        // encrypting anything.
        if (data == null || data.isEmpty()) return "";
        try {
            JSONObject json = new JSONObject(data);
            return aesEncrypt(json.toString(), keyString, ivString);
        } catch (Throwable tr) {
            LogUtils.w("OfficialRequestUtil: aes json build failed: " + tr);
            return "";
        }
    }

    /**
     * The key and IV are the raw UTF-8 bytes of the strings. AES rejects a key that is not 16, 24
     * or 32 bytes and an IV that is not 16 bytes, and that failure is caught and returned as "".
     * The output does not include the IV, unlike aesEncryptWithSignKey.
     */
    public static String aesEncrypt(String plainText, String keyString, String ivString) {
        if (TextUtils.isEmpty(plainText) || TextUtils.isEmpty(keyString) || TextUtils.isEmpty(ivString)) {
            LogUtils.w("OfficialRequestUtil: aes key/iv missing");
            return "";
        }
        try {
            byte[] keyBytes = keyString.getBytes(StandardCharsets.UTF_8);
            byte[] ivBytes = ivString.getBytes(StandardCharsets.UTF_8);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] enc = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (Throwable tr) {
            LogUtils.w("OfficialRequestUtil: aes encrypt failed: " + tr);
            return "";
        }
    }

    public static Map<String, String> buildCommonHeaders(String ver, Map<String, String> extras) {
        // bravelin_client_ver is preferred over client_ver, and ver is the fallback. takeConfig
        // removes these entries from extras.
        String clientVer = valueOr(takeConfig(extras, "client_ver", "bravelin_client_ver", ver), ver);
        // content-type 固定，但允许通过 extras 里的 header.Content-Type 进行覆盖（通过 extractHeaders 透传）
        Map<String, String> headers = CommonRequestFields.buildCommonHeaders(clientVer, "application/x-www-form-urlencoded");
        // extractHeaders 会从 extras 中消费掉 header.* / bravelin_header.* 的透传项
        Map<String, String> headerOverrides = extractHeaders(extras);
        // Overrides from extras are applied last, so they replace the common header with the same
        // name.
        headers.putAll(headerOverrides);
        return headers;
    }

    /**
     * Requires a mutable extras map. The bravelin key is always removed, but the plain key is only
     * read and removed when the bravelin value is missing or empty. So with both set, the plain
     * key stays in extras and putExtras will forward it.
     */
    public static String takeConfig(Map<String, String> extras, String key, String bravelinKey, String def) {
        if (extras == null) return def;
        String v = extras.remove(bravelinKey);
        if (v == null || v.isEmpty()) {
            v = extras.remove(key);
        }
        return valueOr(v, def);
    }

    public static String valueOr(String v, String def) {
        return (v == null || v.isEmpty()) ? def : v;
    }

    // ss_trace_id：随启动生成（单次运行唯一）
    private static String getOrCreateSsTraceId() {
        return CommonRequestFields.getOrCreateLaunchTraceId();
    }

    /**
     * This key serves for both request signing and, after hashing, AES encryption and decryption
     * of content and userdata.
     */
    public static String getSessionSignKey() {
        return CommonRequestFields.getOrCreateSessionSignKey();
    }

    @Deprecated
    public static String getSessionSignKeyForDebug() {
        return CommonRequestFields.getOrCreateSessionSignKey();
    }

    public static String encryptRsaBase64(String plainText, String publicKeyBase64) {
        return CommonRequestFields.encryptRsaBase64(plainText, publicKeyBase64);
    }

    public static String urlEncode(String value) {
        return CommonRequestFields.urlEncode(value);
    }

    /**
     * The Android ID is used unless it is empty or equals the listed constant, ignoring case, in
     * which case the hdid is used. The hash is lowercased, and the result is "" only when md5
     * returns null.
     */
    public static String buildDeviceId(String androidId, String hdid) {
        String base = androidId == null ? "" : androidId;
        if (base.isEmpty() || "9774d56d682e549c".equalsIgnoreCase(base)) {
            base = hdid == null ? "" : hdid;
        }
        String md5 = HashUtil.md5(base);
        return md5 != null ? md5.toLowerCase() : "";
    }

    public static String buildAesKeyFromSignKey(String skey) {
        if (TextUtils.isEmpty(skey)) return "";
        // The hash string's UTF-8 bytes become the AES key, so its length decides the key size. A
        // length AES rejects makes encryption and decryption return "".
        return HashUtil.md5(skey);
    }

    public static String aesEncryptWithSignKey(String plainText, String skey) {
        if (TextUtils.isEmpty(plainText)) return "";
        String hashed = buildAesKeyFromSignKey(skey);
        if (TextUtils.isEmpty(hashed)) return "";
        try {
            byte[] keyBytes = hashed.getBytes(StandardCharsets.UTF_8);
            // A new random IV is made for each call and placed in front of the ciphertext.
            // aesDecryptWithSignKey splits the first 16 bytes back off. Example: 20 plaintext
            // bytes pad to 32, giving 48 bytes and 64 Base64 characters.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] enc = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable tr) {
            LogUtils.w("OfficialRequestUtil: aes encrypt(skey) failed: " + tr);
            return "";
        }
    }

    public static String aesDecryptWithSignKey(String cipherText, String skey) {
        if (TextUtils.isEmpty(cipherText)) return "";
        // 看起来是 JSON 时不解密，避免把业务 JSON 误当 AES 密文。
        if (looksLikeJsonPayload(cipherText)) return "";
        // 看起来不是 Base64 密文时也不尝试解密。
        if (!looksLikeBase64Payload(cipherText)) return "";
        String hashed = buildAesKeyFromSignKey(skey);
        if (TextUtils.isEmpty(hashed)) return "";
        try {
            // Base64.DEFAULT ignores line breaks, which matches the '\n' and '\r' that
            // looksLikeBase64Payload accepts. Malformed input throws, which the catch below turns
            // into "".
            byte[] all = Base64.decode(cipherText, Base64.DEFAULT);
            // At least one byte must follow the 16-byte IV, or there is nothing to decrypt. A
            // wrong key usually fails on padding and also ends in "".
            if (all == null || all.length <= 16) return "";
            byte[] iv = new byte[16];
            System.arraycopy(all, 0, iv, 0, iv.length);
            byte[] enc = new byte[all.length - iv.length];
            System.arraycopy(all, iv.length, enc, 0, enc.length);
            SecretKeySpec key = new SecretKeySpec(hashed.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] plain = cipher.doFinal(enc);
            // 当以 JSON 读取时必须使用 UTF-8，避免中文乱码
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable tr) {
            LogUtils.w("OfficialRequestUtil: aes decrypt(skey) failed: " + tr);
            return "";
        }
    }

    /**
     * Only the first non-blank character is checked; the rest of the text is not validated as
     * JSON.
     */
    private static boolean looksLikeJsonPayload(String value) {
        if (TextUtils.isEmpty(value)) return false;
        String s = value.trim();
        return s.startsWith("{") || s.startsWith("[");
    }

    private static boolean looksLikeBase64Payload(String value) {
        if (TextUtils.isEmpty(value)) return false;
        String s = value.trim();
        // 过短的字符串不视为密文
        if (s.length() < 24) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Only the character set is checked. The length being a multiple of four and where '='
            // appears are left to Base64.decode.
            boolean ok = (ch >= 'A' && ch <= 'Z')
                    || (ch >= 'a' && ch <= 'z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '+' || ch == '/' || ch == '='
                    || ch == '\n' || ch == '\r';
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Nested objects become nested Maps, arrays are stored as their JSON text, and other values
     * are kept as-is. A JSON null is stored as JSONObject.NULL, not as Java null.
     */
    private static Map<String, Object> jsonToMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<>();
        if (obj == null) return map;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = obj.opt(k);
            if (v instanceof JSONObject) {
                map.put(k, jsonToMap((JSONObject) v));
            } else if (v instanceof JSONArray) {
                map.put(k, v.toString());
            } else {
                map.put(k, v);
            }
        }
        return map;
    }
}
