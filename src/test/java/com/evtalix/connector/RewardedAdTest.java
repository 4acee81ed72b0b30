package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Test
    public void aConfiguredPlacementPlaysToTheEndAndRewards() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        AppDriver.bridge(browser).callMethod("showToBidWindMillAd", "{}");

        JSONObject finish = new JSONObject(AppDriver.awaitPageCall("SFGameShowToBidWindMillAdOnFinish", 20000));
        assertEquals("DONE", finish.getString("result"));
        assertEquals(1, AppDriver.pageCalls("SFGameShowToBidWindMillAdOnStart").size());
    }
}
