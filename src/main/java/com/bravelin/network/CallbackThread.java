package com.bravelin.network;

/**
 * 回调线程。
 * 用于指定请求回调在主线程还是后台线程执行。
 */
public enum CallbackThread {
    /** 在主线程执行回调。 */
    MAIN,
    /** 在后台线程执行回调。 */
    BACKGROUND
}
