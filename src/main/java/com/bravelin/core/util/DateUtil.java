package com.bravelin.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date format/parse utility.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Format date by pattern.
     * @return formatted time string; empty when args invalid
     */
    public static String format(Date date, String pattern) {
        if (date == null || pattern == null) return "";
        // A new formatter on every call, because SimpleDateFormat is not thread-safe. An invalid
        // pattern throws IllegalArgumentException here.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Format current time by pattern.
     * @return formatted time string
     */
    public static String formatNow(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * Parse date text by pattern.
     * @return date object; null when parse failed
     */
    public static Date parse(String text, String pattern) {
        if (text == null || pattern == null) return null;
        try {
            // Only ParseException is caught, so an invalid pattern still throws. The default
            // locale and time zone apply.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            return sdf.parse(text);
        } catch (ParseException ignored) {
            return null;
        }
    }
}
