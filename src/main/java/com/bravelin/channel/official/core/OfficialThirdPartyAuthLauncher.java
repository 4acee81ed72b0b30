/*
 * Starts a third-party login for a named source, either wechat or douyin. For wechat, the WeChat
 * SDK bridge is tried first. If it does not start, or the source is douyin, an auth URL is looked
 * up in a map merged from session init data and channel config, then opened with an ACTION_VIEW
 * intent in a new task. A missing URL or a failed startActivity is logged and returns false.
 */
package com.bravelin.channel.official.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.DynamicConfigCenter;

import java.util.HashMap;
import java.util.Map;

public final class OfficialThirdPartyAuthLauncher {
    private OfficialThirdPartyAuthLauncher() {
    }

    public static boolean launch(Context context, String source) {
        if (context == null || TextUtils.isEmpty(source)) {
            return false;
        }
        if ("wechat".equals(source) && OfficialWechatSdkBridge.launchWechatAuth(context.getApplicationContext())) {
            return true;
        }
        // The merged map is rebuilt on every launch, so config changes are picked up on the next
        // call.
        Map<String, Object> confData = resolveConfigData();
        String url = resolveAuthUrl(confData, source);
        if (TextUtils.isEmpty(url)) {
            LogUtils.w("OfficialThirdPartyAuthLauncher no auth url for source=" + source);
            return false;
        }
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Required because the given context may not be an Activity, and starting an activity
            // from such a context needs a new task.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            LogUtils.i("OfficialThirdPartyAuthLauncher launch: source=" + source + ", url=" + url);
            return true;
        } catch (Throwable e) {
            LogUtils.w("OfficialThirdPartyAuthLauncher launch failed: " + e);
            return false;
        }
    }

    /**
     * Tries the paths in order and keeps the first non-empty result. For example, if
     * app_cfg.wechat.auth_url is blank but top-level wechat_auth_url is set, the latter is used.
     * Any other source gets empty, which launch logs as no auth url.
     */
    private static String resolveAuthUrl(Map<String, Object> confData, String source) {
        if ("wechat".equals(source)) {
            return firstNonEmpty(
                    readNestedString(confData, "app_cfg", "wechat", "auth_url"),
                    readNestedString(confData, "wechat", "auth_url"),
                    readNestedString(confData, "api_cfg", "wechat", "auth_url"),
                    readNestedString(confData, "wechat_auth_url"),
                    readNestedString(confData, "wx_auth_url")
            );
        }
        if ("douyin".equals(source)) {
            return firstNonEmpty(
                    readNestedString(confData, "app_cfg", "douyin", "auth_url"),
                    readNestedString(confData, "douyin", "auth_url"),
                    readNestedString(confData, "api_cfg", "douyin", "auth_url"),
                    readNestedString(confData, "douyin_auth_url")
            );
        }
        return "";
    }

    /**
     * Later putAll calls win on equal keys: init data goes in first, then channel config, then the
     * entries of its conf_obj map. So a wechat key inside conf_obj overrides the same key from
     * init data. A fresh map is returned, so the merge never alters its inputs.
     */
    private static Map<String, Object> resolveConfigData() {
        Map<String, Object> out = new HashMap<>();
        Map<String, Object> init = OfficialSession.get().getInitData();
        if (init != null && !init.isEmpty()) {
            out.putAll(init);
        }
        Map<String, Object> config = DynamicConfigCenter.getChannelConfData();
        if (config != null && !config.isEmpty()) {
            out.putAll(config);
            Object confObj = config.get("conf_obj");
            if (confObj instanceof Map) {
                out.putAll((Map<String, Object>) confObj);
            }
        }
        return out;
    }

    /**
     * Walks the path through nested maps; any missing step or non-map step yields empty. The last
     * value is turned into a string and trimmed; for example, path wechat, auth_url on
     * {wechat={auth_url=" u "}} gives "u".
     */
    private static String readNestedString(Map<String, Object> root, String... path) {
        if (root == null || path == null || path.length == 0) {
            return "";
        }
        Object cur = root;
        for (int i = 0; i < path.length; i++) {
            if (!(cur instanceof Map)) {
                return "";
            }
            Object next = ((Map<?, ?>) cur).get(path[i]);
            if (i == path.length - 1) {
                return next == null ? "" : String.valueOf(next).trim();
            }
            cur = next;
        }
        return "";
    }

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
}
