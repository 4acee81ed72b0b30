/*
 * Holds the core library's startup settings: channel, expected package signature and dex hash,
 * native salt, channel and app ids, channel RSA public key, channel package id, main activity
 * class and the preload flag. Values come either from the chained Builder or from fromManifest,
 * which reads the application's meta-data Bundle through tolerant readers and feeds each result
 * into a fresh Builder. The Builder holds the defaults and normalises nulls, and build() copies
 * its fields into final fields.
 */
package com.bravelin.core.api;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.bravelin.core.log.LogUtils;

import java.util.Locale;

/**
 * 基础启动配置（渠道 / 包签名哈希 / Dex 哈希 / 核心库盐）。
 *
 * <p>完整性校验所需参数通过 Builder 传入。
 */
public final class BraveLinConfig {

    /**
     * Never null: the Builder starts at UNKNOWN and ignores a null channel.
     */
    private final Channel channel;
    private final byte[]  signature;
    /**
     * Null when built by hand without dexHash or when fromManifest stops before meta-data; once
     * meta-data is read, a missing key gives an empty string instead.
     */
    private final String  dexHash;
    private final int     nativeSalt;
    /**
     * These string fields are never null, because their setters turn null into an empty string and
     * cpkgId turns null or empty into "d".
     */
    private final String  channelId;
    private final String  appId;
    private final String  rsaPublicKey;
    private final String  cpkgId;
    private final String  mainActivityClassName;
    private final boolean preloadChannelServices;

    /**
     * Takes a snapshot of the Builder, so later Builder changes do not reach this instance, except
     * that the signature array is shared, not copied.
     */
    private BraveLinConfig(Builder b) {
        this.channel                 = b.channel;
        this.signature               = b.signature;
        this.dexHash                 = b.dexHash;
        this.nativeSalt              = b.nativeSalt;
        this.channelId               = b.channelId;
        this.appId                   = b.appId;
        this.rsaPublicKey            = b.rsaPublicKey;
        this.cpkgId                  = b.cpkgId;
        this.mainActivityClassName   = b.mainActivityClassName;
        this.preloadChannelServices  = b.preloadChannelServices;
    }

    public Channel channel()    { return channel; }
    public byte[]  signature()  { return signature; }
    public String  dexHash()    { return dexHash; }
    public int     nativeSalt() { return nativeSalt; }

    public String  channelId(){return channelId; }
    public String  appId(){return appId; }
    /** 渠道RSA公钥 */
    public String rsaPublicKey() { return rsaPublicKey; }
    /** 渠道包ID（未配置时为 "d"） */
    public String cpkgId() { return cpkgId; }
    /** 主 Activity 全限定类名 */
    public String mainActivityClassName() { return mainActivityClassName; }
    /** 是否进入游戏前预加载渠道服务（默认开启） */
    public boolean preloadChannelServices() { return preloadChannelServices; }

    public static Builder newBuilder() { return new Builder(); }

    /**
     * Returns a config in every case: a null application, absent meta-data or any exception all
     * fall back to what the Builder holds at that moment. The catch sits outside the per-key
     * reads, so a failure part way keeps the keys already applied and leaves the rest at their
     * defaults.
     */
    public static BraveLinConfig fromManifest(Application application) {
        Builder builder = newBuilder();
        if (application == null) {
            return builder.build();
        }
        try {
            PackageManager pm = application.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle md = (ai == null) ? null : ai.metaData;
            if (md == null) {
                LogUtils.i( "BraveLinConfig.fromManifest: meta-data missing");
                return builder.build();
            }
            builder.channel(parseChannel(md.get("bravelin_channel")));
            // Keys are tried in order, so the bravelin_ key wins over the shorter aliases when
            // several are present.
            builder.channelId(readStringAny(md, "bravelin_channel_id", "channel_id", "channelId"));
            builder.appId(readStringAny(md, "bravelin_app_id", "app_id", "appId"));
            builder.rsaPublicKey(readStringAny(md, "bravelin_rsa_public_key", "rsa_public_key", "rsaPublicKey"));
            builder.cpkgId(readStringAny(md, "bravelin_cpkg_id", "cpkg_id", "cpkgId"));
            builder.mainActivityClassName(readString(md, "bravelin_main_activity"));

            builder.dexHash(readString(md, "bravelin_dex_hash"));
            // The fallback equals the Builder default, so a missing or unparsable salt leaves the
            // salt unchanged.
            builder.nativeSalt(readInt(md, "bravelin_native_salt", 324508639));
            builder.preloadChannelServices(readBoolean(md, "bravelin_preload_services", true));
            // Applied only when decoding yields at least one byte, so a missing, empty or
            // malformed value keeps the Builder's null.
            byte[] sig = readBase64(md, "bravelin_signature");
            if (sig != null && sig.length > 0) {
                builder.signature(sig);
            }
            LogUtils.i( "BraveLinConfig.fromManifest: channel=" + builder.channel
                    + ", channelId=" + builder.channelId
                    + ", appId=" + builder.appId
                    + ", rsaKey=" + (builder.rsaPublicKey == null ? "" : builder.rsaPublicKey)
            );
        } catch (Throwable ignore) {
            LogUtils.i( "BraveLinConfig.fromManifest: read failed: " + ignore);
        }
        return builder.build();
    }


