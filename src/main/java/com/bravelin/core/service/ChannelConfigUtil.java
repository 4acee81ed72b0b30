/*
 * Looks up one named section of a JSON config file bundled as an app asset. readChannelConfig
 * checks the key, readRoot reads and parses the whole asset through the application from
 * BraveLinSDK.getApp(), and the section is then picked from the root. Every failure along the way
 * yields null rather than an exception, and the asset is read and parsed again on each call.
 */
package com.bravelin.core.service;

import android.app.Application;

import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 渠道配置工具类。
 *
 * <p>从 assets 中的固定资源 game_channel_config.json 读取渠道配置，
 * 按渠道配置节点名返回对应的 JSON 对象。</p>
 */
public final class ChannelConfigUtil {

    /** 统一的渠道配置资源名 */
    private static final String ASSET_NAME = "game_channel_config.json";

    private ChannelConfigUtil() {
    }

    /**
     * 读取指定渠道配置节点。
     *
     * @param channelKey 渠道配置节点名
     * @return 对应的 JSONObject，未找到或解析失败返回 null
     */
    public static JSONObject readChannelConfig(String channelKey) {
        if (null == channelKey || channelKey.isEmpty()) {
            return null;
        }
        JSONObject root = readRoot();
        if (null == root) {
            return null;
        }
        // optJSONObject gives null both when the key is absent and when its value is not an
        // object, such as a plain string.
        return root.optJSONObject(channelKey);
    }

    /**
     * 读取统一渠道配置的根 JSON 对象。
     */
    private static JSONObject readRoot() {
        Application app = BraveLinSDK.getApp();
        if (null == app) {
            return null;
        }

        InputStream is = null;
        try {
            is = app.getAssets().open(ASSET_NAME);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The bytes are decoded only after all are collected, so a multi-byte UTF-8 character
            // split across two 1024-byte reads stays intact.
            String json = out.toString("UTF-8");
            return new JSONObject(json);
        } catch (Throwable tr) {
            LogUtils.i("ChannelConfigUtil: read failed(" + ASSET_NAME + "): " + tr);
            return null;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
