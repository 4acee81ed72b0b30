/*
 * Immutable ad configuration holder. The constructor turns every null string argument into an
 * empty string, so all string fields can be read without null checks, and it stores the booleans
 * as given. empty() builds an all-blank instance, and isEmpty() looks only at adId.
 */
package com.bravelin.api.ads;

/**
 * 广告配置模型；null 字符串字段统一转为空串。
 */
public class AdConfigModel {
    public final String adId;
    public final String appId;
    public final String appKey;
    public final String appName;
    public final boolean isDebug;
    public final boolean isReward;
    public final boolean isLandscape;
    public final String advId;
    public final String advName;

    public AdConfigModel(
        String adId,
        String appId,
        String appKey,
        String appName,
        boolean isDebug,
        boolean isReward,
        boolean isLandscape,
        String advId,
        String advName
    ) {
        this.adId = adId == null ? "" : adId;
        this.appId = appId == null ? "" : appId;
        this.appKey = appKey == null ? "" : appKey;
        this.appName = appName == null ? "" : appName;
        this.isDebug = isDebug;
        this.isReward = isReward;
        this.isLandscape = isLandscape;
        this.advId = advId == null ? "" : advId;
        this.advName = advName == null ? "" : advName;
    }

    /**
     * Builds a fresh instance on each call rather than returning a shared constant.
     */
    public static AdConfigModel empty() {
        return new AdConfigModel("", "", "", "", false, false, false, "", "");
    }

    public boolean isEmpty() {
        // Only adId is checked, so a config with a blank adId but a filled appId or appKey still
        // counts as empty.
        return adId.isEmpty();
    }

    @Override
    public String toString() {
        return "AdConfig{adId=" + adId + ", appId=" + appId + ", appKey=" + appKey + ", appName=" + appName
            + ", isDebug=" + isDebug + ", isReward=" + isReward + ", isLandscape=" + isLandscape
            + ", advId=" + advId + ", advName=" + advName + "}";
    }
}
