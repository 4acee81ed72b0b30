/*
 * Adds a timestamp and a sign value to a request's params. The sign comes from the configured
 * Signer when one is set, otherwise from HMAC-SHA256 over the sorted params keyed by the sign
 * secret.
 */
package com.bravelin.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureInterceptor {

    /**
     * Changes the map from getParams in place, so that map must be mutable. The timestamp goes in
     * first so it is covered by the signature; sign goes in afterwards and is not.
     */
    public static void sign(SFGameRequest request) {
        Map<String, Object> params = request.getParams();
        params.put("timestamp", System.currentTimeMillis());
        String sign;
        NetworkConfig.Signer signer = NetworkConfig.getSigner();
        if (signer != null) {
            sign = signer.sign(params, NetworkConfig.getSignSecret());
        } else {
            sign = buildSignature(params, NetworkConfig.getSignSecret());
        }
        params.put("sign", sign);
    }

    private static String buildSignature(Map<String, Object> params, String signSecret) {
        if (signSecret == null) {
            signSecret = "";
        }
        // Keys sort in String natural order and null values are written as empty. Example: {b=2,
        // a=1} becomes "a=1&b=2&key=" followed by the secret, and that string is then hashed.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Object value = params.get(key);
            sb.append(key).append('=').append(value == null ? "" : value.toString()).append('&');
        }
        sb.append("key=").append(signSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] result = mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
            return toHex(result);
        } catch (Exception e) {
            // Any failure creating or initializing the Mac gives an empty sign string.
            return "";
        }
    }

    /**
     * Writes two lowercase hex digits per byte, formatting negative bytes as unsigned, so the
     * 32-byte HMAC becomes 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
