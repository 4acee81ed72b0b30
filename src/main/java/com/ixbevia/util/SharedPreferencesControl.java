/*
 * Wraps one private preferences file with static getters and setters. Every call opens the file by
 * the same name, so a value written under a key reads back under that key.
 */
package com.ixbevia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The host app's own preferences, such as the stored game_url.
 */
public class SharedPreferencesControl {

    private static final String PREFS_NAME = "ixbevia_game";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background. A
        // getString right after therefore already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
