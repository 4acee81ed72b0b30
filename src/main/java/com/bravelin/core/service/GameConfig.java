/*
 * Holds process-wide SDK settings (channel id, app id, RSA public key string, cpkg id and channel)
 * in static volatile fields that load fills once, until resetForTest clears the loaded flag. load
 * first tries the JSON asset through readFromAssets. If that file opens, even if it then fails to
 * parse, its values are used and the BraveLinConfig is ignored. Otherwise the BraveLinConfig
 * values are copied, and an error is logged when channel data is missing. The accessors just read
 * the fields, so they return the initial defaults until load has run, and applyRuntimeCpkgId can
 * replace cpkgId afterwards.
 */
package com.bravelin.core.service;

import android.app.Application;
import android.content.res.AssetManager;

import com.bravelin.core.api.Channel;
import com.bravelin.core.api.BraveLinConfig;
import com.bravelin.core.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Process-wide SDK config filled once by load. game_config.json in assets wins whenever the file
 * exists; otherwise the values come from the BraveLinConfig (manifest meta-data) passed in.
 */
public final class GameConfig {
    /**
     * Opened through AssetManager.open, so the name is relative to the assets root.
     */
    private static final String ASSET_CONFIG = "game_config.json";
    /**
     * Fallback key, used whenever neither source gives a non-empty key; also the value before load
     * runs.
     */
    public static final String DEFAULT_RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAng1OjmTHI1KtEqlPyjtSCRhnqRn4RU7DhuVIxX2L6dIPQ7Xkmd1PmHGyql1oTO/+PFxVRAFcynFZkb4fjOEOKSWpfbmqFowTYy2nzrhDVPegEx+KWii9ahdASP/k8j7zkk7IE6IaJ9Cr7L7nEd73IkgGeS7IQfTY3eHRSoi1yJlZN8TsgyN/DpQbIPOdekw1FBAGMKQilF7Uv1NJ49NgCG9VIguGsVMlyszjxVuOVC3lscx6k4Cgh+3gZ2UePPq5DUVIv/Eeao7Xj0a2wvUAAkO0VHh6sMG9zMM9bM6Mkc6C40GMGow5x2ZNNspTXWev5oyr4sYQ+kTwtOrKCZCKBwIDAQAB";

    /**
     * Written only at the end of load, under the class lock; volatile so the unlocked early check
     * in load sees another thread's completed load.
     */
    private static volatile boolean loaded = false;
    private static volatile String channelId = "";
    private static volatile String appId = "";
    // App 侧 RSA 公钥（Base64 可打印字符串），默认值为 DEFAULT_RSA_PUBLIC_KEY。
    private static volatile String rsaPublicKey = DEFAULT_RSA_PUBLIC_KEY;
    // App 侧代理标识，默认 "d"。
    private static volatile String cpkgId = "d";
    /**
     * Channel parsed from the asset JSON; stays null on the BraveLinConfig path because load
     * clears it before choosing a source.
     */
    private static volatile Channel channelOverride = null;
    /**
     * The value channel() hands out; set once per load from whichever source won.
     */
    private static volatile Channel resolvedChannel = Channel.UNKNOWN;
    /**
     * True once the asset file opened; it makes resolvedChannel(Channel) ignore its argument.
     */
    private static volatile boolean assetConfigPresent = false;

    private GameConfig() {}