    /**
     * A missing key gives an empty string, never null; any other value is stringified and trimmed,
     * so an Integer 42 becomes "42" and " abc " becomes "abc".
     */
    private static String readString(Bundle md, String key) {
        Object v = md.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    /**
     * Returns the first key whose trimmed value is non-empty; a key that is present but blank is
     * skipped like a missing one, and if all are blank the result is empty.
     */
    private static String readStringAny(Bundle md, String... keys) {
        if (keys == null) return "";
        for (String key : keys) {
            String v = readString(md, key);
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    /**
     * A Number is narrowed with intValue, so a Float 3.9 gives 3; other values are parsed as
     * decimal text, and text that parseInt rejects, such as "0x10" or " 5", returns def.
     */
    private static int readInt(Bundle md, String key, int def) {
        try {
            Object v = md.get(key);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v != null) return Integer.parseInt(String.valueOf(v));
        } catch (Throwable ignore) {}
        return def;
    }

    /**
     * Accepts a Boolean, a Number (non-zero is true, so 2 gives true) or the text true, false, 1
     * or 0 in any case with surrounding spaces; anything else, such as "yes", returns def.
     */
    private static boolean readBoolean(Bundle md, String key, boolean def) {
        try {
            Object v = md.get(key);
            if (v instanceof Boolean) return (Boolean) v;
            if (v instanceof Number) return ((Number) v).intValue() != 0;
            if (v != null) {
                String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
                if ("true".equals(s) || "1".equals(s)) return true;
                if ("false".equals(s) || "0".equals(s)) return false;
            }
        } catch (Throwable ignore) {}
        return def;
    }

    /**
     * A missing or empty value and any decode failure both return null, so callers only test for
     * null or zero length.
     */
    private static byte[] readBase64(Bundle md, String key) {
        String v = readString(md, key);
        if (TextUtils.isEmpty(v)) return null;
        try {
            return Base64.decode(v, Base64.DEFAULT);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * A Number goes straight to Channel.fromId, so 6 gives XIAOMI and an unknown id gives UNKNOWN.
     * Text is matched by name only; a numeric string held as text, or any name not listed, ends as
     * UNKNOWN.
     */
    private static Channel parseChannel(Object value) {
        if (value == null) return Channel.UNKNOWN;
        if (value instanceof Number) return Channel.fromId(((Number) value).intValue());
        String name = String.valueOf(value).trim();
        if (name.isEmpty()) return Channel.UNKNOWN;
        String upper = name.toUpperCase(Locale.ROOT);
        if ("GOOGLE".equals(upper) || "GOOGLE_PLAY".equals(upper) || "GOOGLEPLAY".equals(upper)) return Channel.GOOGLE_PLAY;
        if ("HUAWEI".equals(upper)) return Channel.HUAWEI;
        if ("TAPTAP".equals(upper)) return Channel.TAPTAP;
        if ("OPPO".equals(upper)) return Channel.OPPO;
        if ("VIVO".equals(upper)) return Channel.VIVO;
        if ("XIAOMI".equals(upper) || "MI".equals(upper)) return Channel.XIAOMI;
        if ("UC".equals(upper) || "NINEGAME".equals(upper) || "ALIGAME".equals(upper)) return Channel.UC;
        if ("BILIBILI".equals(upper) || "BILI".equals(upper) || "B站".equals(upper) || "BILIBILI_GAME".equals(upper)) return Channel.BILIBILI;
        if ("GAMEFUN".equals(upper)) return Channel.GAMEFUN;
        if ("OFFICIAL".equals(upper)) return Channel.OFFICIAL;
        return Channel.UNKNOWN;
    }


    /**
     * Plain mutable holder of the defaults, with no synchronisation; every setter returns this so
     * that calls can be chained before build().
     */
    public static final class Builder {

        private Channel channel = Channel.UNKNOWN;
        private byte[] signature = null;
        private String dexHash = null;
        private int nativeSalt = 324508639;
        private String channelId = "";
        private String appId = "";
        private String rsaPublicKey = "";
        private String cpkgId = "d";
        private String mainActivityClassName = "";
        private boolean preloadChannelServices = true;

        private Builder() {
        }

        public Builder channel(Channel channel) {
            // A null channel is ignored rather than stored, keeping the previous value.
            if (channel != null) this.channel = channel;
            return this;
        }

        /** 预期包签名。 */
        public Builder signature(byte[] signature) {
            this.signature = signature;
            return this;
        }

        /** 预期 Dex 哈希。 */
        public Builder dexHash(String dexHash) {
            this.dexHash = dexHash;
            return this;
        }

        /** 核心库校验所用的盐。 */
        public Builder nativeSalt(int salt) {
            this.nativeSalt = salt;
            return this;
        }

        /** 渠道号 */
        public Builder channelId(String channelId) {
            this.channelId = channelId == null ? "" : channelId;
            return this;
        }

        /** 应用ID */
        public Builder appId(String appId) {
            this.appId = appId == null ? "" : appId;
            return this;
        }

        /** 渠道RSA公钥 */
        public Builder rsaPublicKey(String rsaPublicKey) {
            this.rsaPublicKey = rsaPublicKey == null ? "" : rsaPublicKey;
            return this;
        }

        /** 渠道包ID（空值时回退为 "d"） */
        public Builder cpkgId(String cpkgId) {
            // Null and empty both fall back to "d", but a blank string such as " " is kept as is.
            if (cpkgId == null || cpkgId.isEmpty()) {
                this.cpkgId = "d";
            } else {
                this.cpkgId = cpkgId;
            }
            return this;
        }

        /** 主 Activity 全限定类名 */
        public Builder mainActivityClassName(String className) {
            this.mainActivityClassName = className == null ? "" : className;
            return this;
        }

        /** 进入游戏前预加载渠道服务（默认开启） */
        public Builder preloadChannelServices(boolean enabled) {
            this.preloadChannelServices = enabled;
            return this;
        }

        public BraveLinConfig build() {
            return new BraveLinConfig(this);
        }
    }
}
