/*
 * Chooses the toast text for a failed request. A fixed network-failure message is used when the
 * throwable's text or the message contains a known network phrase, or when the code is -2 with an
 * empty message. Otherwise the server message is shown, or the caller's fallback if that message
 * is empty.
 */
package com.bravelin.channel.official.ui;

import android.text.TextUtils;

/**
 * Translates interface error details to a stable user-facing message.
 */
final class OfficialErrorMessageResolver {

    private static final String GENERIC_NETWORK_ERROR = "网络异常，请稍后重试";

    private OfficialErrorMessageResolver() {
    }

    /**
     * Example: code 5 with msg "Request timeout" gives the generic text, while code 5 with an
     * empty msg and no throwable gives the fallback.
     */
    static String resolveToastMessage(int code, String msg, Throwable tr, String fallback) {
        if (isNetworkError(code, msg, tr)) {
            return GENERIC_NETWORK_ERROR;
        }
        return TextUtils.isEmpty(msg) ? fallback : msg;
    }

    private static boolean isNetworkError(int code, String msg, Throwable tr) {
        if (tr != null && containsNetworkKeyword(tr.toString())) {
            return true;
        }
        if (containsNetworkKeyword(msg)) {
            return true;
        }
        // Code -2 counts as a network failure only when no message is given. A code of -2 with a
        // message shows that message.
        if (code == -2 && TextUtils.isEmpty(msg)) {
            return true;
        }
        return false;
    }

    private static boolean containsNetworkKeyword(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String value = text.toLowerCase();
        // Plain substring checks on lowercased text, so "timeout" anywhere in a server message
        // also counts as a network failure.
        return value.contains("sockettimeoutexception")
                || value.contains("timeout")
                || value.contains("timed out")
                || value.contains("connectexception")
                || value.contains("failed to connect")
                || value.contains("connection reset")
                || value.contains("connection refused")
                || value.contains("unknownhostexception")
                || value.contains("unable to resolve host")
                || value.contains("network is unreachable")
                || value.contains("unexpected end of stream");
    }
}
