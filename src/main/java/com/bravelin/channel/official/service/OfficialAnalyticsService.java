/*
 * Turns game role events into channel role reports. trackEvent normalises the event name, maps
 * loosely named parameters onto a fixed set of role keys, stores the result in the session and
 * reports it with the current token. A missing event name, required role field or application ends
 * the call with nothing sent. An "enter" event also starts online reporting; the user id, property
 * and enable setters do nothing.
 */
package com.bravelin.channel.official.service;

import android.app.Application;

import com.bravelin.api.analytics.IAnalyticsService;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.service.RoleEventResolver;

import java.util.HashMap;
import java.util.Map;

public class OfficialAnalyticsService implements IAnalyticsService {

    @Override
    public void trackEvent(String eventName, Map<String, Object> params) {
        String event = RoleEventResolver.normalize(eventName);
        // An empty normalised name means nothing is reported.
        if (event.isEmpty()) {
            return;
        }
        Map<String, Object> roleData = buildRoleData(params);
        // An empty map means a required field was missing, so nothing is stored or sent.
        if (roleData.isEmpty()) {
            return;
        }
        Application app = BraveLinSDK.getApp();
        if (app == null) {
            return;
        }
        // The session is updated and the role start logged even when no token exists; the token
        // goes into extras only when it is non-empty.
        OfficialSession.get().updateRoleData(roleData);
        OfficialRunLogCollector.get().reportRoleStartIfNeeded();
        Map<String, String> extras = new HashMap<>();
        String ltoken = OfficialSession.get().getToken();
        if (ltoken != null && !ltoken.isEmpty()) {
            extras.put("ltoken", ltoken);
        }
        OfficialSdk.reportRole(app, event, roleData, extras, null);
        if ("enter".equals(event)) {
            OfficialSdk.startOnlineReport(app);
        }
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void setUserProperty(String key, String value) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    private Map<String, Object> buildRoleData(Map<String, Object> params) {
        Map<String, Object> data = new HashMap<>();
        // The openid is taken from params first and falls back to the session's user id when
        // params give none or an empty string.
        String openid = fallback(takeString(params, "openid", "user_id", "uid"), OfficialSession.get().getUserId());
        String roleId = takeString(params, "role_id", "roleId");
        String roleName = takeString(params, "role_name", "roleName");
        String zoneId = takeString(params, "zone_id", "zoneId", "server_id", "serverId");
        String zoneName = takeString(params, "zone_name", "zoneName", "server_name", "serverName");
        // All five string fields are required; for example, params lacking every zone name key
        // return an empty map even if all other keys are set.
        if (isEmpty(roleId) || isEmpty(roleName) || isEmpty(zoneId) || isEmpty(zoneName) || isEmpty(openid)) {
            return data;
        }

        data.put("openid", openid);
        data.put("role_id", roleId);
        data.put("role_name", roleName);
        // Numeric fields are optional and default to 0, e.g. level "12" becomes 12 while level
        // "abc" fails to parse and becomes 0.
        data.put("role_level", intOr(takeInt(params, "role_level", "level"), 0));
        data.put("zone_id", zoneId);
        data.put("zone_name", zoneName);
        data.put("diamond_balance", intOr(takeInt(params, "diamond_balance", "diamond", "gold"), 0));
        data.put("vip_level", intOr(takeInt(params, "vip_level", "vip"), 0));
        data.put("create_date_s", intOr(takeInt(params, "create_date_s", "create_time_s", "create_time"), 0));
        data.put("party_id", fallback(takeString(params, "party_id", "guild_id", "union_id"), ""));
        data.put("party_name", fallback(takeString(params, "party_name", "guild_name", "union_name"), ""));
        data.put("party_level", intOr(takeInt(params, "party_level", "guild_level", "union_level"), 0));
        return data;
    }

    private int intOr(Integer value, int defValue) {
        return value == null ? defValue : value.intValue();
    }

    private String fallback(String value, String defValue) {
        return isEmpty(value) ? (defValue == null ? "" : defValue) : value;
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns the first non-null value among the keys in order, converted with String.valueOf, so
     * an empty string under an earlier key wins over a filled later key.
     */
    private String takeString(Map<String, Object> params, String... keys) {
        if (params == null || keys == null) return "";
        for (String key : keys) {
            Object value = params.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    private Integer takeInt(Map<String, Object> params, String... keys) {
        if (params == null || keys == null) return null;
        for (String key : keys) {
            Object value = params.get(key);
            if (value == null) continue;
            // Numbers are truncated with intValue, e.g. 3.9 gives 3; other values are parsed as
            // text, and a parse failure moves on to the next key.
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                String text = String.valueOf(value);
                if (!text.isEmpty()) {
                    return Integer.parseInt(text);
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
