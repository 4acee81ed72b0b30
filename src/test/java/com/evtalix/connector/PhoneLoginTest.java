package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @Test
    public void theSmsCodeSentToAPhoneLogsItIn() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        View screen = AppDriver.openLoginScreen(browser);
        AppDriver.press(screen, "手机登录");
        AppDriver.type(screen, "请输入手机号", "13800138000");
        AppDriver.press(screen, "下一步");

        AppDriver.idleUntil(() -> !StandInServer.SMS.isEmpty(), 20000);
        Map<String, String> sms = StandInServer.SMS.values().iterator().next();
        assertEquals("13800138000", sms.get("phone"));
        // Six digits submit by themselves.
        AppDriver.type(screen, "请输入验证码", sms.get("code"));

        AppDriver.idleUntil(() -> AppDriver.find(screen, "实名登记") != null, 20000);
        AppDriver.type(screen, "请输入您的真实姓名", "李四");
        AppDriver.type(screen, "请输入您的身份证号码", "110105194912310021");
        AppDriver.press(screen, "确认");

        JSONObject result = new JSONObject(AppDriver.awaitPageCall("SFGameLoginOnSuccess", 20000));
        assertEquals("13800138000", StandInServer.ACCOUNTS.get(result.getString("uid")).get("phone"));
    }
}
