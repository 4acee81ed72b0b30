/*
 * Relays video playback callbacks to an optional media listener, tracks the play state, and
 * periodically reports progress on the main thread to listeners that implement the extended
 * progress interface. Start, pause, resume, completion and error calls move the state and start or
 * cancel a runnable that reposts itself. That runnable takes progress from values pushed through
 * onVideoProgressUpdate or polls an IVideoInfoFormChannel, and notifyProgressUpdate drops repeated
 * positions before forwarding. State and progress live in atomic fields, and destroy stops the
 * polling and releases the listener, the channel and the ad data.
 */
package com.velrilio.sdk.natives;

import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class WMNativeAdMediaListenerWrapper {

    // 播放状态
    private enum PlayState {
        IDLE, PLAYING, PAUSED, COMPLETED
    }

    // 默认更新间隔（毫秒）
    private static final int DEFAULT_UPDATE_INTERVAL = 1000;
    // 最小更新间隔（毫秒）
    private static final int MIN_UPDATE_INTERVAL = 500;

    // 更新间隔（毫秒）
    private int progressUpdateInterval = DEFAULT_UPDATE_INTERVAL;

    // 主线程Handler
    private Handler handler;

    // 原始监听器
    private WMNativeAdData.NativeADMediaListener nativeADMediaListener;
    // 原生广告数据
    private WeakReference<WMNativeAdData> adDataRef;

    // 播放状态
    private final AtomicReference<PlayState> playState = new AtomicReference<>(PlayState.IDLE);
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);

    // 进度更新相关
    private final AtomicLong videoDuration = new AtomicLong(-1);
    private final AtomicLong currentPosition = new AtomicLong(0);
    private final AtomicLong startTime = new AtomicLong(0);
    private final AtomicLong accumulatedPauseTime = new AtomicLong(0);
    private final AtomicLong lastPauseTime = new AtomicLong(0);

    // 标记是否由渠道自己更新进度
    private boolean isChannelSelfUpdateProgress = false;

    // 渠道自己实现的接口
    private IVideoInfoFormChannel videoInfoFormChannel;

    // 标记渠道自己实现的接口是否需要更新进度
    private boolean isChannelSelfInterFaceUpdateProgress = false;

    // 记录上一次通知的进度，用于判断是否需要重复通知
    private long lastNotifiedPosition = -1;

    public void setVideoInfoFormChannel(IVideoInfoFormChannel videoInfoFormChannel) {
        // The flag follows whether a channel is given, and together with
        // isChannelSelfUpdateProgress it decides whether pause and resume change the state.
        this.isChannelSelfInterFaceUpdateProgress = videoInfoFormChannel != null;
        this.videoInfoFormChannel = videoInfoFormChannel;
    }


    // 进度更新Runnable
    private Runnable progressRunnable;

    public WMNativeAdMediaListenerWrapper(WMNativeAdData adData) {
        init(adData, null);
    }

    public WMNativeAdMediaListenerWrapper(WMNativeAdData adData, WMNativeAdData.NativeADMediaListener nativeADMediaListener) {
        init(adData, nativeADMediaListener);
    }

    private void init(WMNativeAdData adData, WMNativeAdData.NativeADMediaListener nativeADMediaListener) {
        this.adDataRef = new WeakReference<>(adData);
        this.nativeADMediaListener = nativeADMediaListener;
        // Bound to the main looper, so the progress runnable and the progress callbacks run on the
        // UI thread whichever thread builds the wrapper.
        this.handler = new Handler(Looper.getMainLooper());
        initProgressRunnable();
    }

    public void setNativeADMediaListener(WMNativeAdData.NativeADMediaListener nativeADMediaListener) {
        this.nativeADMediaListener = nativeADMediaListener;
    }

    // 初始化进度更新Runnable
    private void initProgressRunnable() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                boolean destroyed = isDestroyed.get();
                PlayState currentState = playState.get();

                // The runnable reposts itself only while PLAYING and not destroyed, so any move
                // away from PLAYING ends the loop on its next run.
                if (!destroyed && currentState == PlayState.PLAYING) {
                    // 确保videoDuration有效
                    long currentDuration = videoDuration.get();
                    // Returning without reposting stops the loop until startProgressUpdate is
                    // called again with a positive duration.
                    if (currentDuration <= 0) {
                        WMLogUtil.e("WMNativeAdMediaListenerWrapper updateProgress duration is invalid: " + currentDuration);
                        return;
                    }
                    try {
                        updateProgress();

                        // 继续延迟执行
                        if (!isDestroyed.get() && playState.get() == PlayState.PLAYING) {
                            handler.postDelayed(this, progressUpdateInterval);
                        }
                    } catch (Exception e) {
                        WMLogUtil.e("WMNativeAdMediaListenerWrapper progress update is abnormal: " + e.getMessage());
                        // Any exception stops the loop and sets IDLE, so a later onVideoStart
                        // resets position and duration and starts over.
                        stopProgressUpdate();
                        playState.set(PlayState.IDLE);
                    }
                } else {
                    WMLogUtil.d("WMNativeAdMediaListenerWrapper initProgressRunnable destroyed: " + destroyed + ", currentState: " + currentState);
                }
            }
        };
    }

    // 更新进度
    private void updateProgress() {
        PlayState currentState = playState.get();

        // Pushed progress takes precedence over polling the channel.
        if (isChannelSelfUpdateProgress) {
            notifyProgressUpdate(currentPosition.get(), videoDuration.get());
            return;
        }
        // 从渠道获取实际进度（如果渠道支持）
        long duration = videoDuration.get();
        if (videoInfoFormChannel != null) {
            long channelDuration = videoInfoFormChannel.getVideoDuration();
            // A channel duration of zero or below keeps the stored duration.
            if (channelDuration > 0) {
                videoDuration.set(channelDuration);
                duration = channelDuration;
            }
            long progress = videoInfoFormChannel.getVideoProgress();
            // Negative progress reports nothing on this tick, but the runnable still reposts.
            if (progress >= 0) {
                currentPosition.set(progress);
                // Reaching the duration ends the loop: progress 15000 with duration 15000 sets
                // IDLE, the value 15000 is still reported, and the runnable then skips reposting.
                if (progress >= duration) {
                    playState.set(PlayState.IDLE);
                }
                notifyProgressUpdate(progress,duration);
                return;
            }
        }
    }

    // 通知进度更新
    private void notifyProgressUpdate(long current, long total) {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper notifyProgressUpdate called, current: " + current + ", duration: " + total + ", isChannelSelfUpdateProgress: " + isChannelSelfUpdateProgress + ", isChannelSelfInterFaceUpdateProgress: " + isChannelSelfInterFaceUpdateProgress);
        if (nativeADMediaListener == null) {
            return;
        }

        // 防止重复通知相同的进度
        if (current == lastNotifiedPosition) {
            return;
        }

        // The marker is updated before the type check, so it advances even when the listener lacks
        // the extended interface.
        lastNotifiedPosition = current;

        // 检查是否实现了扩展接口
        if (nativeADMediaListener instanceof WMNativeAdData.NativeADMediaListenerExt) {
            ((WMNativeAdData.NativeADMediaListenerExt) nativeADMediaListener).onVideoProgressUpdate(current, total);
        }
    }

    // 开始播放
    public void onVideoStart(long duration) {
        PlayState currentState = playState.get();

        // A start after IDLE or COMPLETED clears the old position and duration, while a start
        // during PAUSED or PLAYING keeps them; currentState still holds the value read before this
        // reset.
        if (currentState == PlayState.IDLE || currentState == PlayState.COMPLETED) {
            resetState();
        }
        // 保存视频总时长
        videoDuration.set(duration);

        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoStart called: videoDuration=" + duration);


        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoStart();
        }
        // When a channel supplies progress, the state goes straight to PLAYING and polling
        // restarts, but startProgressUpdate posts nothing if the duration passed in is not
        // positive.
        if (isChannelSelfUpdateProgress || isChannelSelfInterFaceUpdateProgress) {
            playState.set(PlayState.PLAYING);
            startProgressUpdate();
            return;
        }
        // 如果之前是暂停状态，则调用恢复方法
        if (currentState == PlayState.PAUSED) {
            onVideoResume();
            return;
        }
        // 如果当前不是播放状态，则开始播放
        if (currentState != PlayState.PLAYING) {
            playState.set(PlayState.PLAYING);
            startTime.set(System.currentTimeMillis());
            startProgressUpdate();
        }
    }

    // 暂停播放
    public void onVideoPause() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoPause called");

        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoPause();
        }
        // With neither channel source the state stays as it is, so only the listener learns of the
        // pause.
        if (!isChannelSelfUpdateProgress && !isChannelSelfInterFaceUpdateProgress) {
            return;
        }
        playState.set(PlayState.PAUSED);
        stopProgressUpdate();
    }

    // 恢复播放
    public void onVideoResume() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoResume called");

        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoResume();
        }
        if (!isChannelSelfUpdateProgress && !isChannelSelfInterFaceUpdateProgress) {
            return;
        }
        playState.set(PlayState.PLAYING);
        startProgressUpdate();
    }

    // 播放完成
    public void onVideoCompleted() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoCompleted called");

        // A repeated completion is ignored until the state changes again, so the listener gets
        // onVideoCompleted once per completed play.
        if (playState.get() == PlayState.COMPLETED) {
            return;
        }

        playState.set(PlayState.COMPLETED);
        stopProgressUpdate();

        // 确保进度达到最大值
        if (currentPosition.get() != videoDuration.get()) {
            currentPosition.set(videoDuration.get());
            notifyProgressUpdate(currentPosition.get(), videoDuration.get());
        }

        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoCompleted();
        }
    }

    // 播放错误
    public void onVideoError(WindMillError windMillError) {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoError called");

        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoError(windMillError);
        }
        // Setting IDLE means the next onVideoStart resets the position and duration.
        playState.set(PlayState.IDLE);
        stopProgressUpdate();
    }

    // 视频加载完成
    public void onVideoLoad() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper onVideoLoad called");

        if (nativeADMediaListener != null) {
            nativeADMediaListener.onVideoLoad();
        }
    }

    // 外部渠道传进来的进度
    public void onVideoProgressUpdate(long current, long total) {
        // A new total, including the first push after a reset, restarts polling; a push with the
        // same total only stores the position, and the running loop reports it on its next tick.
        if (videoDuration.get() != total) {
            videoDuration.set(total);
            startProgressUpdate();
        }
        currentPosition.set(current);
        playState.set(PlayState.PLAYING);
        isChannelSelfUpdateProgress = true;
    }

    // 启动进度更新
    private void startProgressUpdate() {
        // 在开始进度更新前验证videoDuration
        long duration = videoDuration.get();

        if (duration <= 0) {
            WMLogUtil.e("WMNativeAdMediaListenerWrapper updateProgress duration is invalid: " + duration);
            return;
        }
        // Removing the pending run first keeps at most one runnable queued, so repeated starts do
        // not shorten the reporting interval.
        stopProgressUpdate();
        handler.post(progressRunnable);
    }

    // 停止进度更新
    private void stopProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
    }


    // 重置状态
    private void resetState() {
        currentPosition.set(0);
        accumulatedPauseTime.set(0);
        lastPauseTime.set(0);
        playState.set(PlayState.IDLE);
        videoDuration.set(-1);
    }

    // 销毁
    public void destroy() {
        WMLogUtil.d("WMNativeAdMediaListenerWrapper destroy called");
        // compareAndSet runs the teardown once, even if destroy is called twice or from two
        // threads.
        if (isDestroyed.compareAndSet(false, true)) {
            stopProgressUpdate();
            nativeADMediaListener = null;
            adDataRef.clear();
            // Also drops any other message or callback still queued on this handler.
            handler.removeCallbacksAndMessages(null);
            progressRunnable = null;
            videoInfoFormChannel = null;
        }
    }

    // 设置进度更新间隔
    public void setVideoProgressUpdateInterval(int interval) {
        // Values at or below 500 become 500, so 200 gives 500 while 750 stays 750.
        if (interval <= MIN_UPDATE_INTERVAL) {
            progressUpdateInterval = MIN_UPDATE_INTERVAL;
        } else {
            progressUpdateInterval = interval;
        }
    }

    // 由渠道提供视频时长与当前进度的接口
    public interface IVideoInfoFormChannel {
        /**
         * Read on each tick from the main thread; updateProgress ignores a duration of zero or
         * below and a negative progress.
         */
        long getVideoDuration();

        long getVideoProgress();
    }

    // 判断播放状态
    public boolean isPlaying() {
        return playState.get() == PlayState.PLAYING;
    }

    public boolean isPaused() {
        return playState.get() == PlayState.PAUSED;
    }

    public boolean isCompleted() {
        return playState.get() == PlayState.COMPLETED;
    }

    // 获取当前进度
    public long getCurrentPosition() {
        return currentPosition.get();
    }

    // 获取总时长
    public long getVideoDuration() {
        return videoDuration.get();
    }

    public boolean isDestroyed() {
        return isDestroyed.get();
    }
}
