package com.bravelin.core.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

/**
 * Utility for reading asset files.
 */
public final class AssetUtil {

    private AssetUtil() {
    }

    /**
     * Read asset file as bytes.
     * @return byte array; empty when read fails
     */
    public static byte[] readBytes(Context context, String assetPath) {
        // Returns empty for null arguments, a missing asset or a read error, so callers cannot
        // tell an empty file from a failure.
        if (context == null || assetPath == null) return new byte[0];

        AssetManager am = context.getAssets();
        try (InputStream is = am.open(assetPath)) {
            return IOUtil.readAllBytes(is);
        } catch (Throwable ignored) {
            return new byte[0];
        }
    }

    /**
     * Read asset file as text.
     * @return text content; empty when read fails
     */
    public static String readText(Context context, String assetPath, String charset) {
        // Returns empty on the same failures as readBytes.
        if (context == null || assetPath == null) return "";

        AssetManager am = context.getAssets();
        try (InputStream is = am.open(assetPath)) {
            return IOUtil.readAllString(is, charset);
        } catch (Throwable ignored) {
            return "";
        }
    }
}
