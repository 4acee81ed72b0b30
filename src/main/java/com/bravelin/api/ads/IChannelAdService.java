/*
 * Channel ad hook: init with a context, showAd returns a boolean and reports through the shared
 * IAdsService.AdCallback, then onDestroy.
 */
package com.bravelin.api.ads;

import android.app.Activity;
import android.content.Context;

/**
 * 渠道广告接入抽象。
 */
public interface IChannelAdService {

    void init(Context activity);

    boolean showAd(Activity activity, IAdsService.AdCallback callback);

    void onDestroy();
}
