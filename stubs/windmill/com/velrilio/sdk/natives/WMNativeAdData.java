package com.velrilio.sdk.natives;

import com.velrilio.sdk.WindMillError;

/** STAND-IN: a native ad's data and its media callbacks; only the types are used here. */
public class WMNativeAdData {

    public interface NativeADMediaListener {
        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();

        void onVideoError(WindMillError error);

        void onVideoLoad();
    }

    public interface NativeADMediaListenerExt extends NativeADMediaListener {
        void onVideoProgressUpdate(long current, long total);
    }
}
