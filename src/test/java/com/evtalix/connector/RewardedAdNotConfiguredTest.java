package com.evtalix.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdNotConfiguredTest {

    @Test
    @SuppressWarnings("unchecked")
    public void withoutAnAdConfigTheAdEndsInError() throws Exception {
        StandInServer.start();
        ((Map<String, Object>) StandInServer.APPS.get("20001").get("channel_conf")).remove("ad_configs");
        BrowserActivity browser = AppDriver.openGame();
        AppDriver.bridge(browser).callMethod("showToBidWindMillAd", "{}");

        JSONObject finish = new JSONObject(AppDriver.awaitPageCall("SFGameShowToBidWindMillAdOnFinish", 20000));
        assertEquals("ERROR", finish.getString("result"));
        assertTrue(AppDriver.pageCalls("SFGameShowToBidWindMillAdOnStart").isEmpty());
    }
}
