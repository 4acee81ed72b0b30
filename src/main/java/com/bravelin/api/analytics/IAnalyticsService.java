package com.bravelin.api.analytics;

import java.util.Map;

/**
 * bravelin-api Analytics 服务 Java 接口。
 *
 * <p>定义统计分析服务的核心能力。
 */
public interface IAnalyticsService {

    /**
     * 追踪事件。
     *
     * @param eventName  事件名称
     * @param properties 事件参数
     */
    void trackEvent(String eventName, Map<String, Object> properties);


    /**
     * 设置用户 ID。
     *
     * @param userId 用户 ID
     */
    void setUserId(String userId);

    /**
     * 设置用户属性。
     *
     * @param key   属性 key
     * @param value 属性 value
     */
    void setUserProperty(String key, String value);

    /**
     * 动态开关统计能力。
     *
     * @param enabled 是否启用
     */
    void setEnabled(boolean enabled);
}
