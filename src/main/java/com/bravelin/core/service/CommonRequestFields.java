/*
 * Builds the shared fields and headers for outgoing HTTP requests and keeps two process-wide
 * random values. The first is a launch trace id, created once and sent both as the ss_trace_id
 * body field and as the X-SsTraceId header. The second is a session sign key that can be
 * regenerated or restored. buildEncodedSkey encrypts that key with a caller-supplied RSA public
 * key, Base64-encodes it and URL-encodes it. Empty input or a failed step gives an empty string
 * rather than an exception.
 */
package com.bravelin.core.service;

import android.text.TextUtils;
import android.util.Base64;

import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.HashUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * 公共 HTTP 请求字段与 Header 的集中生成工具。
 */
public final class CommonRequestFields {

    private CommonRequestFields() {
    }

    /**
     * One SecureRandom shared by both random string helpers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 进程内生成一次后复用的启动 trace id */
    private static volatile String sLaunchTraceId;

    /**
     * 构建公共请求体字段。
     *
     * <p>client_type 与 ltoken 仅在非空时加入。
     */
    public static Map<String, String> buildCommonBody(String sdkVer, String channelVer,
                                                       String clientType, String ltoken) {
        Map<String, String> body = new HashMap<String, String>();
        // ts and nonce change on every call, while ss_trace_id stays the same for the whole
        // process.
        body.put("ts", String.valueOf(System.currentTimeMillis()));
        body.put("nonce", randomAlphaNum(12));
        body.put("ss_trace_id", getOrCreateLaunchTraceId());
        body.put("app_id", valueOr(BraveLinSDK.getAppId(), ""));
        body.put("channel_id", valueOr(BraveLinSDK.getChannelId(), ""));
        // Empty SDK values become empty strings, except cpkg_id, which defaults to d.
        body.put("cpkg_id", valueOr(BraveLinSDK.getCpkgId(), "d"));
        body.put("platform", "android");
        body.put("sdk_ver", valueOr(sdkVer, "1.1.1"));
        // channel_ver falls back to sdkVer and then to 1.1.1, e.g. sdkVer 2.0 with an empty
        // channelVer gives channel_ver 2.0.
        body.put("channel_ver", valueOr(channelVer, valueOr(sdkVer, "1.1.1")));
        body.put("sign_type", "md5");
        if (!TextUtils.isEmpty(clientType)) body.put("client_type", clientType);
        if (!TextUtils.isEmpty(ltoken)) body.put("ltoken", ltoken);
        return body;
    }

