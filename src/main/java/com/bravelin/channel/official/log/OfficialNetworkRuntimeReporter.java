/*
 * Logs a one-line summary of each API call whose URL contains one of two host strings, with
 * sensitive values masked. install wraps whatever network event listener is already configured, so
 * every event goes first to report and then to the previous listener. report gathers the request
 * params, the request body and the raw response, and masks values under sensitive keys in each. It
 * cuts each part to MAX_BODY_LEN characters and passes the line to OfficialRuntimeLogCollector.
 */
package com.bravelin.channel.official.log;

import android.text.TextUtils;

import com.bravelin.network.NetworkConfig;
import com.bravelin.network.NetworkEventListener;
import com.bravelin.network.SFGameRequest;
import com.bravelin.network.SFGameResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfficialNetworkRuntimeReporter {

    /**
     * The limit applies separately to params, request body and response body, not to the whole
     * line.
     */
    private static final int MAX_BODY_LEN = 1200;
    /**
     * Lower-case key names whose values are masked. Each check lower-cases the key or matches
     * without regard to case, so Token and TOKEN match too.
     */
    private static final Set<String> SENSITIVE_KEYS = new HashSet<>(Arrays.asList(
            "token", "ltoken", "access_token", "refresh_token",
            "sign", "sign_type", "password", "pwd", "id_number",
            "phone", "mobile", "real_name", "openid"
    ));

    private static volatile boolean installed;

    private OfficialNetworkRuntimeReporter() {
    }

    /**
     * Double-checked install. The volatile flag skips the lock once installed, and the second
     * check inside the lock stops two threads from wrapping the listener twice, which would log
     * every call twice.
     */
    public static void install() {
        if (installed) {
            return;
        }
        synchronized (OfficialNetworkRuntimeReporter.class) {
            if (installed) {
                return;
            }
            NetworkEventListener previous = NetworkConfig.getEventListener();
            NetworkConfig.setEventListener(new NetworkEventListener() {
                @Override
                public void onEvent(SFGameRequest request, SFGameResponse<?> response) {
                    // Errors in reporting are swallowed so the previous listener still receives
                    // the event.
                    try {
                        report(request, response);
                    } catch (Throwable ignore) {
                    }
                    if (previous != null) {
                        previous.onEvent(request, response);
                    }
                }
            });
            installed = true;
        }
    }

    private static void report(SFGameRequest request, SFGameResponse<?> response) {
        if (request == null || response == null) {
            return;
        }
        String url = safe(request.getUrl());
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Calls to any other host are ignored and leave nothing in the log.
        if (!url.contains("gamehost.example") && !url.contains("apihost.example")) {
            return;
        }

        // A request with no method is reported as GET.
        String method = request.getMethod() == null ? "GET" : request.getMethod().name();
        String params = sanitizeMap(request.getParams());
        String reqBody = sanitizeBodyText(resolveRequestBody(request));
        String respRaw = sanitizeBodyText(safe(response.rawBody));
        String summary = "api_resp"
                + " method=" + method
                + " url=" + url
                + " http=" + response.httpCode
                + " code=" + response.code
                + " cost_ms=" + response.durationMs
                + " retry=" + response.retryCount
                + " req_params=" + trim(params)
                + " req_body=" + trim(reqBody)
                + " resp_raw=" + trim(respRaw);
        OfficialRuntimeLogCollector.get().log(summary);
    }

    /**
     * A non-empty JSON body is preferred; otherwise the raw body bytes are decoded as UTF-8.
     */
    private static String resolveRequestBody(SFGameRequest request) {
        if (request == null) {
            return "";
        }
        String json = request.getJsonBody();
        if (!TextUtils.isEmpty(json)) {
            return json;
        }
        byte[] bytes = request.getBodyBytes();
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        try {
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String sanitizeMap(Map<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return "{}";
        }
        // TreeMap sorts the keys, so the same params always print in the same order, e.g. {a=1,
        // token=***}. Entries with a null or empty key are dropped.
        TreeMap<String, String> out = new TreeMap<>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            String k = e.getKey();
            if (TextUtils.isEmpty(k)) {
                continue;
            }
            String v = e.getValue() == null ? "" : String.valueOf(e.getValue());
            out.put(k, maskIfSensitive(k, v));
        }
        return out.toString();
    }

    /**
     * Only a top-level JSON object is written back out after masking. Arrays and plain text fail
     * to parse as an object and go through the regex masking instead.
     */
    private static String sanitizeBodyText(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        try {
            JSONObject obj = new JSONObject(raw);
            maskJson(obj);
            return obj.toString();
        } catch (Throwable ignore) {
            return maskFreeText(raw);
        }
    }

    // Walks nested objects and arrays and masks values whose key is sensitive, in any letter case.
    private static void maskJson(Object node) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            JSONArray names = obj.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i);
                Object child = obj.get(key);
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    maskJson(child);
                } else if (SENSITIVE_KEYS.contains(key.toLowerCase())) {
                    // Non-string values such as numbers are masked through their text form.
                    obj.put(key, maskIfSensitive(key, obj.optString(key, "")));
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                maskJson(arr.opt(i));
            }
        }
    }

    // Masks "key=value" / "key: value" pairs in non-JSON text.
    private static String maskFreeText(String raw) {
        String out = raw;
        for (String key : SENSITIVE_KEYS) {
            // Case-insensitive. Group 1 keeps the key, separator and any quotes, and the value up to
            // the next comma, whitespace, brace or quote is replaced. For example, "token: abc, x"
            // becomes "token: ***, x".
            out = out.replaceAll("(?i)(" + key + "[\"']?\\s*[=:]\\s*[\"']?)([^,\\s\\}\"']+)", "$1***");
        }
        return out;
    }

    /**
     * Values of up to 8 characters are hidden fully. Longer ones keep 4 characters at each end, so
     * abcdefghij becomes abcd***ghij. An empty value returns empty whatever the key.
     */
    private static String maskIfSensitive(String key, String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String lower = key == null ? "" : key.toLowerCase();
        if (!SENSITIVE_KEYS.contains(lower)) {
            return value;
        }
        if (value.length() <= 8) {
            return "***";
        }
        return value.substring(0, 4) + "***" + value.substring(value.length() - 4);
    }

    private static String trim(String raw) {
        if (raw == null) {
            return "";
        }
        // A 1500-character text becomes its first 1200 characters plus the suffix ...(truncated).
        if (raw.length() <= MAX_BODY_LEN) {
            return raw;
        }
        return raw.substring(0, MAX_BODY_LEN) + "...(truncated)";
    }

    /**
     * Null becomes an empty string, and surrounding whitespace is dropped.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
