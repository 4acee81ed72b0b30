/*
 * Stores per-account secrets, a password MD5 and a token, in private SharedPreferences under keys
 * made of a prefix plus the trimmed, lowercased account. Each getter also looks for an older key
 * built from the raw account string; when it finds one, it moves the value to the normalized key
 * before returning it. All six accessors go through getPrefs, which first copies string entries
 * from a legacy file while the new file is empty.
 */
package com.bravelin.channel.official.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

/**
 * 官方渠道敏感凭据存储（本地）。
 *
 * <p>保存：
 * <ul>
 *   <li>passwordMd5：账号密码登录历史可回填</li>
 *   <li>token：账号对应的登录令牌</li>
 * </ul>
 */
public final class OfficialAccountSecretStore {

    private static final String SP_NAME = "sfgame_official_account_secret";
    private static final String LEGACY_SP_NAME = "aegis_official_account_secret";
    /**
     * Keys are prefix plus normalized account, e.g. account " Bob " gives "pwd_md5_bob".
     */
    private static final String KEY_PREFIX_PWD_MD5 = "pwd_md5_";
    private static final String KEY_PREFIX_TOKEN = "token_";

    private OfficialAccountSecretStore() {
    }

    /**
     * 保存账号密码登录使用的 passwordMd5。
     */
    public static void savePasswordMd5(Context context, String account, String passwordMd5) {
        // An empty account or value is ignored, so this cannot clear a value; removePasswordMd5
        // does that.
        if (context == null || TextUtils.isEmpty(account) || TextUtils.isEmpty(passwordMd5)) {
            return;
        }
        String normalized = normalizeAccount(account);
        if (TextUtils.isEmpty(normalized)) {
            return;
        }
        SharedPreferences sp = getPrefs(context);
        sp.edit().putString(KEY_PREFIX_PWD_MD5 + normalized, passwordMd5).apply();
    }

    /**
     * 获取账号密码登录时使用的 passwordMd5。
     */
    public static String getPasswordMd5(Context context, String account) {
        if (context == null || TextUtils.isEmpty(account)) {
            return "";
        }
        String normalized = normalizeAccount(account);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        SharedPreferences sp = getPrefs(context);
        String value = sp.getString(KEY_PREFIX_PWD_MD5 + normalized, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // Fallback for entries keyed by the raw account. Example: a value under "pwd_md5_Bob" is
        // missed by "pwd_md5_bob" for the call with "Bob". It is found here, rewritten under the
        // lowercase key, and the old key is deleted in one apply. If the account is already
        // normalized, both keys are the same and this lookup misses again.
        String legacy = sp.getString(KEY_PREFIX_PWD_MD5 + account, "");
        if (!TextUtils.isEmpty(legacy)) {
            sp.edit()
                    .putString(KEY_PREFIX_PWD_MD5 + normalized, legacy)
                    .remove(KEY_PREFIX_PWD_MD5 + account)
                    .apply();
            return legacy;
        }
        return "";
    }

    /**
     * 清理某账号的 passwordMd5。
     */
    public static void removePasswordMd5(Context context, String account) {
        if (context == null || TextUtils.isEmpty(account)) {
            return;
        }
        String normalized = normalizeAccount(account);
        SharedPreferences sp = getPrefs(context);
        SharedPreferences.Editor editor = sp.edit();
        // Removes both the normalized and the raw key, so a value not yet migrated is cleared too;
        // for an account of only spaces, only the raw key is removed.
        if (!TextUtils.isEmpty(normalized)) {
            editor.remove(KEY_PREFIX_PWD_MD5 + normalized);
        }
        editor.remove(KEY_PREFIX_PWD_MD5 + account).apply();
    }

    /**
     * 保存账号的 token。
     */
    public static void saveToken(Context context, String account, String token) {
        if (context == null || TextUtils.isEmpty(account) || TextUtils.isEmpty(token)) {
            return;
        }
        String normalized = normalizeAccount(account);
        if (TextUtils.isEmpty(normalized)) {
            return;
        }
        SharedPreferences sp = getPrefs(context);
        sp.edit().putString(KEY_PREFIX_TOKEN + normalized, token).apply();
    }

    /**
     * 获取账号最近保存的 token。
     */
    public static String getToken(Context context, String account) {
        if (context == null || TextUtils.isEmpty(account)) {
            return "";
        }
        String normalized = normalizeAccount(account);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        SharedPreferences sp = getPrefs(context);
        String value = sp.getString(KEY_PREFIX_TOKEN + normalized, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // Same raw-key migration as getPasswordMd5, applied to tokens.
        String legacy = sp.getString(KEY_PREFIX_TOKEN + account, "");
        if (!TextUtils.isEmpty(legacy)) {
            sp.edit()
                    .putString(KEY_PREFIX_TOKEN + normalized, legacy)
                    .remove(KEY_PREFIX_TOKEN + account)
                    .apply();
            return legacy;
        }
        return "";
    }

    /**
     * 清理某账号的 token。
     */
    public static void removeToken(Context context, String account) {
        if (context == null || TextUtils.isEmpty(account)) {
            return;
        }
        String normalized = normalizeAccount(account);
        SharedPreferences sp = getPrefs(context);
        SharedPreferences.Editor editor = sp.edit();
        if (!TextUtils.isEmpty(normalized)) {
            editor.remove(KEY_PREFIX_TOKEN + normalized);
        }
        editor.remove(KEY_PREFIX_TOKEN + account).apply();
    }

    /**
     * Same trim-and-lowercase rule as OfficialAccountHistory, so an account shown in history maps
     * to the same keys here.
     */
    private static String normalizeAccount(String account) {
        if (account == null) {
            return "";
        }
        return account.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Bulk copy from the legacy file happens only while the new file is completely empty. Only
     * String values are copied. The legacy file is cleared once the copy is saved, so keys
     * removed here later are not copied back.
     */
    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences legacy = context.getApplicationContext()
                .getSharedPreferences(LEGACY_SP_NAME, Context.MODE_PRIVATE);
        // Any entry at all in the new file stops the copy. commit is synchronous and reports
        // success, so a failed copy leaves the legacy file intact, and the copy is tried again on
        // the next call.
        if (sp.getAll().isEmpty() && !legacy.getAll().isEmpty()) {
            SharedPreferences.Editor editor = sp.edit();
            for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    editor.putString(entry.getKey(), (String) value);
                }
            }
            if (editor.commit()) {
                legacy.edit().clear().apply();
            }
        }
        return sp;
    }

}