    /**
     * Double-checked locking: the volatile read skips the lock after the first load, and the
     * second check stops a thread that waited on the lock from loading again. Every field is reset
     * first, so a load after resetForTest starts from defaults rather than from earlier values.
     */
    public static void load(Application app, BraveLinConfig config) {
        if (loaded) {
            return;
        }
        synchronized (GameConfig.class) {
            if (loaded) {
                return;
            }

            channelId = "";
            appId = "";
            rsaPublicKey = DEFAULT_RSA_PUBLIC_KEY;
            cpkgId = "d";
            channelOverride = null;
            resolvedChannel = Channel.UNKNOWN;
            assetConfigPresent = false;

            // A null app skips the assets entirely and falls through to the BraveLinConfig branch.
            AssetSnapshot asset = (app != null) ? readFromAssets(app.getAssets()) : null;
            if (asset != null && asset.exists) {
                // 只要资产文件存在，就以资产为准（即使缺字段，也不再从 AndroidManifest meta-data 补）。
                assetConfigPresent = true;
                channelId = asset.channelId;
                appId = asset.appId;
                rsaPublicKey = asset.rsaPublicKey;
                cpkgId = asset.cpkgId;
                channelOverride = asset.channel;
                // A JSON channel that parseChannel cannot map, e.g. "foo", becomes null here and
                // therefore UNKNOWN.
                resolvedChannel = (asset.channel != null) ? asset.channel : Channel.UNKNOWN;
                LogUtils.i("GameConfig: using " + ASSET_CONFIG + ", AndroidManifest channel meta-data ignored");
            } else {
                if (config != null) {
                    // toString turns null into "", so an empty string here means the value was not
                    // configured.
                    channelId = toString(config.channelId());
                    appId = toString(config.appId());
                    rsaPublicKey = toString(config.rsaPublicKey());
                    cpkgId = toString(config.cpkgId());
                    // Only cpkgId is defaulted inside this branch; the key is defaulted for both
                    // branches after the if/else.
                    if (cpkgId.isEmpty()) {
                        cpkgId = "d";
                    }
                }
                // channelOverride was cleared above and is not set on this path, so this yields
                // config.channel(), or UNKNOWN when config is null.
                resolvedChannel = channelOverride != null ? channelOverride
                        : config == null ? Channel.UNKNOWN : config.channel();

                // Logged when config is null, the channel is null or UNKNOWN, or the channel id or
                // app id is empty; load still completes and marks itself loaded.
                if (isMissingManifestChannelConfig(config)) {
                    LogUtils.e("GameConfig: 缺少渠道配置。\n"
                            + "请在 AndroidManifest.xml 的 <application> 节点下配置以下 <meta-data>：\n"
                            + "<meta-data android:name=\"bravelin_channel\" android:value=\"渠道标识（联系我方运营获取）\" />\n"
                            + "<meta-data android:name=\"bravelin_channel_id\" android:value=\"渠道ID（联系我方运营获取）\" />\n"
                            + "<meta-data android:name=\"bravelin_app_id\" android:value=\"应用ID（联系我方运营获取）\" />\n"
                            + "<meta-data android:name=\"bravelin_cpkg_id\" android:value=\"默认填：d\" />");
                }
            }
            // Catches an empty or null key from either branch, e.g. a BraveLinConfig with no key
            // or an asset whose key field parsed as "".
            if (rsaPublicKey == null || rsaPublicKey.isEmpty()) {
                rsaPublicKey = DEFAULT_RSA_PUBLIC_KEY;
            }
            // Written last, so a thread that sees true in the unlocked check also sees every field
            // assigned above.
            loaded = true;
        }
    }

    public static String channelId() {
        return channelId;
    }

    public static String appId() {
        return appId;
    }

    public static String rsaPublicKey() {
        return rsaPublicKey;
    }

    public static String cpkgId() {
        return cpkgId;
    }

    /**
     * Blank or whitespace-only values are ignored, keeping the current cpkgId; " x " is stored as
     * "x". The log is written only when the value actually changes, with the source defaulting to
     * "runtime". A call made before load is overwritten when load resets cpkgId.
     */
    public static void applyRuntimeCpkgId(String value, String source) {
        String next = value == null ? "" : value.trim();
        if (next.isEmpty()) {
            return;
        }
        String before = cpkgId;
        cpkgId = next;
        if (!next.equals(before)) {
            String src = (source == null || source.trim().isEmpty()) ? "runtime" : source.trim();
            LogUtils.i("GameConfig: cpkgId override by " + src
                    + ", before=" + before + ", after=" + next);
        }
    }

    /**
     * The JSON channel, or null when the asset gave none or the BraveLinConfig path was used.
     */
    public static Channel channelOverride() {
        return channelOverride;
    }

    public static Channel channel() {
        // SDK runtime logic should read from here to keep precedence: JSON channel > AndroidManifest channel.
        return resolvedChannel;
    }

    /**
     * With the asset present, the argument is ignored and the result is the JSON channel or
     * UNKNOWN. Otherwise it returns channelOverride if set, else manifestChannel; after load on
     * that path this is simply manifestChannel.
     */
    public static Channel resolvedChannel(Channel manifestChannel) {
        if (assetConfigPresent) {
            return (channelOverride != null) ? channelOverride : Channel.UNKNOWN;
        }
        return (channelOverride != null) ? channelOverride : manifestChannel;
    }

    /**
     * Unlike optString, this does not trim.
     */
    private static String toString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * exists separates "file opened" from "file absent". The field defaults match GameConfig's, so
     * a file that fails to parse still yields the default key and cpkgId.
     */
    private static final class AssetSnapshot {
        private boolean exists;
        private String channelId = "";
        private String appId = "";
        private String rsaPublicKey = DEFAULT_RSA_PUBLIC_KEY;
        private String cpkgId = "d";
        private Channel channel;
    }

