/*
 * Wraps the WindMill reward-video SDK in a process-wide singleton. config starts the SDK with an
 * app id and stores the placement id. showToBidWindMillAd creates a rewarded ad per call and loads
 * it. Listener events then drive the flow: load success triggers show, the reward event records
 * hasReward, and close maps it to DONE or UNDONE. Load, show or play failures report ERROR. Within
 * the listener, a per-call AtomicBoolean lets only the first terminal event reach onFinish, and
 * each terminal path clears rewardAd.
 */
package com.bravelin.channel.ads.sigmob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bravelin.api.ads.IAdsService;
import com.bravelin.core.log.LogUtils;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.reward.WMRewardAd;
import com.velrilio.sdk.reward.WMRewardAdListener;
import com.velrilio.sdk.reward.WMRewardAdRequest;
import com.velrilio.sdk.reward.WMRewardInfo;

import java.util.concurrent.atomic.AtomicBoolean;

final class STAdManager {
    private static final String TAG = "SigmobAdsService";
    /**
     * Created lazily with double-checked locking; volatile so other threads see a fully built
     * instance.
     */
    private static volatile STAdManager instance;
    private final Context appContext;
    /**
     * Empty until config succeeds; while empty, every show ends at once with ERROR.
     */
    private volatile String adId = "";
    /**
     * Shared across shows: reset when a show starts, set by the reward event, read on close.
     */
    private volatile boolean hasReward;
    private volatile WMRewardAd rewardAd;

    private STAdManager(Context context) {
        this.appContext = context;
    }

