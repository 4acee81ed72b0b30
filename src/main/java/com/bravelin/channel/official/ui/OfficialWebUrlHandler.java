package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.IntentUtil;

final class OfficialWebUrlHandler {
    /**
     * Used with setPackage so a QQ link can only resolve to that app; if none matches,
     * startActivity throws and openWithQq returns false.
     */
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private OfficialWebUrlHandler() {
    }

    /**
     * Empty, unparsable or scheme-less input returns false, so relative links stay in the web
     * view.
     */
    static boolean shouldOpenExternal(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(url.trim());
        } catch (Throwable ignored) {
            return false;
        }
        String scheme = lower(uri.getScheme());
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        if ("intent".equals(scheme)) {
            return true;
        }
        if ("http".equals(scheme)
                || "https".equals(scheme)
                || "about".equals(scheme)
                || "data".equals(scheme)
                || "javascript".equals(scheme)) {
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.contains("mqqwpa://")
                    || lowerUrl.contains("mqqapi://")
                    || lowerUrl.contains("uin=")) {
                return true;
            }
            String host = lower(uri.getHost());
            // Hosts containing wpa1.qq.com stay in the web view here, although isQqCustomerUrl
            // counts them as QQ links; only the uin and deep-link checks above can send them out.
            if (host.contains("wpa1.qq.com")) {
                return false;
            }
            return host.contains("wpa.qq.com")
                    || host.contains("qidian.qq.com");
        }
        // Any other scheme, such as tel, mailto or a custom app scheme, is left for openExternal.
        return true;
    }

    /**
     * Returns false on a null context, an empty URL or any exception; otherwise the result of the
     * first launch that works, with IntentUtil.openUrl deciding the last case.
     */
    static boolean openExternal(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String target = url.trim();
            LogUtils.i("OfficialWebUrlHandler openExternal url=" + target);
            if (target.startsWith("intent://")) {
                // A malformed intent URL makes parseUri throw, which ends the method with false
                // without trying the later fallbacks.
                Intent intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding BROWSABLE and clearing the component and selector limit the parsed
                    // intent to activities that accept browsable links, so the URL cannot name a
                    // particular component itself.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // A non-Activity context needs NEW_TASK, or startActivity throws.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                    return true;
                }
            }
            // Reached for non-intent URLs and when parseUri returns null.
            String qqDeepLink = buildQqCustomerDeepLink(target);
            if (!TextUtils.isEmpty(qqDeepLink) && openWithQq(context, qqDeepLink)) {
                return true;
            }
            if (isQqCustomerUrl(target) && openWithQq(context, target)) {
                return true;
            }
            return IntentUtil.openUrl(context, target);
        } catch (Throwable e) {
            LogUtils.w("OfficialWebUrlHandler openExternal failed: " + e);
            return false;
        }
    }

    /**
     * kfuin is preferred over uin: a query with kfuin=800 and uin=5 yields a card link ending
     * uin=800&card_type=wpa&source=qrcode. The opaque check matters because getQueryParameter
     * throws on URIs like mailto:x; those, and URLs with neither parameter, give an empty string.
     */
    private static String buildQqCustomerDeepLink(String url) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Throwable ignored) {
            return "";
        }
        if (uri.isOpaque()) {
            return "";
        }
        String uin = uri.getQueryParameter("kfuin");
        if (TextUtils.isEmpty(uin)) {
            uin = uri.getQueryParameter("uin");
        }
        if (TextUtils.isEmpty(uin)) {
            return "";
        }
        return "mqqapi://card/show_pslcard?src_type=internal&version=1&uin="
                + Uri.encode(uin)
                + "&card_type=wpa&source=qrcode";
    }

    private static boolean openWithQq(Context context, String url) {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(QQ_PACKAGE);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            LogUtils.i("OfficialWebUrlHandler openWithQq success url=" + url);
            return true;
        } catch (Throwable e) {
            LogUtils.w("OfficialWebUrlHandler openWithQq failed: " + e);
            return false;
        }
    }

    /**
     * Matches on scheme, host or substring, so it catches mqqwpa and mqqapi links that
     * shouldOpenExternal only reaches through its last return.
     */
    private static boolean isQqCustomerUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(url.trim());
        } catch (Throwable ignored) {
            return false;
        }
        String scheme = lower(uri.getScheme());
        String host = lower(uri.getHost());
        String lowerUrl = url.toLowerCase();
        return "mqqwpa".equals(scheme)
                || "mqqapi".equals(scheme)
                || host.contains("wpa.qq.com")
                || host.contains("wpa1.qq.com")
                || host.contains("qidian.qq.com")
                || lowerUrl.contains("mqqwpa://")
                || lowerUrl.contains("mqqapi://");
    }

    /**
     * Maps null to an empty string, so the equals and contains checks above need no null test of
     * their own.
     */
    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }
}
