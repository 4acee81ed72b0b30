/*
 * Contract for an ad service. init takes a context plus a user info map, and the lifecycle hooks
 * forward pause, resume and destroy. showToBidWindMillAd reports through AdCallback, which sends
 * an AdResult code with a data string to onFinish.
 */
package com.bravelin.api.ads;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * bravelin-api 广告服务统一接口。
 */
public interface IAdsService {

    void init(Context activity, Map<String, String> userInfo);

    void setEnabled(boolean enabled);

    void setUserId(String userId);

    /**
     * 追踪事件
     *
     * @param eventName  事件名称
     * @param properties 事件属性
     */
    void trackEvent(String eventName, Map<String, Object> properties);

    void onPause();

    void onResume();

    void onDestroy();

    /**
     * 展示 ToBid WindMill 广告；默认不支持，返回 false。
     */
    default boolean showToBidWindMillAd(Activity activity, AdCallback callback) {
        // Implementations that don't override this return false without ever invoking the
        // callback.
        return false;
    }

    /**
     * 方法回调结果枚举类
     */
    enum AdResult {
        ERROR, UNDONE, DONE
    }

    interface AdCallback {
        /** 广告开始播放。 */
        default void onStart() {
        }

        void onFinish(AdResult code, String data);
    }
}
