package com.evtalix.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashAsksForConsentThenOpensTheGame() {
        SplashActivity splash = AppDriver.openApp();
        Dialog privacy = AppDriver.latestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(AppDriver.texts(privacy.getWindow().getDecorView()).contains("适龄提示和隐私政策"));

        BrowserActivity browser = AppDriver.agreeAndEnter(splash);
        assertTrue(splash.isFinishing());
        assertEquals(BrowserActivity.class.getName(), browser.getComponentName().getClassName());
        String loaded = shadowOf(AppDriver.webView(browser.browserView)).getLastLoadedUrl();
        // The address that SDKConfig.requestGameUrl stored at the splash, with a fresh ts.
        assertTrue(loaded, loaded.matches("https://h5\\.gamevendor\\.example/main/index\\.html\\?ts=\\d+"));
    }
}
