/*
 * Keeps a most-recent-first list of up to 20 login identifiers, each tagged with a login type, in
 * one SharedPreferences string. load parses that string and skips malformed or duplicate lines.
 * addOrTouch and remove each load the list, edit it in memory and save it back whole. Accounts are
 * compared trimmed and lowercased, so case variants count as one entry. getPrefs copies the items
 * string from a legacy file while the new file has none.
 */
package com.bravelin.channel.official.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 官方渠道历史账号记录（按类型保存）。
 *
 * <p>与敏感凭据存储拆分，仅保存账号标识本身，便于登录页展示与快速选择。
 */
public final class OfficialAccountHistory {

    public static final String TYPE_ACCOUNT = "account";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_TOKEN = "token";
    public static final String TYPE_DOUYIN = "douyin";
    public static final String TYPE_QQ = "qq";
    public static final String TYPE_WECHAT = "wechat";

    private static final String SP_NAME = "sfgame_official_history";
    private static final String LEGACY_SP_NAME = "aegis_official_history";
    private static final String KEY_ITEMS = "items";
    private static final int MAX_SIZE = 20;
    private static final String SEP_ITEM = "\n";
    /**
     * Each saved line is the type, a pipe, then the account; load splits on the first pipe only,
     * so an account may itself contain a pipe.
     */
    private static final String SEP_FIELD = "|";

    /**
     * One history entry; an empty type is read and written as TYPE_ACCOUNT.
     */
    public static final class Item {
        public String type;
        public String account;
    }

    private OfficialAccountHistory() {
    }

    /**
     * Returns a new list in stored order, or an immutable empty list when context is null or
     * nothing is stored. For duplicates the first, most recent line wins. Example:
     * "qq|Bob\naccount|bob\n|x" yields [qq Bob, account x], because "bob" matches "Bob" and the
     * empty type defaults to account.
     */
    public static List<Item> load(Context context) {
        if (context == null) {
            return Collections.emptyList();
        }
        SharedPreferences sp = getPrefs(context);
        String raw = sp.getString(KEY_ITEMS, "");
        if (TextUtils.isEmpty(raw)) {
            return Collections.emptyList();
        }
        String[] lines = raw.split(SEP_ITEM);
        List<Item> out = new ArrayList<>();
        HashSet<String> dedup = new HashSet<>();
        for (String line : lines) {
            if (TextUtils.isEmpty(line)) {
                continue;
            }
            String[] fields = line.split("\\|", 2);
            if (fields.length < 2 || TextUtils.isEmpty(fields[1])) {
                continue;
            }
            Item item = new Item();
            // fields[1] was checked for empty before trimming, so an account of only spaces is
            // caught by the check below.
            item.type = TextUtils.isEmpty(fields[0]) ? TYPE_ACCOUNT : fields[0];
            item.account = fields[1].trim();
            if (TextUtils.isEmpty(item.account)) {
                continue;
            }
            String key = normalizeAccount(item.account);
            if (dedup.contains(key)) {
                continue;
            }
            dedup.add(key);
            out.add(item);
        }
        return out;
    }

    public static void addOrTouch(Context context, String type, String account) {
        if (context == null || TextUtils.isEmpty(account)) {
            return;
        }
        String targetAccount = account.trim();
        if (TextUtils.isEmpty(targetAccount)) {
            return;
        }
        String normalized = normalizeAccount(targetAccount);
        // Copied because load may return an immutable empty list, which would reject the add
        // below.
        List<Item> list = new ArrayList<>(load(context));
        Iterator<Item> it = list.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (normalized.equals(normalizeAccount(item.account))) {
                it.remove();
            }
        }
        Item item = new Item();
        item.type = TextUtils.isEmpty(type) ? TYPE_ACCOUNT : type;
        item.account = targetAccount;
        // The new entry goes first, after any older case-insensitive match was removed, so an
        // account moves to the front instead of repeating; its type becomes the new one.
        list.add(0, item);

        // Caps the list at MAX_SIZE by dropping from the tail, which holds the oldest entries.
        while (list.size() > MAX_SIZE) {
            list.remove(list.size() - 1);
        }
        save(context, list);
    }

    /**
     * Drops every case-insensitive match and rewrites the list; the save happens even when nothing
     * matched.
     */
    public static void remove(Context context, String account) {
        if (context == null || TextUtils.isEmpty(account)) {
            return;
        }
        String normalized = normalizeAccount(account);
        List<Item> list = new ArrayList<>(load(context));
        Iterator<Item> it = list.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            if (normalized.equals(normalizeAccount(item == null ? "" : item.account))) {
                it.remove();
            }
        }
        save(context, list);
    }

    /**
     * Skips null items and items with an empty account; an empty list stores "", which load treats
     * as no history.
     */
    private static void save(Context context, List<Item> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            Item item = list.get(i);
            if (item == null || TextUtils.isEmpty(item.account)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(SEP_ITEM);
            }
            sb.append(TextUtils.isEmpty(item.type) ? TYPE_ACCOUNT : item.type)
                    .append(SEP_FIELD)
                    .append(item.account);
        }
        SharedPreferences sp = getPrefs(context);
        sp.edit().putString(KEY_ITEMS, sb.toString()).apply();
    }

    private static String normalizeAccount(String account) {
        if (account == null) {
            return "";
        }
        return account.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Migration runs only while the new file lacks the items key. After any save writes that key,
     * even as "", the legacy file is no longer read. The legacy file itself is left unchanged
     * here.
     */
    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp.contains(KEY_ITEMS)) {
            return sp;
        }
        SharedPreferences legacy = context.getApplicationContext()
                .getSharedPreferences(LEGACY_SP_NAME, Context.MODE_PRIVATE);
        String raw = legacy.getString(KEY_ITEMS, "");
        if (!TextUtils.isEmpty(raw)) {
            sp.edit().putString(KEY_ITEMS, raw).apply();
        }
        return sp;
    }
}
