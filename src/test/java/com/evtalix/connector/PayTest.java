package com.evtalix.connector;

import static org.junit.Assert.assertTrue;

import com.bravelin.channel.official.ui.OfficialPayWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Test
    public void anOrderPaidOnThePayPageReportsSuccessWhenThePageCloses() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        AppDriver.registerAndLogin(browser, "payer1", "secret88");
        AppDriver.bridge(browser).callMethod("pay", "{\"prepareId\":\"P-100\",\"productName\":\"60 钻石\",\"amount\":\"6\"}");

        OfficialPayWebActivity payPage = AppDriver.follow(OfficialPayWebActivity.class);
        Map<String, String> order = null;
        // Finds the order by prepare_id; the loop keeps the last match it sees.
        for (Map<String, String> o : StandInServer.ORDERS.values()) {
            if ("P-100".equals(o.get("prepare_id"))) order = o;
        }
        // The billing stand-in never pays; here the test plays the payer.
        order.put("trans_status", "paid");
        // Closing the page is what leads to the result check, so the order is marked paid before
        // this line.
        payPage.onBackPressed();

        String result = AppDriver.awaitPageCall("SFGamePayOnSuccess", 20000);
        assertTrue(result, result.contains("P-100"));
    }
}
