/*
 * Turns a registration response's data map into a "register_success" tracking event, and sends
 * nothing when the response says it was not a register-login. Each field is read from the first
 * present key among several spellings, and the result is logged and sent through
 * BraveLinSDK.trackEvent together with the channel and app ids.
 */
package com.bravelin.channel.official.ui;

import android.text.TextUtils;

import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册成功后的 register_success 回传上报。
 */
final class OfficialRegisterReportHelper {
    private static final String TAG = "OfficialRegisterReport";

    private OfficialRegisterReportHelper() {
    }

    /**
     * Skips only when the flag is explicitly "0" or "false" in any case; a missing flag gives ""
     * and still reports. For example, {"open_id":7,"is_reglogin":"1"} sends uid "7".
     */
    static void reportIfRegisterLogin(String source, Map<String, Object> data) {
        String userId = takeFirstString(data, "open_id", "user_id", "uid");
        String userName = takeFirstString(data, "user_name", "userName", "name");
        String loginIdType = takeFirstString(data, "loginid_type", "login_id_type");
        String regType = takeFirstString(data, "reg_type", "register_type");
        String isRegLogin = takeFirstString(data, "is_reglogin", "isRegLogin", "is_reg_login");
        if ("0".equals(isRegLogin) || "false".equalsIgnoreCase(isRegLogin)) {
            return;
        }

        // The id and the name each go in under two keys, uid and user_id, uname and user_name;
        // missing values become "".
        HashMap<String, Object> event = new HashMap<>();
        event.put("uid", valueOr(userId, ""));
        event.put("uname", valueOr(userName, ""));
        event.put("user_id", valueOr(userId, ""));
        event.put("user_name", valueOr(userName, ""));
        event.put("loginid_type", loginIdType);
        event.put("reg_type", regType);
        event.put("is_reglogin", valueOr(isRegLogin, ""));
        event.put("channel_id", BraveLinSDK.getChannelId());
        event.put("app_id", BraveLinSDK.getAppId());
        LogUtils.i(TAG + " report register_success: source=" + source
                + ", userId=" + userId
                + ", loginid_type=" + loginIdType
                + ", reg_type=" + regType
                + ", is_reglogin=" + isRegLogin);
        BraveLinSDK.trackEvent("register_success", event);
    }

    /**
     * Returns the first non-null value as a string, or "" for a null map, null keys or no match.
     */
    private static String takeFirstString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) return "";
        for (String key : keys) {
            Object v = map.get(key);
            if (v != null) return String.valueOf(v);
        }
        return "";
    }

    private static String valueOr(String value, String def) {
        return TextUtils.isEmpty(value) ? def : value;
    }
}
