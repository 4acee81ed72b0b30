/*
 * Loads ad platform parameters from the game_ads.json asset: load reads the whole file as UTF-8,
 * parse takes the "toutiao", "gdt" and "yinli" objects, and putNested flattens each one into
 * string entries. A null context or a missing or unreadable asset yields an empty map.
 */
package com.bravelin.core.service;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 广告配置加载器
 *
 * 从 assets 中的 JSON 文件读取广告平台参数。
 */
public final class AdsConfig {

    private AdsConfig() {}

    private static final String ASSET_CONFIG = "game_ads.json";

    /**
     * 从 assets 加载广告配置
     */
    public static Map<String, String> load(Context context) {
        if (context == null) return new HashMap<>();

        try (InputStream is = context.getAssets().open(ASSET_CONFIG)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 1024 bytes is copied into out.
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            String json = new String(out.toByteArray(), "UTF-8");
            return parse(json);
        } catch (Throwable ignore) {
            // 配置文件不存在或读取失败时返回空配置
            return new HashMap<>();
        }
    }

    private static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            org.json.JSONObject obj = new org.json.JSONObject(json);
            putNested(map, obj, "toutiao");
            putNested(map, obj, "gdt");
            putNested(map, obj, "yinli");
        } catch (Throwable ignore) {}
        return map;
    }

    private static void putNested(Map<String, String> map, org.json.JSONObject root, String key) {
        org.json.JSONObject child = root.optJSONObject(key);
        if (child == null) return;
        for (Iterator<String> it = child.keys(); it.hasNext(); ) {
            String k = it.next();
            // Each value is stringified, so {"gdt":{"app_id":123}} produces both "gdt.app_id" and
            // "bravelin_ads.gdt.app_id", each mapped to "123".
            String value = String.valueOf(child.opt(k));
            // 同时写入两种键：
            // - toutiao.app_id
            // - bravelin_ads.toutiao.app_id
            map.put(key + "." + k, value);
            map.put("bravelin_ads." + key + "." + k, value);
        }
    }
}
