package com.velrilio.sdk;

import android.content.Context;

/**
 * STAND-IN for the ad SDK's entry point (no registry serves it; ads are not rebuilt here). It
 * only remembers the app id it was started with; see WMRewardAd for what an ad does.
 */
public class WindMillAd {

    private static final WindMillAd SHARED = new WindMillAd();
    private volatile String appId = "";

    public static String getVersion() {
        return "stand-in";
    }

    public static WindMillAd sharedAds() {
        return SHARED;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
    }

    public void setDebugEnable(boolean enable) {
    }

    public void startWithAppId(Context context, String appId) {
        this.appId = appId == null ? "" : appId;
    }

    /** The app id given to startWithAppId, or "" before that. */
    public String getAppId() {
        return appId;
    }
}
