/*
 * Sends the page's exitDialog call from a separate thread, as the bridge would, and checks that a
 * confirm-exit dialog is then showing.
 */
package com.evtalix.connector;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    @Test
    public void thePageAsksBeforeTheGameCloses() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        // The page's calls arrive on the WebView's bridge thread, not the main thread.
        Thread bridgeThread = new Thread(() -> AppDriver.bridge(browser).callMethod("exitDialog", "{}"));
        bridgeThread.start();
        bridgeThread.join();
        // Joining only waits for the call to hand its work to the main thread; idling the main
        // looper runs that work, so the dialog exists before it is read.
        AppDriver.idleUntil(() -> true, 0);

        Dialog exit = AppDriver.latestDialog();
        assertTrue(exit.isShowing());
        assertTrue(AppDriver.texts(exit.getWindow().getDecorView()).contains("确定要退出游戏吗？"));
    }
}
