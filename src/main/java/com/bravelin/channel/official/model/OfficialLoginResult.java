/*
 * Holds a login outcome and flattens it into the string-keyed map handed to callers.
 */
package com.bravelin.channel.official.model;

import java.util.HashMap;
import java.util.Map;

public final class OfficialLoginResult {
    public int code;
    public String message;
    public String userId;
    public String token;

    public static OfficialLoginResult of(int code, String message, String userId, String token) {
        OfficialLoginResult result = new OfficialLoginResult();
        result.code = code;
        result.message = message == null ? "" : message;
        result.userId = userId == null ? "" : userId;
        result.token = token == null ? "" : token;
        return result;
    }

    /**
     * Null fields map to empty strings; the user id is written under both "uid" and "user_id" and
     * the token under "ltoken", giving five entries in all.
     */
    public Map<String, Object> toPublicMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message == null ? "" : message);
        map.put("uid", userId == null ? "" : userId);
        map.put("user_id", userId == null ? "" : userId);
        map.put("ltoken", token == null ? "" : token);
        return map;
    }
}
