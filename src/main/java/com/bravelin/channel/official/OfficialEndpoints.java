/*
 * Maps each API call type to a full URL. Four base hosts are built from one domain name, falling
 * back to DEFAULT_DOMAIN when it is null or empty. CONFIG is returned straight from the sdkapi
 * host. Every other type is handed to DynamicConfigCenter under a fixed key, with the built URL as
 * its fallback. A null type and the default branch both yield an empty string.
 */
package com.bravelin.channel.official;

import com.bravelin.core.service.DynamicConfigCenter;

/**
 * 官方渠道的域名/API 路径统一管理。
 */
public final class OfficialEndpoints {
    /**
     * Each constant needs a matching case in resolveUrl, otherwise it falls to the default branch
     * and resolves to an empty string.
     */
    public enum UrlType {
        CONFIG,
        REPORT_DEVICE,
        RUN_LOG,
        TF_LOG,
        LOGIN,
        REGISTER,
        REFRESH_TOKEN,
        ONLINE,
        PHONE_CODE,
        BIND_PHONE,
        UNBIND_PHONE,
        CHANGE_PASSWORD,
        FIND_PASSWORD,
        VERIFY_PHONE,
        ID_VERIFY,
        REPORT_ROLE,
        PURCHASE,
        CHANNEL_CONF,
        LOGOUT,
        REFRESH_SKEY
    }

    /**
     * Also used when a caller passes a null or empty domain to the two-argument resolveUrl.
     */
    public static final String DEFAULT_DOMAIN = "gamevendor";

    /**
     * Convenience form for callers that have no domain of their own.
     */
    public static String resolveUrl(UrlType type) {
        return resolveUrl(type, DEFAULT_DOMAIN);
    }

    /**
     * All four hosts are built on every call, though each type uses only one. Trace: with domain
     * "", finalDomain becomes DEFAULT_DOMAIN; for type PURCHASE the key is "trans-commit" and the
     * default is the apptrans host plus /transcation/commit.
     */
    public static String resolveUrl(UrlType type, String domain) {
        String finalDomain = valueOr(domain, DEFAULT_DOMAIN);

        // 服务域名：由统一域名派生。
        String sdkapi = "https://sdkapi." + finalDomain + ".example";

        // 日志域名：用于设备、运行日志、TF 日志、角色上报；
        String logcollect = "https://logcollect." + finalDomain + ".example";

        // 交易域名：购买等交易提交类接口。
        String apptrans = "https://apptrans." + finalDomain + ".example";

        // 渠道分发域名：渠道参数相关。
        String channeldist = "https://channeldist." + finalDomain + ".example";

        // 除 CONFIG 外优先使用动态配置中的地址，否则回退到当前组装好的默认地址。
        if (type == null) {
            // A null type yields an empty string rather than an exception, so callers must check
            // for empty.
            return "";
        }
        switch (type) {
            case CONFIG:
                // CONFIG bypasses DynamicConfigCenter, so its address depends only on the domain
                // and cannot be redirected by dynamic config.
                return sdkapi + "/v1/pre";
            case REPORT_DEVICE:
                // The four log-type endpoints (device, run log, TF log, role) share the logcollect
                // host in their defaults.
                return DynamicConfigCenter.resolveApiUrl("log-device-active", logcollect + "/v1/device-active");
            case RUN_LOG:
                return DynamicConfigCenter.resolveApiUrl("log-runlog", logcollect + "/v1/runlog");
            case TF_LOG:
                return DynamicConfigCenter.resolveApiUrl("log-tflog", logcollect + "/v1/tf_log");
            case LOGIN:
                return DynamicConfigCenter.resolveApiUrl("login", sdkapi + "/v1/login");
            case REGISTER:
                return DynamicConfigCenter.resolveApiUrl("register", sdkapi + "/v1/reg");
            case REFRESH_TOKEN:
                return DynamicConfigCenter.resolveApiUrl("rltoken", sdkapi + "/v1/tokenrenew");
            case ONLINE:
                return DynamicConfigCenter.resolveApiUrl("online", sdkapi + "/v1/online");
            case PHONE_CODE:
                return DynamicConfigCenter.resolveApiUrl("sms-send", sdkapi + "/v1/sms-send");
            case BIND_PHONE:
                return DynamicConfigCenter.resolveApiUrl("bind", sdkapi + "/v1/bind");
            case UNBIND_PHONE:
                return DynamicConfigCenter.resolveApiUrl("unbind", sdkapi + "/v1/unbind");
            case CHANGE_PASSWORD:
                return DynamicConfigCenter.resolveApiUrl("change-password", sdkapi + "/v1/password-change");
            case FIND_PASSWORD:
                return DynamicConfigCenter.resolveApiUrl("find-password", sdkapi + "/v1/password-find");
            case VERIFY_PHONE:
                return DynamicConfigCenter.resolveApiUrl("sms-vcode-verify", sdkapi + "/v1/sms-vcode-verify");
            case ID_VERIFY:
                return DynamicConfigCenter.resolveApiUrl("id-verify", sdkapi + "/v1/id-verify");
            case REPORT_ROLE:
                return DynamicConfigCenter.resolveApiUrl("log-role", logcollect + "/v1/role");
            case PURCHASE:
                // Only PURCHASE uses the apptrans host, and only CHANNEL_CONF uses the channeldist
                // host.
                return DynamicConfigCenter.resolveApiUrl("trans-commit", apptrans + "/transcation/commit");
            case CHANNEL_CONF:
                return DynamicConfigCenter.resolveApiUrl("get-channel-conf", channeldist + "/v1/channel-conf");
            case LOGOUT:
                return DynamicConfigCenter.resolveApiUrl("logout", sdkapi + "/v1/logout");
            case REFRESH_SKEY:
                return DynamicConfigCenter.resolveApiUrl("refresh-skey", sdkapi + "/v1/hybrid/refresh-skey");
            default:
                return "";
        }
    }

    /**
     * Treats null and "" alike; a string of spaces is kept and used as the domain.
     */
    private static String valueOr(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }

    private OfficialEndpoints() {
    }
}
