/*
 * Recognises and decodes the intent that comes back from a third-party login. shouldHandle checks
 * whether an intent looks like a login result: it has any known extra, its data URI scheme matches
 * the configured callback scheme, or its URI mentions douyin, wechat or wx. parse then takes
 * source, auth code, state and message, each from the first non-empty of several extra names, then
 * of URI query parameters, and builds an OfficialThirdPartyAuthEvent. For each text field, extras
 * take precedence over the URI.
 */
package com.bravelin.channel.official.core;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.model.OfficialThirdPartyAuthEvent;

public final class OfficialThirdPartyAuthParser {
    private OfficialThirdPartyAuthParser() {
    }

    public static boolean shouldHandle(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (hasAnyAuthExtras(intent)) {
            return true;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        // A null config counts as having no callback scheme, and the scheme is compared ignoring
        // case.
        String cb = OfficialSdk.getConfig() == null ? "" : OfficialSdk.getConfig().callbackScheme;
        if (!TextUtils.isEmpty(cb) && cb.equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        // Falls back to a substring search over the whole URI in lower case.
        String text = String.valueOf(uri).toLowerCase();
        return text.contains("douyin") || text.contains("wechat") || text.contains("wx");
    }

    public static OfficialThirdPartyAuthEvent parse(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        // Source comes from the extras first, and is guessed from the URI text only if all three
        // extras are empty.
        String source = takeFirst(
                intent.getStringExtra("source"),
                intent.getStringExtra("type"),
                intent.getStringExtra("platform"),
                sourceFromUri(uri)
        );
        // Maps free-form values onto fixed names and turns an empty value into unknown.
        source = normalizeSource(source);
        String authCode = takeFirst(
                intent.getStringExtra("auth_code"),
                intent.getStringExtra("code"),
                intent.getStringExtra("token"),
                uri == null ? null : uri.getQueryParameter("auth_code"),
                uri == null ? null : uri.getQueryParameter("code"),
                uri == null ? null : uri.getQueryParameter("token")
        );
        String state = takeFirst(
                intent.getStringExtra("auth_state"),
                intent.getStringExtra("state"),
                uri == null ? null : uri.getQueryParameter("auth_state"),
                uri == null ? null : uri.getQueryParameter("state")
        );
        // Either boolean extra sets cancel; a missing extra counts as false.
        boolean cancel = intent.getBooleanExtra("cancel", false) || intent.getBooleanExtra("canceled", false);
        String message = takeFirst(
                intent.getStringExtra("message"),
                intent.getStringExtra("error"),
                intent.getStringExtra("error_msg"),
                uri == null ? null : uri.getQueryParameter("message"),
                uri == null ? null : uri.getQueryParameter("error"),
                uri == null ? null : uri.getQueryParameter("error_msg")
        );
        // With no code and no cancel flag, a message of cancel or canceled in any case counts as
        // cancellation; for example, ?error=Canceled gives cancel=true.
        if (TextUtils.isEmpty(authCode) && !cancel && !TextUtils.isEmpty(message)) {
            cancel = "cancel".equalsIgnoreCase(message) || "canceled".equalsIgnoreCase(message);
        }
        if (TextUtils.isEmpty(source) && TextUtils.isEmpty(authCode) && TextUtils.isEmpty(message) && !cancel) {
            return null;
        }
        return new OfficialThirdPartyAuthEvent(source, authCode, state, cancel, message);
    }

    private static boolean hasAnyAuthExtras(Intent intent) {
        return intent.hasExtra("source")
                || intent.hasExtra("type")
                || intent.hasExtra("platform")
                || intent.hasExtra("auth_code")
                || intent.hasExtra("code")
                || intent.hasExtra("token")
                || intent.hasExtra("auth_state")
                || intent.hasExtra("state")
                || intent.hasExtra("cancel")
                || intent.hasExtra("canceled")
                || intent.hasExtra("message")
                || intent.hasExtra("error")
                || intent.hasExtra("error_msg");
    }

    /**
     * Searches the full URI plus its host and path. douyin is tested first, so a URI containing
     * both douyin and wx maps to douyin. Unlike normalizeSource, this never returns qq.
     */
    private static String sourceFromUri(Uri uri) {
        if (uri == null) {
            return "";
        }
        String text = (String.valueOf(uri) + " " + uri.getHost() + " " + uri.getPath()).toLowerCase();
        if (text.contains("douyin")) {
            return "douyin";
        }
        if (text.contains("wechat") || text.contains("wx")) {
            return "wechat";
        }
        return "";
    }

    /**
     * Matches substrings in the order douyin, wechat or wx, then qq; for example, WX_Login becomes
     * wechat. Anything else comes back lower-cased, otherwise unchanged.
     */
    private static String normalizeSource(String source) {
        if (TextUtils.isEmpty(source)) {
            return "unknown";
        }
        String v = source.toLowerCase();
        if (v.contains("douyin")) {
            return "douyin";
        }
        if (v.contains("wechat") || v.contains("wx")) {
            return "wechat";
        }
        if (v.contains("qq")) {
            return "qq";
        }
        return v;
    }

    /**
     * Returns the first argument that is neither null nor empty, or else an empty string, so
     * callers never get null; whitespace-only values are not skipped.
     */
    private static String takeFirst(String... values) {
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
}
