/*
 * Mutable pay outcome built by of(), which replaces null strings with empty ones, and exported as
 * a three-entry map by toPublicMap().
 */
package com.bravelin.channel.official.model;

import java.util.HashMap;
import java.util.Map;

public final class OfficialPayResult {
    public int code;
    public String message;
    public String orderId;

    public static OfficialPayResult of(int code, String message, String orderId) {
        OfficialPayResult result = new OfficialPayResult();
        result.code = code;
        result.message = message == null ? "" : message;
        result.orderId = orderId == null ? "" : orderId;
        return result;
    }

    public Map<String, Object> toPublicMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        // Nulls are checked again here because the public fields can be reassigned after of() has
        // run.
        map.put("message", message == null ? "" : message);
        map.put("orderId", orderId == null ? "" : orderId);
        return map;
    }
}
