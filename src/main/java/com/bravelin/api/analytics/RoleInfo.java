/*
 * Immutable role snapshot built through Builder and flattened by toMap into a string-keyed map.
 * The constructor normalises builder values: strings are trimmed and null becomes empty, and every
 * numeric field is clamped to at least zero. toMap leaves out blank role and zone strings but
 * always writes the numbers and the party fields. Each build() call copies the Builder's current
 * values, so one Builder can produce several snapshots.
 */
package com.bravelin.api.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * 角色场景的统一快照模型。
 */
public final class RoleInfo {
    public final String roleId;
    public final String roleName;
    public final String zoneId;
    public final String zoneName;
    public final int roleLevel;
    public final int diamondBalance;
    public final int vipLevel;
    public final long createDateSeconds;
    public final String partyId;
    public final String partyName;
    public final int partyLevel;

    private RoleInfo(Builder builder) {
        this.roleId = str(builder.roleId);
        this.roleName = str(builder.roleName);
        this.zoneId = str(builder.zoneId);
        this.zoneName = str(builder.zoneName);
        // Negative inputs clamp to 0, so roleLevel(-3) yields 0, while larger values pass through
        // unchanged.
        this.roleLevel = Math.max(0, builder.roleLevel);
        this.diamondBalance = Math.max(0, builder.diamondBalance);
        this.vipLevel = Math.max(0, builder.vipLevel);
        this.createDateSeconds = Math.max(0L, builder.createDateSeconds);
        this.partyId = str(builder.partyId);
        this.partyName = str(builder.partyName);
        this.partyLevel = Math.max(0, builder.partyLevel);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Map<String, Object> toMap() {
        // A new HashMap on each call, so callers may change the result without affecting this
        // object, and key order is not fixed.
        Map<String, Object> m = new HashMap<>();
        putIfNotEmpty(m, "role_id", roleId);
        putIfNotEmpty(m, "role_name", roleName);
        // 同时输出 level 与 role_level。
        m.put("level", roleLevel);
        m.put("role_level", roleLevel);
        putIfNotEmpty(m, "zone_id", zoneId);
        putIfNotEmpty(m, "zone_name", zoneName);
        m.put("diamond_balance", diamondBalance);
        m.put("vip_level", vipLevel);
        // The long seconds are narrowed for the map, and values above Integer.MAX_VALUE become
        // Integer.MAX_VALUE instead of wrapping, so 3000000000 maps to 2147483647.
        m.put("create_date_s", safeInt(createDateSeconds));
        m.put("party_level", partyLevel);
        // party 相关字段无论空值与否都输出。
        m.put("party_id", partyId);
        m.put("party_name", partyName);
        return m;
    }

    private static void putIfNotEmpty(Map<String, Object> out, String key, String value) {
        if (out == null || key == null) return;
        // Because str() has already trimmed, input made only of whitespace arrives here empty and
        // is never written.
        if (value == null || value.isEmpty()) return;
        out.put(key, value);
    }

    private static String str(String v) {
        // " 123 " becomes "123" and "   " becomes "", which toMap then treats as absent.
        return v == null ? "" : v.trim();
    }

    private static int safeInt(long v) {
        // Values from the constructor never reach this branch, because it already clamps
        // createDateSeconds to zero or above.
        if (v < 0) return 0;
        if (v > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) v;
    }

    /**
     * Fields start as blank strings and zeros, so build() with no setters gives a mostly empty
     * snapshot. Setters store raw values, null included, and normalisation happens only in the
     * RoleInfo constructor.
     */
    public static final class Builder {
        private String roleId = "";
        private String roleName = "";
        private String zoneId = "";
        private String zoneName = "";
        private int roleLevel = 0;
        private int diamondBalance = 0;
        private int vipLevel = 0;
        private long createDateSeconds = 0L;
        private String partyId = "";
        private String partyName = "";
        private int partyLevel = 0;

        /**
         * Private, so builders come only from RoleInfo.newBuilder().
         */
        private Builder() {}

        public Builder roleId(String v) {
            this.roleId = v;
            return this;
        }

        public Builder roleName(String v) {
            this.roleName = v;
            return this;
        }

        public Builder zoneId(String v) {
            this.zoneId = v;
            return this;
        }

        public Builder zoneName(String v) {
            this.zoneName = v;
            return this;
        }

        public Builder roleLevel(int v) {
            this.roleLevel = v;
            return this;
        }

        public Builder diamondBalance(int v) {
            this.diamondBalance = v;
            return this;
        }

        public Builder vipLevel(int v) {
            this.vipLevel = v;
            return this;
        }

        public Builder createDateSeconds(long v) {
            this.createDateSeconds = v;
            return this;
        }

        public Builder partyId(String v) {
            this.partyId = v;
            return this;
        }

        public Builder partyName(String v) {
            this.partyName = v;
            return this;
        }

        public Builder partyLevel(int v) {
            this.partyLevel = v;
            return this;
        }

        public RoleInfo build() {
            return new RoleInfo(this);
        }
    }
}
