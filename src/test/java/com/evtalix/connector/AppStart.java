package com.evtalix.connector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The start command (README): starts the stand-in server, opens the app from the launcher as a
 * person would, agrees to the privacy dialog and prints what each screen shows and the address
 * the game page loads, then the page's init and the crash reporter's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        SplashActivity splash = AppDriver.openApp();
        System.out.println("== SplashActivity");
        Dialog privacy = AppDriver.latestDialog();
        System.out.println("privacy dialog: " + AppDriver.texts(privacy.getWindow().getDecorView()));
        String html = shadowOf(AppDriver.webView(privacy.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        System.out.println("privacy text: " + html.replaceAll("(?s)<style.*?</style>|<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        System.out.println("pressing 同意");
        BrowserActivity browser = AppDriver.agreeAndEnter(splash);
        System.out.println("== " + browser.getComponentName().getClassName());
        System.out.println("game page loads: " + shadowOf(AppDriver.webView(browser.browserView)).getLastLoadedUrl());
        // No game page runs here; in its place the start calls the bridge as the page's init does.
        System.out.println("page calls SFGame.callMethod(\"init\")");
        AppDriver.bridge(browser).callMethod("init", "{}");
        System.out.println("page gets SFGameInitOnSuccess(" + AppDriver.awaitPageCall("SFGameInitOnSuccess", 20000) + ")");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains("STBuglyLog")) System.out.println("log: " + item.msg);
        }
        StandInServer.stop();
    }
}
