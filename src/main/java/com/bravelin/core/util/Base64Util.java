package com.bravelin.core.util;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 utility using android.util.Base64 built-in encoder/decoder.
 */
public final class Base64Util {

    private Base64Util() {
    }

    // ===== byte[] encode -> string =====

    public static String encodeToString(byte[] data) {
        // NO_WRAP keeps the output on a single line with no line breaks.
        if (data == null || data.length == 0) return "";
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeToString(byte[] data, int flags) {
        if (data == null || data.length == 0) return "";
        return Base64.encodeToString(data, flags);
    }

    // ===== string encode (by parameter charset) =====

    /**
     * Encode UTF-8 text to Base64 string.
     */
    public static String encodeUtf8(String text) {
        if (text == null || text.length() == 0) return "";
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Encode text to Base64 string by given charset name.
     */
    public static String encodeString(String text, String charset) {
        if (text == null || text.length() == 0) return "";
        try {
            // A null charset means UTF-8. An unknown charset name ends in the catch and returns
            // empty.
            String cs = (charset == null) ? "UTF-8" : charset;
            return Base64.encodeToString(text.getBytes(cs), Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Encode UTF-8 text to URL-safe Base64 string.
     */
    public static String encodeUtf8UrlSafe(String text) {
        if (text == null || text.length() == 0) return "";
        try {
            // URL_SAFE uses '-' and '_' in place of '+' and '/'.
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ===== byte[] decode =====

    public static byte[] decode(String base64) {
        // Invalid Base64 input is caught and returns an empty array, the same result as null or
        // empty input.
        if (base64 == null || base64.length() == 0) return new byte[0];
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    public static byte[] decode(String base64, int flags) {
        if (base64 == null || base64.length() == 0) return new byte[0];
        try {
            return Base64.decode(base64, flags);
        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    // ===== string decode (by parameter charset) =====

    /**
     * Decode Base64 string to UTF-8 text.
     */
    public static String decodeToUtf8(String base64) {
        // An empty result means either empty input or undecodable input.
        byte[] data = decode(base64);
        if (data.length == 0) return "";
        try {
            return new String(data, "UTF-8");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Decode Base64 string to text by given charset name.
     */
    public static String decodeToString(String base64, String charset) {
        byte[] data = decode(base64);
        if (data.length == 0) return "";
        try {
            // A null charset means UTF-8. An unknown charset name returns empty.
            String cs = (charset == null) ? "UTF-8" : charset;
            return new String(data, cs);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Decode Base64 string to UTF-8 text by given decode flags.
     */
    public static String decodeToUtf8(String base64, int flags) {
        byte[] data = decode(base64, flags);
        if (data.length == 0) return "";
        try {
            return new String(data, "UTF-8");
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ===== stream encode/decode =====

    /**
     * Base64 encode stream content to output stream.
     * The output stream is closed when done.
     */
    public static long encodeStream(InputStream in, OutputStream out, int flags) {
        if (in == null || out == null) return 0;

        // Closing the encoder writes the final padded block and also closes out; in is left open.
        try (Base64OutputStream bos = new Base64OutputStream(out, flags)) {
            byte[] buf = new byte[4096];
            long total = 0;
            int len;
            // total counts raw input bytes read, not encoded output bytes.
            while ((len = in.read(buf)) > 0) {
                bos.write(buf, 0, len);
                total += len;
            }
            bos.flush();
            return total;
        } catch (Throwable ignored) {
            // On failure out may already hold partial output.
            return 0;
        }
    }

    /**
     * Base64 decode stream content to output stream.
     * The input stream is closed when done.
     */
    public static long decodeStream(InputStream in, OutputStream out, int flags) {
        if (in == null || out == null) return 0;

        // Closing the decoder also closes in; out is left open.
        try (Base64InputStream bis = new Base64InputStream(in, flags)) {
            byte[] buf = new byte[4096];
            long total = 0;
            int len;
            while ((len = bis.read(buf)) > 0) {
                out.write(buf, 0, len);
                total += len;
            }
            out.flush();
            return total;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Base64 encode stream and return string (UTF-8).
     */
    public static String encodeStreamToString(InputStream in, int flags) {
        if (in == null) return "";

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // encodeStream has already closed the encoder here, so the final block is in bos
            // before toString runs. Errors inside it are swallowed, so the result may be partial.
            encodeStream(in, bos, flags);
            return bos.toString("UTF-8");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Base64 decode stream and return string (UTF-8).
     */
    public static String decodeStreamToString(InputStream in, int flags) {
        if (in == null) return "";

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            decodeStream(in, bos, flags);
            return bos.toString("UTF-8");
        } catch (Throwable ignored) {
            return "";
        }
    }
}
