package com.velrilio.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;

import java.util.Map;

/**
 * STAND-IN for a rewarded video ad. There is no ad network here: a load succeeds when the SDK was
 * started with an app id and the placement id is not empty, and fails otherwise. Shown, the ad
 * plays to its end at once: start, end, reward, close, in that order on the main thread, so the
 * caller's listener decides the result.
 */
public class WMRewardAd {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final WMRewardAdRequest request;
    private WMRewardAdListener listener;
    private boolean ready;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final String placement = request.placementId;
        final boolean known = !WindMillAd.sharedAds().getAppId().isEmpty() && !placement.isEmpty();
        MAIN.post(() -> {
            ready = known;
            if (known) {
                listener.onVideoAdLoadSuccess(placement);
            } else {
                listener.onVideoAdLoadError(new WindMillError("no ad for placement '" + placement + "'"), placement);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Activity activity, Map<String, Object> options) {
        if (!ready) {
            listener.onVideoAdPlayError(new WindMillError("ad not loaded"), request.placementId);
            return;
        }
        ready = false;
        final AdInfo info = new AdInfo();
        MAIN.post(() -> {
            listener.onVideoAdPlayStart(info);
            listener.onVideoAdPlayEnd(info);
            listener.onVideoRewarded(info, new WMRewardInfo(true));
            listener.onVideoAdClosed(info);
        });
    }
}
