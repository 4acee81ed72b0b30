/*
 * Wires the official channel into the core SDK. install first turns the "official" channel config
 * into an OfficialSdkConfig for OfficialSdk. It then starts run-log collection with this channel's
 * run-log and TF-log reporters behind the bridges. Finally it registers the channel's services and
 * app lifecycle under Channel.OFFICIAL. Config is applied first so the LogUtils switch is already
 * set when the later steps log.
 */
package com.bravelin.channel.official;

import android.util.Log;

import com.bravelin.channel.official.core.OfficialAppLifecycle;
import com.bravelin.channel.official.core.OfficialHostLifecycle;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.channel.official.log.OfficialRuntimeLogCollector;
import com.bravelin.channel.official.log.OfficialTfLogReporter;
import com.bravelin.channel.official.service.OfficialAnalyticsService;
import com.bravelin.channel.official.service.OfficialAuthService;
import com.bravelin.channel.official.service.OfficialInitService;
import com.bravelin.channel.official.service.OfficialPayService;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.api.Channel;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.ChannelConfigUtil;
import com.bravelin.core.service.ChannelServiceRegistry;
import com.bravelin.core.service.RunLogBridge;
import com.bravelin.core.service.TfLogBridge;

import org.json.JSONObject;

/**
 * 官方渠道装配类。
 *
 * <p>{@link #install()} 完成三件事：
 * <ol>
 *   <li>读取渠道配置注入 {@link OfficialSdkConfig}；</li>
 *   <li>初始化运行日志采集器并接入运行日志 / TF 日志上报通道；</li>
 *   <li>向 {@link ChannelServiceRegistry} 注册本渠道的服务实现与生命周期回调。</li>
 * </ol>
 */
public final class ChannelInstaller {

    private ChannelInstaller() {
    }

    public static void install() {
        Log.e("sfgame-heartbeat", "ChannelInstaller.install enter");
        // Any failure inside is caught and logged, so install always goes on to the collector and
        // registration steps even without a usable config.
        applyConfig();
        Log.e("sfgame-heartbeat", "ChannelInstaller.install after applyConfig");

        // 初始化运行日志采集器，并把运行日志与 TF 日志的上报入口接入桥接层。
        OfficialRuntimeLogCollector.get().init(BraveLinSDK.getApp());
        RunLogBridge.setReporter(OfficialRunLogCollector.get());
        TfLogBridge.setReporter(OfficialTfLogReporter.get());
        // Started only after init has its Application context and both bridges have their
        // reporters.
        OfficialRunLogCollector.get().start();

        // Arguments are positional, so their order must follow register's parameters; the last
        // slot is passed as null.
        ChannelServiceRegistry.register(
                Channel.OFFICIAL,
                new OfficialAuthService(),
                new OfficialPayService(),
                new OfficialAnalyticsService(),
                new OfficialHostLifecycle(),
                new OfficialInitService(),
                null
        );
        ChannelServiceRegistry.registerAppLifecycle(
                Channel.OFFICIAL,
                new OfficialAppLifecycle()
        );
    }

    /**
     * Starts from a fresh config with defaults and overrides only the keys read below; a missing
     * key keeps its default, e.g. no client_type leaves clientType as "sy". When no config exists
     * the method returns early, and neither LogUtils nor OfficialSdk is touched.
     */
    private static void applyConfig() {
        try {
            JSONObject obj = ChannelConfigUtil.readChannelConfig("official");
            if (obj == null) {
                return;
            }
            OfficialSdkConfig cfg = new OfficialSdkConfig();
            cfg.sdkVer = obj.optString("sdk_ver", cfg.sdkVer);
            cfg.channelVer = obj.optString("channel_ver", cfg.channelVer);
            cfg.clientType = obj.optString("client_type", cfg.clientType);
            cfg.clientVer = obj.optString("client_ver", cfg.clientVer);
            cfg.aesKey = obj.optString("aes_key", cfg.aesKey);
            cfg.aesIv = obj.optString("aes_iv", cfg.aesIv);
            cfg.rsaPublicKey = obj.optString("rsa_public_key", cfg.rsaPublicKey);
            cfg.callbackScheme = obj.optString("callback_scheme", cfg.callbackScheme);
            cfg.enableDebugLog = obj.optBoolean("enable_debug_log", cfg.enableDebugLog);
            cfg.mockResetSkeyResponseOnce = obj.optBoolean(
                    "mock_reset_skey_once", cfg.mockResetSkeyResponseOnce
            );

            LogUtils.setEnabled(cfg.enableDebugLog);
            Log.e("sfgame-heartbeat", "official enable_debug_log=" + cfg.enableDebugLog);
            // Reached only when every read above succeeded, so a half-built config is never handed
            // over.
            OfficialSdk.setConfig(cfg);
        } catch (Throwable tr) {
            Log.e("sfgame-heartbeat", "applyConfig failed: " + tr);
            LogUtils.i("ChannelInstaller(official): applyConfig failed: " + tr);
        }
    }
}
