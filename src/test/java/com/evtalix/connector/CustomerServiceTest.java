/*
 * Has the page ask for customer service and checks that the page is told it opened. It then
 * follows the started web activity and checks its title text and the address it loaded, which
 * carries app_id 20001.
 */
package com.evtalix.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bravelin.channel.official.ui.OfficialWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    @Test
    public void thePageOpensTheCustomerServicePageFromInitData() {
        BrowserActivity browser = AppDriver.openGame();
        AppDriver.bridge(browser).callMethod("contactCustomerService", "{}");
        assertEquals("{\"opened\":true}", AppDriver.awaitPageCall("SFGameContactCustomerServiceOnResult", 20000));

        // The page's result is checked first; follow then opens the activity that was queued to
        // start, waiting if it has not been queued yet.
        OfficialWebActivity page = AppDriver.follow(OfficialWebActivity.class);
        assertTrue(AppDriver.texts(page.getWindow().getDecorView()).contains("联系客服"));
        String loaded = shadowOf(AppDriver.webView(page.getWindow().getDecorView())).getLastLoadedUrl();
        assertEquals("https://sdkapi.gamevendor.example/kf?app_id=20001", loaded);
    }
}
