/*
 * Opens a customer-service web page whose URL comes from the session's init data.
 * openCustomerService resolves the URL, shows it inside the login activity's container when called
 * from OfficialLoginActivity, and otherwise starts OfficialWebActivity, handing the URL to
 * IntentUtil if that throws. Resolution tries the sdk_cfg.kf entry first, then a buoy menu item,
 * then a fixed list of help_cfg and top-level keys. When kf is a map with an h5 URL, the result
 * carries gzh, icon and link query parameters, and link is extended with the display name, role
 * and user id read from OfficialSession at call time.
 */
package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.IntentUtil;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public final class OfficialCustomerServiceHelper {

    private OfficialCustomerServiceHelper() {
    }

    /**
     * Package-private Fragment entry point that does nothing when the fragment is null or
     * detached, and drops the boolean result of the Activity overload.
     */
    static void openCustomerService(Fragment fragment, String backTargetTag) {
        if (fragment == null) {
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        openCustomerService(activity, backTargetTag);
    }

    /**
     * Returns true once the page is shown in-app or accepted by IntentUtil.openUrl. Returns false
     * for a null activity, for an empty URL after a toast, or when both in-app and external
     * opening fail.
     */
    public static boolean openCustomerService(Activity activity, String backTargetTag) {
        if (activity == null) {
            return false;
        }
        Map<String, Object> init = OfficialSession.get().getInitData();
        String url = resolveCustomerServiceUrl(init);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "无法打开客服", Toast.LENGTH_LONG).show();
            return false;
        }

        // Inside the login activity the page replaces the container content and backTargetTag
        // steers back navigation. Other hosts get a separate web activity and the tag is not used.
        if (activity instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) activity).showWebInContainer("联系客服", url, backTargetTag);
            return true;
        }

        try {
            Intent intent = OfficialWebActivity.createIntent(activity, "联系客服", url);
            activity.startActivity(intent);
            return true;
        } catch (Throwable t) {
            LogUtils.w("OfficialCustomerServiceHelper open in sdk-web failed: " + t);
            if (!IntentUtil.openUrl(activity, url)) {
                Toast.makeText(activity, "链接打开失败", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

    /**
     * The first non-empty source wins. URLs from the menu and the help_cfg or top-level keys are
     * not checked with isLikelyUrl, unlike the sdk_cfg path. If nothing matches, the last read
     * yields "", so the caller gets "" and never null.
     */
    static String resolveCustomerServiceUrl(Map<String, Object> init) {
        String sdkCfgKfUrl = resolveSdkCfgKfUrl(init);
        if (!TextUtils.isEmpty(sdkCfgKfUrl)) {
            return sdkCfgKfUrl;
        }
        // Matches a buoy menu item whose jump type is "2", or whose name contains the
        // customer-service title.
        String menuUrl = resolveMenuUrl(init, "2", "客服");
        if (!TextUtils.isEmpty(menuUrl)) {
            return menuUrl;
        }
        String cfg = readNestedString(init, "help_cfg", "customer_service_url");
        if (TextUtils.isEmpty(cfg)) {
            cfg = readNestedString(init, "help_cfg", "service_url");
        }
        if (TextUtils.isEmpty(cfg)) {
            cfg = readNestedString(init, "help_cfg", "kefu_url");
        }
        if (TextUtils.isEmpty(cfg)) {
            cfg = readNestedString(init, "help_cfg", "kf_url");
        }
        if (TextUtils.isEmpty(cfg)) {
            cfg = readNestedString(init, "customer_service_url");
        }
        if (TextUtils.isEmpty(cfg)) {
            cfg = readNestedString(init, "service_url");
        }
        if (TextUtils.isEmpty(cfg)) {
            cfg = readNestedString(init, "kefu_url");
        }
        if (TextUtils.isEmpty(cfg)) {
            cfg = readNestedString(init, "kf_url");
        }
        return cfg;
    }

    /**
     * kf may be a plain URL string or a map. For a null init or a non-map sdk_cfg,
     * readNestedObject gives "". That value is a String, fails isLikelyUrl, and ends as "".
     */
    private static String resolveSdkCfgKfUrl(Map<String, Object> init) {
        Object kf = readNestedObject(init, "sdk_cfg", "kf");
        if (kf == null) {
            return "";
        }

        if (kf instanceof String) {
            String raw = String.valueOf(kf).trim();
            return isLikelyUrl(raw) ? raw : "";
        }

        if (!(kf instanceof Map)) {
            return "";
        }
        Map<?, ?> kfObj = (Map<?, ?>) kf;

        String h5Url = readString(kfObj, "h5_url", "h5Url", "url", "service_url");
        if (!TextUtils.isEmpty(h5Url)) {
            // An h5 URL that is present but not http(s) returns "" here, so the direct value keys
            // below are never tried.
            if (!isLikelyUrl(h5Url)) {
                return "";
            }
            String gzh = readString(kfObj, "gzh", "name", "title");
            String iconUrl = readString(kfObj, "gzh_icon_url", "icon", "icon_url", "iconUrl");
            String qidianLink = readString(kfObj, "link", "qidian_link", "qidianLink");
            return buildKfUrl(h5Url, gzh, iconUrl, qidianLink);
        }

        // Without an h5 URL, a bare http(s) URL stored under value, val or kf is accepted as is.
        String direct = readString(kfObj, "value", "val", "kf");
        if (!TextUtils.isEmpty(direct) && isLikelyUrl(direct)) {
            return direct;
        }
        return "";
    }

    /**
     * 拼接最终客服 URL：
     * - gzh/gzh_icon_url 直接 URL 编码
     * - link 在客户端补齐 qidian_ex1~ex3 再 URL 编码
     */
    private static String buildKfUrl(String h5Url, String gzhRaw, String iconRaw, String qidianLinkRaw) {
        if (TextUtils.isEmpty(h5Url)) {
            return "";
        }
        String qidianLink = buildQidianLink(qidianLinkRaw);
        String gzh = firstNonEmpty(gzhRaw, "");
        String icon = firstNonEmpty(iconRaw, "");
        String link = firstNonEmpty(qidianLink, "");

        StringBuilder url = new StringBuilder();
        url.append(h5Url)
                .append(queryJoiner(h5Url))
                .append("gzh=").append(encode(gzh))
                .append("&gzh_icon_url=").append(encode(icon))
                .append("&link=").append(encode(link));

        String finalUrl = url.toString();
        LogUtils.i("OfficialCustomerServiceHelper final url=" + finalUrl);
        return finalUrl;
    }

    private static String buildQidianLink(String linkRaw) {
        if (TextUtils.isEmpty(linkRaw)) {
            return "";
        }
        String base = linkRaw.trim();
        // The fixed parameters are always joined with '&', whether or not the raw link already has
        // a '?'. The values appended here are not encoded; the whole link is encoded once in
        // buildKfUrl.
        String link = base + "&wpaShowItemId=1&DisplayinAIO=yes";

        Map<String, Object> init = OfficialSession.get().getInitData();
        String appCfg = readNestedString(init, "app_cfg", "display_name");
        if (TextUtils.isEmpty(appCfg)) {
            // Falls back to the key "app_cgf" when app_cfg.display_name is empty.
            appCfg = readNestedString(init, "app_cgf", "display_name");
        }
        if (!TextUtils.isEmpty(appCfg)) {
            link += "&qidian_ex1=" + appCfg;
        }

        String roleEx2 = buildRoleExt();
        if (!TextUtils.isEmpty(roleEx2)) {
            link += "&qidian_ex2=" + roleEx2;
        }

        String uid = OfficialSession.get().getUserId();
        if (!TextUtils.isEmpty(uid)) {
            link += "&qidian_ex3=" + uid;
        }

        // Example: raw "L?a=1", display name "D", role "7-9-9", uid "u1" gives
        // "L?a=1&wpaShowItemId=1&DisplayinAIO=yes&qidian_ex1=D&qidian_ex2=7-9-9&qidian_ex3=u1".
        return link;
    }

    /**
     * Returns "" unless both a server id and a role id are found. Zone keys take priority over
     * server keys. Example: zone_id 7 and role_id 9 give "7-9-9".
     */
    private static String buildRoleExt() {
        Map<String, Object> data = OfficialSession.get().getRoleData();
        if (data == null || data.isEmpty()) {
            return "";
        }
        String serverId = firstNonEmpty(
                readMapString(data, "zone_id", "zoneId", "server_id", "serverId"),
                ""
        );
        String roleId = firstNonEmpty(
                readMapString(data, "role_id", "roleId"),
                ""
        );
        if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {
            return "";
        }
        return serverId + "-" + roleId + "-" + roleId;
    }

    /**
     * Unlike readString, this skips keys whose value is null or blank and keeps looking through
     * the remaining keys.
     */
    private static String readMapString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Object value = map.get(key);
            if (value != null) {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    private static String queryJoiner(String url) {
        if (TextUtils.isEmpty(url)) {
            return "?";
        }
        if (url.endsWith("?") || url.endsWith("&")) {
            return "";
        }
        return url.contains("?") ? "&" : "?";
    }

    /**
     * Uses form encoding, so a space becomes '+'. Null and encoding failures both give "", so the
     * URL is still built.
     */
    private static String encode(String raw) {
        String src = raw == null ? "" : raw;
        try {
            return URLEncoder.encode(src, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    private static String resolveMenuUrl(Map<String, Object> init, String jumpTypeTarget, String titleFallback) {
        Object buoy = takeFirst(init, "buoy_cfg", "buoyCfg", "buoy", "float_cfg");
        // Only the value of the first present buoy key is used. If that value is not a Map, the
        // method returns "" even when a later key holds one.
        if (!(buoy instanceof Map)) {
            return "";
        }
        Map<?, ?> buoyObj = (Map<?, ?>) buoy;

        Object menusObj = takeFirst(buoyObj, "menus", "menu", "items", "list", "entry", "e");
        if (!(menusObj instanceof List)) {
            return "";
        }
        List<?> menus = (List<?>) menusObj;

        // Items are scanned in list order, and the first item matching either rule wins. So a name
        // match early in the list beats a jump-type match further down.
        for (Object itemObj : menus) {
            if (!(itemObj instanceof Map)) {
                continue;
            }
            Map<?, ?> item = (Map<?, ?>) itemObj;
            String jumpType = readString(item, "jump_type", "jumpType", "type", "id", "a");
            String name = readString(item, "name", "title", "text", "b");
            String url = readString(item, "url", "link", "h5_url", "h5Url", "e");
            if (!TextUtils.isEmpty(jumpTypeTarget) && jumpTypeTarget.equals(jumpType) && !TextUtils.isEmpty(url)) {
                return url;
            }
            if (!TextUtils.isEmpty(titleFallback) && !TextUtils.isEmpty(name)
                    && name.contains(titleFallback) && !TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return "";
    }

    /**
     * Stops at the first key that is present, even if its value is null.
     */
    private static Object takeFirst(Map<?, ?> map, String... keys) {
        if (map == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    private static String readString(Map<?, ?> map, String... keys) {
        Object value = takeFirst(map, keys);
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static String readNestedString(Map<String, Object> root, String... keys) {
        Object value = readNestedObject(root, keys);
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Walks the keys level by level and returns the raw value at the last key, which may be null.
     * Returns "" for a null root, no keys, or a non-map step. Example: {"help_cfg": "x"} with
     * help_cfg, kf_url gives "".
     */
    private static Object readNestedObject(Map<String, Object> root, String... keys) {
        if (root == null || keys == null || keys.length == 0) {
            return "";
        }
        Object current = root;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map)) {
                return "";
            }
            Object next = ((Map<?, ?>) current).get(keys[i]);
            if (i == keys.length - 1) {
                return next;
            }
            current = next;
        }
        return "";
    }

    /**
     * Callers pass "" as the last value, so they always get a String and never null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static boolean isLikelyUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String url = value.trim().toLowerCase();
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
