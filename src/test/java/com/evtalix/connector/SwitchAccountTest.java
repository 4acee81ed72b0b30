package com.evtalix.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bravelin.channel.official.ui.OfficialLoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {

    @Test
    public void afterLogoutTheRecentAccountLogsInAgainWithItsKeptToken() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        JSONObject first = AppDriver.registerAndLogin(browser, "player2", "secret88");
        AppDriver.bridge(browser).callMethod("logout", "{}");
        AppDriver.awaitPageCall("SFGameLogoutOnSuccess", 20000);

        AppDriver.bridge(browser).callMethod("login", "{}");
        View screen = AppDriver.follow(OfficialLoginActivity.class).getWindow().getDecorView();
        AppDriver.press(screen, "最近登录账号");
        assertTrue(AppDriver.texts(screen).toString(), AppDriver.texts(screen).contains("player2（账号）"));
        AppDriver.press(screen, "player2（账号）");

        JSONObject again = new JSONObject(AppDriver.awaitPageCall("SFGameLoginOnSuccess", 2, 20000));
        assertEquals(first.getString("uid"), again.getString("uid"));
        assertEquals(first.getString("ltoken"), again.getString("ltoken"));
    }
}
