/*
 * Carries one parsed server reply: status code, message, raw body, HTTP status, signing fields and
 * decoded data. String and map fields start empty rather than null.
 */
package com.bravelin.channel.official;

import java.util.Collections;
import java.util.Map;

public final class OfficialSdkResponse {
    public int code;
    public String msg = "";
    public String raw = "";
    public int httpCode = -1;

    public String nonce = "";
    public long ts;
    public String signType = "";
    public String sign = "";
    public String content = "";
    public String contentRaw = "";
    public boolean verified;

    public Map<String, Object> data = Collections.emptyMap();

    /**
     * Both 200 and 0 count as success; code starts at 0.
     */
    public boolean isOk() {
        return code == 200 || code == 0;
    }
}
