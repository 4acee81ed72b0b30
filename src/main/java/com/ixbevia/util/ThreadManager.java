package com.ixbevia.util;

import com.bravelin.core.util.MainThread;

/**
 * Moves work onto the main thread for the bridge, whose calls arrive on the WebView's thread.
 */
public class ThreadManager {

    private static final ThreadManager INSTANCE = new ThreadManager();

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public void runOnMainThread(Runnable runnable) {
        MainThread.runOnMain(runnable);
    }
}
