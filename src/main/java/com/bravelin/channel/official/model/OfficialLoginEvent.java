/*
 * Immutable login outcome carrying code, message, user id, token, a result string and the login
 * source; the constants name the result and source values this code uses.
 */
package com.bravelin.channel.official.model;

public final class OfficialLoginEvent {
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_CANCEL = "cancel";
    public static final String RESULT_ERROR = "error";

    public static final String SOURCE_ACCOUNT = "account";
    public static final String SOURCE_PHONE = "phone";
    public static final String SOURCE_QQ = "qq";
    public static final String SOURCE_WECHAT = "wechat";
    public static final String SOURCE_DOUYIN = "douyin";
    public static final String SOURCE_TOKEN = "token";
    public static final String SOURCE_UNKNOWN = "unknown";

    public final int code;
    public final String message;
    public final String userId;
    public final String token;
    public final String result;
    public final String source;
    public final boolean success;

    public OfficialLoginEvent(int code,
                              String message,
                              String userId,
                              String token,
                              String result,
                              String source) {
        this.code = code;
        this.message = message == null ? "" : message;
        this.userId = userId == null ? "" : userId;
        this.token = token == null ? "" : token;
        // A null result falls back to "error" and a null source to "unknown", so every reference
        // field is non-null after construction.
        this.result = result == null ? RESULT_ERROR : result;
        this.source = source == null ? SOURCE_UNKNOWN : source;
        // success is true only when result equals "success"; "cancel" and any unrecognised value
        // both give false.
        this.success = RESULT_SUCCESS.equals(this.result);
    }
}