    /**
     * Always returns a non-null snapshot; only a missing file leaves exists false.
     */
    private static AssetSnapshot readFromAssets(AssetManager assets) {
        AssetSnapshot snapshot = new AssetSnapshot();
        if (assets == null) {
            return snapshot;
        }

        // exists is set right after open succeeds, so any later read or parse failure still counts
        // as the asset being present.
        try (InputStream is = assets.open(ASSET_CONFIG)) {
            snapshot.exists = true;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // The whole file is buffered and decoded as UTF-8 before parsing.
            String json = out.toString("UTF-8");
            JSONObject obj = new JSONObject(json);

            // Each field takes the first non-empty trimmed value among its key spellings, in the
            // order listed, e.g. {"channel_id":"","channelId":" 12 "} gives "12".
            snapshot.channelId = optStringAny(obj, "channel_id", "channelId", "bravelin_channel_id");
            snapshot.appId = optStringAny(obj, "app_id", "appId", "bravelin_app_id");
            snapshot.rsaPublicKey = optStringAny(obj, "rsaPublicKey", "rsa_public_key", "bravelin_rsa_public_key");
            snapshot.cpkgId = optStringAny(obj, "cpkg_id", "cpkgId", "bravelin_cpkg_id");

            Object channelValue;
            // has() tests only whether the key is present, so "bravelin_channel": "" yields a null
            // channel instead of falling back to "channel".
            if (obj.has("bravelin_channel")) {
                // Preferred: namespaced key. Parse failure should not fall back to generic "channel".
                channelValue = obj.opt("bravelin_channel");
            } else {
                channelValue = obj.opt("channel");
            }
            snapshot.channel = parseChannel(channelValue);

            if (snapshot.rsaPublicKey == null || snapshot.rsaPublicKey.isEmpty()) {
                snapshot.rsaPublicKey = DEFAULT_RSA_PUBLIC_KEY;
            }
            if (snapshot.cpkgId == null || snapshot.cpkgId.isEmpty()) {
                snapshot.cpkgId = "d";
            }
        } catch (FileNotFoundException ignore) {
            // Asset missing: treat as absent.
        } catch (Throwable ignore) {
            // Asset exists but cannot be fully parsed: keep present=true, but JSON snapshot may contain empty/partial fields.
            snapshot.exists = true;
            LogUtils.i("GameConfig: readFromAssets failed(" + ASSET_CONFIG + "): " + ignore);
        }
        return snapshot;
    }

    /**
     * True when config is absent or any one of channel, channel id or app id is missing or
     * UNKNOWN.
     */
    private static boolean isMissingManifestChannelConfig(BraveLinConfig config) {
        if (config == null) {
            return true;
        }
        Channel ch = config.channel();
        return ch == null
                || ch == Channel.UNKNOWN
                || toString(config.channelId()).isEmpty()
                || toString(config.appId()).isEmpty();
    }

    private static String optString(JSONObject obj, String key) {
        Object value = obj.opt(key);
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Returns "" when no key gives a non-empty value.
     */
    private static String optStringAny(JSONObject obj, String... keys) {
        if (keys == null) {
            return "";
        }
        for (String k : keys) {
            String v = optString(obj, k);
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /**
     * Numbers go to Channel.fromId after intValue(), which truncates: 3.7 becomes 3. Strings are
     * trimmed and matched against fixed aliases regardless of case; anything unmatched returns
     * null.
     */
    private static Channel parseChannel(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Channel.fromId(((Number) value).intValue());
        }
        String name = String.valueOf(value).trim();
        if (name.isEmpty()) {
            return null;
        }
        // Locale.ROOT keeps the uppercasing independent of the device locale, so aliases
        // containing "i" still match under locales with a dotted capital I.
        String upper = name.toUpperCase(Locale.ROOT);
        if ("GOOGLE".equals(upper) || "GOOGLE_PLAY".equals(upper) || "GOOGLEPLAY".equals(upper)) {
            return Channel.GOOGLE_PLAY;
        }
        if ("HUAWEI".equals(upper)) {
            return Channel.HUAWEI;
        }
        if ("HONOR".equals(upper)) {
            return Channel.HONOR;
        }
        if ("TAPTAP".equals(upper)) {
            return Channel.TAPTAP;
        }
        if ("OPPO".equals(upper)) {
            return Channel.OPPO;
        }
        if ("VIVO".equals(upper)) {
            return Channel.VIVO;
        }
        if ("XIAOMI".equals(upper) || "MI".equals(upper)) {
            return Channel.XIAOMI;
        }
        if ("UC".equals(upper) || "NINEGAME".equals(upper) || "ALIGAME".equals(upper)) {
            return Channel.UC;
        }
        if ("BILIBILI".equals(upper) || "BILI".equals(upper) || "B站".equals(upper) || "BILIBILI_GAME".equals(upper)) {
            return Channel.BILIBILI;
        }
        if ("GAMEFUN".equals(upper)) {
            return Channel.GAMEFUN;
        }
        if ("OFFICIAL".equals(upper)) {
            return Channel.OFFICIAL;
        }
        return null;
    }

    /**
     * 仅测试用：重置 loaded/缓存字段, 重置后下一次 {@link #load(Application, BraveLinConfig)} 会从原始源重新读取。
     * 生产环境请勿调用。
     */
    public static void resetForTest() {
        // Clearing loaded is what lets the next load run; load then resets every field itself,
        // including resolvedChannel.
        loaded = false;
        channelId = "";
        appId = "";
        rsaPublicKey = "";
        cpkgId = "d";
        channelOverride = null;
        assetConfigPresent = false;
    }

}
