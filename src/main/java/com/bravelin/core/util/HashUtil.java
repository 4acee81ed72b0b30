package com.bravelin.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Digest helpers shared by the request signing, the AES key and the device id.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex characters. null counts as "", and a failure
     * returns "".
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
