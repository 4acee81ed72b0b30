/*
 * Fixed set of role events, each holding the lowercase name returned by eventName(), which is set
 * per constant and separate from name().
 */
package com.bravelin.api.analytics;

/**
 * 角色事件及其事件名。
 */
public enum RoleEvent {
    /**
     * 进入游戏。
     */
    ENTER("enter"),

    /**
     * 创建角色。
     */
    CREATE("create"),

    /**
     * 角色升级。
     */
    UPLEVEL("uplevel"),

    /**
     * 角色属性更新。
     */
    UPDATE("update");

    private final String eventName;

    RoleEvent(String eventName) {
        this.eventName = eventName;
    }

    public String eventName() {
        return eventName;
    }
}
