package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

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
        JSONObject result = AppDriver.phoneLogin(browser, "13800138000");
        assertEquals("13800138000", StandInServer.ACCOUNTS.get(result.getString("uid")).get("phone"));
    }
}