    /**
     * 构建公共 HTTP Header（Content-Type / X-Req-ID / X-SsTraceId / X-Client-ver）
     */
    public static Map<String, String> buildCommonHeaders(String clientVer, String contentType) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", valueOr(contentType, "application/x-www-form-urlencoded"));
        String reqIdSeed = UUID.randomUUID().toString();
        String reqId = HashUtil.md5(reqIdSeed);
        // The request id is the lowercase MD5 of a random UUID, or the raw UUID text if
        // HashUtil.md5 returns null.
        headers.put("X-Req-ID", reqId == null ? reqIdSeed : reqId.toLowerCase(Locale.US));
        headers.put("X-SsTraceId", getOrCreateLaunchTraceId());
        headers.put("X-Client-ver", valueOr(clientVer, "1.1.1"));
        return headers;
    }

    /**
     * 格式 yyMMddHHmmssSSS + 11 位小写字母数字随机（共 26 位）
     */
    public static String getOrCreateLaunchTraceId() {
        // The volatile read serves the fast path, and the re-check inside the lock stops two
        // threads from creating different ids.
        String trace = sLaunchTraceId;
        if (!TextUtils.isEmpty(trace)) {
            return trace;
        }
        synchronized (CommonRequestFields.class) {
            trace = sLaunchTraceId;
            if (!TextUtils.isEmpty(trace)) {
                return trace;
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
            String time = formatter.format(new Date());
            trace = time + randomLowerAlphaNum(11);
            sLaunchTraceId = trace;
            return sLaunchTraceId;
        }
    }

    public static String valueOr(String value, String def) {
        // TextUtils.isEmpty treats null and empty alike, so both choose the default.
        return TextUtils.isEmpty(value) ? def : value;
    }

    // ---------- 以下 sign / rsa / skey 生成工具 ----------

    private static volatile String sSessionSignKey;

    /** 获取会话签名 key（首次生成后复用） */
    public static String getOrCreateSessionSignKey() {
        String key = sSessionSignKey;
        if (!TextUtils.isEmpty(key)) {
            return key;
        }
        synchronized (CommonRequestFields.class) {
            key = sSessionSignKey;
            if (!TextUtils.isEmpty(key)) {
                return key;
            }
            // 16 characters drawn from the 62-symbol mixed-case table.
            key = randomAlphaNum(16);
            sSessionSignKey = key;
            return key;
        }
    }

    /** 重新生成会话签名 key */
    public static String regenerateSessionSignKey() {
        // Replaces the key unconditionally, so later getOrCreate and buildEncodedSkey calls use
        // the new value.
        synchronized (CommonRequestFields.class) {
            String key = randomAlphaNum(16);
            sSessionSignKey = key;
            return key;
        }
    }

    /** 覆盖会话签名 key（空值忽略） */
    public static void restoreSessionSignKey(String key) {
        if (TextUtils.isEmpty(key)) return;
        synchronized (CommonRequestFields.class) {
            sSessionSignKey = key;
        }
    }

    /** 生成经 RSA 加密并 URL 编码的签名 key */
    public static String buildEncodedSkey(String rsaPublicKey) {
        String signKey = getOrCreateSessionSignKey();
        // The sign key is created here if absent; an empty public key or failed encryption gives
        // empty.
        if (TextUtils.isEmpty(signKey) || TextUtils.isEmpty(rsaPublicKey)) return "";
        String encrypted = encryptRsaBase64(signKey, rsaPublicKey);
        if (TextUtils.isEmpty(encrypted)) return "";
        return urlEncode(encrypted);
    }

    /** 使用 RSA 公钥加密并返回 Base64 编码字符串 */
    public static String encryptRsaBase64(String plain, String publicKey) {
        if (TextUtils.isEmpty(plain) || TextUtils.isEmpty(publicKey)) return "";
        try {
            // Accepts PEM text or bare Base64: the PEM markers and all whitespace are removed
            // before decoding the X.509 SubjectPublicKeyInfo bytes.
            byte[] keyBytes = android.util.Base64.decode(
                    publicKey.replace("-----BEGIN PUBLIC KEY-----", "")
                            .replace("-----END PUBLIC KEY-----", "")
                            .replaceAll("\\s", ""),
                    android.util.Base64.DEFAULT
            );
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(spec);
            // PKCS#1 v1.5 padding limits plaintext to the key size minus 11 bytes, e.g. 245 bytes
            // for a 2048-bit key, far above the 16-character sign key.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line; urlEncode later escapes its plus, slash and
            // equals characters.
            return android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
        } catch (Throwable tr) {
            LogUtils.w("CommonRequestFields: rsa encrypt failed: " + tr);
            return "";
        }
    }

    /** 对字符串进行 UTF-8 URL 编码 */
    public static String urlEncode(String value) {
        if (TextUtils.isEmpty(value)) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Throwable tr) {
            LogUtils.w("CommonRequestFields: url encode failed: " + tr);
            // On failure the value is returned unencoded.
            return value;
        }
    }

    private static String randomAlphaNum(int len) {
        final char[] table = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        char[] out = new char[len];
        for (int i = 0; i < len; i++) {
            out[i] = table[RANDOM.nextInt(table.length)];
        }
        return new String(out);
    }

    private static String randomLowerAlphaNum(int len) {
        final char[] table = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();
        char[] out = new char[len];
        for (int i = 0; i < len; i++) {
            out[i] = table[RANDOM.nextInt(table.length)];
        }
        return new String(out);
    }
}
