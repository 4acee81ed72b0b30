/*
 * Converts between the internal InitResult and a mutable public copy, replacing null strings and
 * maps with empty ones in both directions.
 */
package com.bravelin.channel.official.model;

import com.bravelin.api.init.InitResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class OfficialInitResult {
    public int code;
    public String message;
    public Map<String, Object> data = Collections.emptyMap();
    public String raw;

    /**
     * A null input yields code -1 and an empty message, while raw stays null and data keeps its
     * empty-map default.
     */
    public static OfficialInitResult fromInternal(InitResult internal) {
        OfficialInitResult result = new OfficialInitResult();
        if (internal == null) {
            result.code = -1;
            result.message = "";
            return result;
        }
        result.code = internal.code;
        result.message = internal.message == null ? "" : internal.message;
        result.raw = internal.raw != null ? internal.raw : "";
        // The map is copied into a new HashMap, so later changes to the internal data are not seen
        // here; a null map becomes the immutable empty map.
        result.data = internal.data == null ? Collections.<String, Object>emptyMap() : new HashMap<>(internal.data);
        return result;
    }

    public InitResult toInitResult() {
        InitResult result = new InitResult();
        result.code = code;
        result.message = message == null ? "" : message;
        result.raw = raw != null ? raw : "";
        result.data = data == null ? Collections.<String, Object>emptyMap() : new HashMap<>(data);
        return result;
    }
}
