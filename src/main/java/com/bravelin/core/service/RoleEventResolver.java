/*
 * Maps a role event name to the canonical name of a RoleEvent constant, accepting a few alias
 * spellings, and returns "" for null, blank or unknown input.
 */
package com.bravelin.core.service;

import com.bravelin.api.analytics.RoleEvent;

public final class RoleEventResolver {
    private RoleEventResolver() {}

    /**
     * Input is trimmed and compared case-sensitively. Canonical names are checked before aliases,
     * so a canonical name always maps to itself; e.g. " role_uplevel " returns UPLEVEL's event
     * name.
     */
    public static String normalize(String eventName) {
        if (eventName == null) {
            return "";
        }
        String name = eventName.trim();
        if (name.isEmpty()) {
            return "";
        }
        for (RoleEvent event : RoleEvent.values()) {
            if (event.eventName().equals(name)) {
                return event.eventName();
            }
        }
        if ("role_login".equals(name) || "role_enter".equals(name)) {
            return RoleEvent.ENTER.eventName();
        }
        if ("role_create".equals(name)) {
            return RoleEvent.CREATE.eventName();
        }
        if ("role_level_up".equals(name) || "role_uplevel".equals(name)) {
            return RoleEvent.UPLEVEL.eventName();
        }
        if ("role_update".equals(name) || "role_rename".equals(name)) {
            return RoleEvent.UPDATE.eventName();
        }
        return "";
    }
}
