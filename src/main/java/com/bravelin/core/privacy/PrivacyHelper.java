/*
 * Opens a user agreement or privacy policy page: openDocPage asks resolveDocUrl for an address
 * taken from the SDK's latest init data, appends a background parameter and hands the result to
 * IntentUtil. resolveDocUrl tries document-specific nested paths first and falls back to a shared
 * privacy address tagged with the document type, using readNestedString to walk the maps and
 * firstNonEmpty to pick the first usable candidate.
 */
package com.bravelin.core.privacy;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.IntentUtil;

import java.util.Collections;
import java.util.Map;

/**
 * 隐私政策帮助类
 */
public class PrivacyHelper {
    
    public static boolean openDocPage(Activity activity, String docType, String title) {
        if (activity == null) return false;

        String url = resolveDocUrl(docType);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "地址为空", Toast.LENGTH_LONG).show();
            return false;
        }

        String finalUrl = url;
        // The separator depends on whether a query is already present: "u" becomes
        // "u?bgcolor=black", and "u?a=1" becomes "u?a=1&bgcolor=black".
        finalUrl += (finalUrl.contains("?") ? "&" : "?") + "bgcolor=black";

        try {
            return IntentUtil.openUrl(activity, finalUrl);
        } catch (Throwable e) {
            LogUtils.w("SFGame.openDocPage failed: " + e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static String resolveDocUrl(String docType) {
        Map<String, Object> init = BraveLinSDK.getLatestInitData();
        if (init == null) init = Collections.emptyMap();

        if ("xieyi".equals(docType)) {
            String url = firstNonEmpty(
                    readNestedString(init, "api_cfg", "policy", "user_agreement", "url"),
                    readNestedString(init, "policy", "user_agreement", "url"),
                    readNestedString(init, "user_agreement", "url")
            );
            if (!TextUtils.isEmpty(url)) return url;
        } else if ("yinsi".equals(docType)) {
            String url = firstNonEmpty(
                    readNestedString(init, "api_cfg", "policy", "privacy_policy", "url"),
                    readNestedString(init, "policy", "privacy_policy", "url"),
                    readNestedString(init, "privacy_policy", "url")
            );
            if (!TextUtils.isEmpty(url)) return url;
        }

        // Reached for any docType other than "xieyi" or "yinsi", and for those two when all three
        // of their paths are empty; docType is appended as is, so a null docType yields
        // "fw_doc_type=null".
        String base = firstNonEmpty(
                readNestedString(init, "help_cfg", "user_privacy_url"),
                readNestedString(init, "user_privacy_url")
        );
        if (TextUtils.isEmpty(base)) return "";
        String sep = base.contains("?") ? "&" : "?";
        // Example: base "p?x=1" with docType "yinsi" gives "p?x=1&fw_doc_type=yinsi&os=1".
        return base + sep + "fw_doc_type=" + docType + "&os=1";
    }

    @SuppressWarnings("unchecked")
    private static String readNestedString(Map<String, Object> root, String... path) {
        if (root == null || path == null || path.length == 0) return "";
        Object cur = root;
        // A non-map step or a missing key ends the walk with "", so callers only need an emptiness
        // check; the value found is stringified and trimmed, so a number 5 comes back as "5".
        for (String key : path) {
            if (!(cur instanceof Map)) return "";
            cur = ((Map<String, Object>) cur).get(key);
            if (cur == null) return "";
        }
        return String.valueOf(cur).trim();
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (!TextUtils.isEmpty(v)) return v;
        }
        return "";
    }
}
