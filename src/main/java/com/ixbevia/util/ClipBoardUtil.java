/*
 * Writes plain text to the system clipboard and reads text from it, turning any exception into a
 * false or null result.
 */
package com.ixbevia.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipBoardUtil {

    public static boolean setPrimaryClip(Context context, CharSequence label, String text) {
        boolean result = false;
        // A null context or null text skips the write and returns false.
        if (context != null && text != null) {
            try {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(label, text);
                clipboardManager.setPrimaryClip(clip);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }


    public static String getPrimaryClip(Context context) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            StringBuilder sb = new StringBuilder();
            ClipData clipData = clipboardManager.getPrimaryClip();
            // An empty clipboard gives a null ClipData, so this line throws and the method returns
            // null rather than an empty string.
            int count = clipData.getItemCount();
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                // coerceToText turns URI and intent items into text as well, and all items are
                // joined with no separator.
                CharSequence text = item.coerceToText(context);
                sb.append(text);
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
