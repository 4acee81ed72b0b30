package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @Test
    public void theSmsCodeSentToAPhoneLogsItIn() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        // A wrong code reaches the page as the server's reason, not as a missing token.
        View screen = AppDriver.openLoginScreen(browser);
        AppDriver.press(screen, "手机登录");
        AppDriver.type(screen, "请输入手机号", "13800138001");
        AppDriver.press(screen, "下一步");
        String code = AppDriver.awaitSmsCode("13800138001", "login");
        AppDriver.type(screen, "请输入验证码", code.equals("000000") ? "111111" : "000000");
        assertEquals("-2:验证码错误或已失效", AppDriver.awaitPageCall("SFGameLoginOnError", 20000));

        AppDriver.idleUntil(() -> false, 1000);
        JSONObject result = AppDriver.phoneLogin(browser, "13800138000");
        assertEquals("13800138000", StandInServer.ACCOUNTS.get(result.getString("uid")).get("phone"));
    }
}
