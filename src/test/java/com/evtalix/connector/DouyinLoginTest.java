package com.evtalix.connector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Douyin is not here: the test installs its package name and answers as its sign-in would. */
@RunWith(RobolectricTestRunner.class)
public class DouyinLoginTest {

    @Test
    public void douyinSignInReturnsThroughTheCallbackSchemeAndLogsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrowserActivity browser = AppDriver.openGame();
        AppDriver.installApp("com.ss.android.ugc.aweme");
        View screen = AppDriver.openLoginScreen(browser);
        AppDriver.press(screen, "抖音登录");
        Uri auth = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("open.douyin.com", auth.getHost());

        // Douyin signs the user in and sends the browser to the redirect address with a code.
        Uri callback = Uri.parse(auth.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("code", "dy-code-1")
                .appendQueryParameter("state", auth.getQueryParameter("state")).build();
        Intent back = new Intent(Intent.ACTION_VIEW, callback).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(BrowserActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        browser.onNewIntent(back);

        JSONObject login = AppDriver.enterRealName(screen);
        // The stand-in made one account for the Douyin user behind that code.
        assertEquals("dy-code-1", StandInServer.ACCOUNTS.get(login.getString("uid")).get("douyin"));
    }
}
