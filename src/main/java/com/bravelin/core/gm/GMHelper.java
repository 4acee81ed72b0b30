/*
 * Opens customer-service contact UI from the SDK's cached configuration maps. One path shows a
 * plain alert naming the QQ contact from channel_conf. The other resolves a contact URL from init
 * data and opens it in GMWebActivity, falling back to an external URL handler. When sdk_cfg.kf is
 * an object, its URL gets gzh, gzh_icon_url and link query parameters, where link may carry the
 * app display name, the role cached by setRoleData and the logged-in user id.
 */
package com.bravelin.core.gm;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravelin.api.analytics.RoleInfo;
import com.bravelin.api.auth.IAuthService;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.router.RuntimeRouter;
import com.bravelin.core.service.ChannelServiceRegistry;
import com.bravelin.core.util.IntentUtil;

import java.net.URLEncoder;
import java.util.Map;

public class GMHelper {

    /**
     * 读取渠道配置 channel_conf.qqID
     *
     * @return 客服 QQ，未配置时为空串
     */
    private static String resolveQQId() {
        // Any failure while reading the config is caught and yields an empty string, which the
        // caller treats as not configured.
        try {
            Object ccObj = BraveLinSDK.getLatestChannelConfData().get("channel_conf");
            if (ccObj instanceof Map) {
                Object v = ((Map<?, ?>) ccObj).get("qqID");
                // Whitespace-only values count as missing; the returned value is trimmed.
                if (v != null && !String.valueOf(v).trim().isEmpty()) {
                    return String.valueOf(v).trim();
                }
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * 弹出客服联系弹窗
     *
     * @param activity Activity
     * @return 是否弹出成功
     */
    public static boolean showCustomerServiceAlert(Activity activity) {
        if (activity == null) {
            return false;
        }

        String way = resolveQQId();
        // No dialog appears when no contact is configured; callers get false.
        if (way.isEmpty()) {
            return false;
        }

        // Not cancelable, so only the button closes it.
        new AlertDialog.Builder(activity)
                .setMessage("如遇到游戏问题，请联系客服：" + way)
                .setPositiveButton("确定", (d, w) -> d.dismiss())
                .setCancelable(false)
                .show();

        return true;
    }


    /**
     * 打开官方后台配置的联系客服页面
     */
    public static boolean openCommonContactCustomerService(Activity activity) {
        if (activity == null) {
            return false;
        }

        Map<String, Object> initData = BraveLinSDK.getLatestInitData();
        String url = resolveCustomerServiceUrl(initData);
        LogUtils.i("SFGame.stone3333" + url);

        // An empty result from every lookup ends here with a toast.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity, "无法打开客服", Toast.LENGTH_LONG).show();
            return false;
        }

        try {
            // The in-SDK web page is tried first; any Throwable from building or starting it
            // switches to IntentUtil.openUrl.
            activity.startActivity(GMWebActivity.createIntent(activity, "联系客服", url));
            return true;
        } catch (Throwable tr) {
            LogUtils.w("OfficialCustomerServiceHelper open in sdk-web failed: " + tr);

            // The fallback opens the same URL; a false result shows a second toast.
            boolean ok = IntentUtil.openUrl(activity, url);
            if (!ok) {
                Toast.makeText(activity, "链接打开失败", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }


    /**
     * 1. sdk_cfg.kf
     * 2. help_cfg.customer_service_url / service_url / kefu_url / kf_url
     * 3. 根层 customer_service_url / service_url / kefu_url / kf_url
     */
    private static String resolveCustomerServiceUrl(Map<String, Object> initData) {
        // sdk_cfg.kf wins whenever it produces a URL; otherwise the first non-empty candidate
        // below is used, help_cfg keys before root keys. Unlike sdk_cfg.kf, these candidates are
        // not checked for an http or https prefix.
        String sdkCfgKfUrl = resolveSdkCfgKfUrl(initData);
        if (!TextUtils.isEmpty(sdkCfgKfUrl)) {
            return sdkCfgKfUrl;
        }

        return firstNonEmpty(
                readNestedString(initData, "help_cfg", "customer_service_url"),
                readNestedString(initData, "help_cfg", "service_url"),
                readNestedString(initData, "help_cfg", "kefu_url"),
                readNestedString(initData, "help_cfg", "kf_url"),
                readNestedString(initData, "customer_service_url"),
                readNestedString(initData, "service_url"),
                readNestedString(initData, "kefu_url"),
                readNestedString(initData, "kf_url")
        );
    }


    @SuppressWarnings("unchecked")
    private static String resolveSdkCfgKfUrl(Map<String, Object> initData) {
        // A missing kf yields null, but a non-map step on the path yields an empty string, which
        // then fails the URL check below.
        Object kfObj = readNestedObject(initData, "sdk_cfg", "kf");
        if (kfObj == null) {
            return "";
        }

        /**
         * 配置是直接等于 url
         */
        if (kfObj instanceof String) {
            String direct = String.valueOf(kfObj).trim();
            return isLikelyUrl(direct) ? direct : "";
        }

        if (!(kfObj instanceof Map)) {
            return "";
        }

        Map<?, ?> kf = (Map<?, ?>) kfObj;

        String base = readString(kf, "h5_url", "h5Url", "url", "service_url");
        /**
         * 兼容对象中就是 value/val/kf 的写法。
         */
        if (TextUtils.isEmpty(base)) {
            String value = readString(kf, "value", "val", "kf");
            // This form is returned without gzh, icon or link parameters.
            return isLikelyUrl(value) ? value : "";
        }
        if (!isLikelyUrl(base)) {
            // A base that is not http(s) rejects the whole kf entry, letting the help_cfg and root
            // keys take over.
            return "";
        }

        String gzh = readString(kf, "gzh", "name", "title");
        String gzhIcon = readString(kf, "gzh_icon_url", "icon", "icon_url", "iconUrl");
        String link = readString(kf, "link", "qidian_link", "qidianLink");

        return buildKfUrl(base, gzh, gzhIcon, link);
    }


    /**
     * Null and empty strings are both skipped; with no usable value the result is an empty string,
     * never null.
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

    private static String readString(Map<?, ?> map, String... keys) {
        Object value = takeFirst(map, keys);
        // Non-string values go through String.valueOf, so a number 123 becomes "123".
        return value == null ? "" : String.valueOf(value).trim();
    }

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

    @SuppressWarnings("unchecked")
    private static String readNestedString(Map<String, Object> root, String... keys) {
        Object value = readNestedObject(root, keys);
        return value == null ? "" : String.valueOf(value).trim();
    }

    @SuppressWarnings("unchecked")
    private static Object readNestedObject(Map<String, Object> root, String... keys) {
        // Returns an empty string, not null, for bad arguments or a non-map step; null only when
        // the final key is missing or mapped to null.
        if (root == null || keys == null || keys.length == 0) {
            return "";
        }

        Object current = root;
        // Walks one map level per key; for keys ("help_cfg", "kf_url") it reads initData.help_cfg
        // and returns its kf_url.
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof Map)) {
                return "";
            }
            Map<?, ?> map = (Map<?, ?>) current;
            Object value = map.get(keys[i]);
            if (i == keys.length - 1) {
                return value;
            }
            current = value;
        }
        return "";
    }

    private static boolean isLikelyUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String lower = value.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * 拼接：base + gzh + gzh_icon_url + link
     */
    private static String buildKfUrl(String h5Url, String gzh, String gzhIcon, String link) {
        if (TextUtils.isEmpty(h5Url)) {
            return "";
        }

        // The link is built unencoded and encoded once as a whole below, so its own & and = stay
        // inside the single link parameter.
        String qidianLink = buildQidianLink(link);

        // Picks qidianLink when non-empty, else the empty string.
        String[] linkCandidates = new String[]{
                qidianLink,
                ""
        };
        String finalUrl = h5Url
                + queryJoiner(h5Url)
                + "gzh=" + encode(firstNonEmpty(gzh, ""))
                + "&gzh_icon_url=" + encode(firstNonEmpty(gzhIcon, ""))
                + "&link=" + encode(firstNonEmpty(linkCandidates));

        LogUtils.i("OfficialCustomerServiceHelper final url=" + finalUrl);
        return finalUrl;
    }


    private static String buildQidianLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return "";
        }

        // The fixed flags begin with & and are appended to the trimmed link without adding a ?.
        String result = link.trim() + "&wpaShowItemId=1&DisplayinAIO=yes";

        Map<String, Object> initData = BraveLinSDK.getLatestInitData();
        // app_cfg.display_name is read first, app_cgf.display_name only when that is empty.
        String appDisplayName = readNestedString(initData, "app_cfg", "display_name");
        if (TextUtils.isEmpty(appDisplayName)) {
            appDisplayName = readNestedString(initData, "app_cgf", "display_name");
        }
        if (!TextUtils.isEmpty(appDisplayName)) {
            result += "&qidian_ex1=" + appDisplayName;
        }

        // Empty unless setRoleData supplied a role with both ids.
        String qidianEx2 = buildRoleExt();
        if (!TextUtils.isEmpty(qidianEx2)) {
            result += "&qidian_ex2=" + qidianEx2;
        }

        String qidianUserId = resolveUserId();
        LogUtils.i("SFGame.stone4444" + qidianUserId);
        // Each extra parameter is added only when its value is non-empty, so a missing user id
        // just omits qidian_ex3.
        if (!TextUtils.isEmpty(qidianUserId)) {
            result += "&qidian_ex3=" + qidianUserId;
        }

        return result;
    }

    private static String encode(String value) {
        try {
            // UTF-8 form encoding turns a space into + and & into %26; any exception yields an
            // empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Throwable ignored) {
            return "";
        }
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
     * Written by setRoleData and read by buildRoleExt; volatile so a role set on one thread is
     * visible when another builds the link.
     */
    private static volatile RoleInfo cachedRoleData;

    private static String buildRoleExt() {
        RoleInfo role = cachedRoleData;
        if (role == null) {
            return "";
        }
        String serverId = role.zoneId;
        String roleId = role.roleId;
        if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {
            return "";
        }
        // Zone id, then role id twice; zone s1 and role r9 give s1-r9-r9.
        return serverId + "-" + roleId + "-" + roleId;
    }

    public static void setRoleData(RoleInfo roleInfo) {
        // Passing null clears the role, which removes qidian_ex2 from later links.
        cachedRoleData = roleInfo == null ? null : roleInfo;
    }

    /**
     * 从当前渠道登录服务缓存的 login_data 中读取 user_id
     */
    @SuppressWarnings("unchecked")
    private static String resolveUserId() {
        try {
            // The auth service for the current route supplies the cached user info, whose
            // login_data.user_id is returned as text.
            IAuthService auth = ChannelServiceRegistry.loadAuth(RuntimeRouter.current());
            if (auth == null) {
                return "";
            }

            Map<String, Object> userInfo = auth.getCachedUserInfo();
            if (userInfo == null) {
                return "";
            }

            Object loginDataObj = userInfo.get("login_data");
            if (!(loginDataObj instanceof Map)) {
                return "";
            }

            Object userId = ((Map<String, Object>) loginDataObj).get("user_id");
            return userId == null ? "" : String.valueOf(userId);
        } catch (Throwable tr) {
            LogUtils.w("GMHelper resolveUserId failed: " + tr);
            return "";
        }
    }


}
