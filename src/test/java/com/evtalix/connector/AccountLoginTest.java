/*
 * Registers an account from the page, logs out, then tries a wrong password and the right one on
 * the login screen. It expects an error text and no new login call for the wrong one, and the same
 * uid with a new ltoken for the right one.
 */
package com.evtalix.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Test
    public void aWrongPasswordIsShownAndTheRightOneLogsIn() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        JSONObject registered = AppDriver.registerAndLogin(browser, "player3", "secret88");
        // Logout goes through the bridge as the page's script would. Waiting for its success call
        // keeps the next login screen from opening too early.
        AppDriver.bridge(browser).callMethod("logout", "{}");
        AppDriver.awaitPageCall("SFGameLogoutOnSuccess", 20000);

        View screen = AppDriver.openLoginScreen(browser);
        AppDriver.press(screen, "账号登录");
        AppDriver.type(screen, "请输入账号", "player3");
        AppDriver.type(screen, "请输入密码", "wrong888");
        AppDriver.press(screen, "登录");
        AppDriver.idleUntil(() -> AppDriver.find(screen, "账号或密码错误") != null, 20000);
        // Still only the registration's login call, so the wrong password reached the page with
        // nothing.
        assertEquals(1, AppDriver.pageCalls("SFGameLoginOnSuccess").size());

        AppDriver.type(screen, "请输入密码", "secret88");
        AppDriver.press(screen, "登录");
        // Page calls accumulate in the log, so the second SFGameLoginOnSuccess is the one after
        // the right password.
        JSONObject again = new JSONObject(AppDriver.awaitPageCall("SFGameLoginOnSuccess", 2, 20000));
        assertEquals(registered.getString("uid"), again.getString("uid"));
        assertTrue(!registered.getString("ltoken").equals(again.getString("ltoken")));
    }
}
