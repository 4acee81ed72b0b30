/*
 * Keeps a static key-to-domain map plus one default domain shared across the process. resolve
 * returns the mapped domain, falling back to the default, which starts empty, when the key is
 * absent or mapped to an empty string.
 */
package com.bravelin.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 域名管理器。
 * 支持 修改域名、支持切换域名、支持添加域名；
 */
public class DomainManager {

    private static final Map<String, String> DOMAIN_MAP = Collections.synchronizedMap(new HashMap<>());
    private static volatile String defaultDomain = "";

    /**
     * 注册域名。
     *
     * @param key 域名键。
     */
    public static void register(String key, String domain) {
        DOMAIN_MAP.put(key, domain);
    }

    /**
     * 解析域名，未注册或为空时返回默认域名。
     *
     * @param key 域名键。
     */
    public static String resolve(String key) {
        String domain = DOMAIN_MAP.get(key);
        if (domain != null && !domain.isEmpty()) {
            return domain;
        }
        return defaultDomain;
    }

    public static void clear(String key) {
        DOMAIN_MAP.remove(key);
    }

    static void setDefaultDomainInternal(String domain) {
        // Null is stored as an empty string, so the default that resolve falls back to is never
        // null.
        defaultDomain = domain == null ? "" : domain;
    }

    static void resetForTest() {
        DOMAIN_MAP.clear();
        defaultDomain = "";
    }

}