    /**
     * Only the first caller's context is kept, as its application context; later contexts are
     * ignored, and a null context on the first call throws.
     */
    static STAdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (STAdManager.class) {
                if (instance == null) {
                    instance = new STAdManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * An empty appId or adId leaves the stored adId unchanged. adId is stored only after
     * startWithAppId returns normally. Exceptions are logged and rethrown, so the caller stays
     * uninitialized and tries again.
     */
    void config(String appId, String adId) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adId)) {
            LogUtils.w(TAG + " config skipped: appId/adId empty");
            return;
        }
        try {
            LogUtils.i(TAG + " init sdk version=" + WindMillAd.getVersion() + ", appId=" + appId + ", adId=" + adId);
            WindMillAd ads = WindMillAd.sharedAds();
            ads.setPersonalizedAdvertisingOn(true);
            ads.setDebugEnable(false);
            ads.startWithAppId(appContext, appId);
            this.adId = adId;
        } catch (Throwable tr) {
            LogUtils.w(TAG + " config failed: " + tr);
            throw tr;
        }
    }

    /**
     * Results arrive only through callback: ERROR right away for a null activity or an
     * unconfigured adId, otherwise after listener events.
     */
    void showToBidWindMillAd(final Activity activity, final IAdsService.AdCallback callback) {
        LogUtils.i(TAG + "准备播放广告" +activity);
        if (activity == null) {
            finish(callback, IAdsService.AdResult.ERROR, "activity is null");
            return;
        }
        if (TextUtils.isEmpty(this.adId)) {
            finish(callback, IAdsService.AdResult.ERROR, "adId not configured");
            return;
        }

        try {
            // Cleared so a reward from an earlier show cannot turn this show's close into DONE.
            hasReward = false;
            // Per-show guard: a play error followed by a close yields one ERROR, not ERROR then
            // UNDONE.
            final AtomicBoolean finished = new AtomicBoolean(false);
            WMRewardAdRequest request = new WMRewardAdRequest(adId, "", null);
            final WMRewardAd ad = new WMRewardAd(activity, request);
            rewardAd = ad;
            rewardAd.setRewardedAdListener(new WMRewardAdListener() {
                @Override
                public void onVideoAdLoadSuccess(String s) {
                    LogUtils.i(TAG + "加载广告成功"+s);
                    try {
                        // Uses the ad created for this show, not the shared field, which
                        // releaseAdRef or a later show may have changed since loading began.
                        if (ad.isReady()) {
                            LogUtils.i(TAG + "播放广告");
                            // Show happens inside the load callback; if it throws, the catch below
                            // reports ERROR.
                            ad.show(activity, null);
                        } else {
                            finishOnce(finished, callback, IAdsService.AdResult.ERROR, "ad not ready");
                            releaseAdRef();
                        }
                    } catch (Throwable tr) {
                        finishOnce(finished, callback, IAdsService.AdResult.ERROR, "show failed: " + tr.getMessage());
                        releaseAdRef();
                    }
                }

                @Override
                public void onVideoAdLoadError(WindMillError windMillError, String s) {
                    LogUtils.i(TAG + "加载广告失败"+(windMillError == null ? "unknown" : windMillError.getMessage()));
                    finishOnce(
                            finished,
                            callback,
                            IAdsService.AdResult.ERROR,
                            "load failed: " + (windMillError == null ? "unknown" : windMillError.getMessage()));
                    releaseAdRef();
                }

                @Override
                public void onVideoAdPlayStart(AdInfo adInfo) {
                    LogUtils.i(TAG + "开始播放广告");
                    // onStart bypasses the finished guard and can fire whatever the final result
                    // is.
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                @Override
                public void onVideoAdPlayError(WindMillError windMillError, String s) {
                    LogUtils.i(TAG + "播放广告失败"+(windMillError == null ? "unknown" : windMillError.getMessage()));
                    finishOnce(
                            finished,
                            callback,
                            IAdsService.AdResult.ERROR,
                            "play failed: " + (windMillError == null ? "unknown" : windMillError.getMessage()));
                    releaseAdRef();
                }

                @Override
                public void onVideoAdPlayEnd(AdInfo adInfo) {
                    LogUtils.i(TAG + "播放广告完成");
                }

                @Override
                public void onVideoAdClicked(AdInfo adInfo) {
                    LogUtils.i(TAG + "广告被点击");
                }

                @Override
                public void onVideoRewarded(AdInfo adInfo, WMRewardInfo rewardInfo) {
                    // Null reward info counts as no reward; a later reward event overwrites the
                    // earlier value.
                    hasReward = rewardInfo != null && rewardInfo.isReward();
                    LogUtils.i(TAG + "可以发放奖励"+hasReward);
                }

                @Override
                public void onVideoAdClosed(AdInfo adInfo) {
                    LogUtils.i(TAG + "广告被关闭");
                    // Close is the only path to DONE or UNDONE: a true reward then close gives
                    // DONE, and a close with no reward event gives UNDONE.
                    finishOnce(finished, callback, hasReward ? IAdsService.AdResult.DONE : IAdsService.AdResult.UNDONE, null);
                    releaseAdRef();
                }

            });
            // Load outcomes come back only through the listener, which is set before this call.
            rewardAd.loadAd();
        } catch (Throwable tr) {
            // Uses finish rather than finishOnce because this catch covers setup or loadAd
            // throwing, not listener events.
            finish(callback, IAdsService.AdResult.ERROR, "show failed: " + tr.getMessage());
            releaseAdRef();
        }
    }

    private void releaseAdRef() {
        rewardAd = null;
    }

    /**
     * compareAndSet admits exactly one caller per guard, even when events race on different
     * threads.
     */
    private static void finishOnce(
            AtomicBoolean finished,
            final IAdsService.AdCallback callback,
            final IAdsService.AdResult result,
            final String error) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        finish(callback, result, error);
    }

    /**
     * A null callback drops the result; exceptions from onFinish are swallowed so they cannot
     * escape into listener code or the outer catch.
     */
    private static void finish(
            final IAdsService.AdCallback callback,
            final IAdsService.AdResult result,
            final String error) {
        if (callback == null) {
            return;
        }
        try {
            callback.onFinish(result, error);
        } catch (Throwable ignored) {

        }
    }
}
