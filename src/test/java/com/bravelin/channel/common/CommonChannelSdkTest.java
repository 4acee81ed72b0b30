package com.bravelin.channel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravelin.api.init.InitResult;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.service.DynamicConfigCenter;
import com.evtalix.connector.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CommonChannelSdkTest {

    @Before
    public void setUp() throws Exception {
        // The server is started before the SDK is initialized, so the SDK's requests are answered.
        StandInServer.start();
        BraveLinSDK.init((Application) RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashPreloadGetsInitDataAndCachesTheChannelConfig() {
        // awaitInit idles the main looper for up to 20 seconds. It returns the InitResult, or a
        // "code:message" string on error, which the assertion message below then shows.
        Object result = AppDriver.awaitInit(cb -> BraveLinSDK.preloadSdkInit(null, cb));
        assertTrue(String.valueOf(result), result instanceof InitResult);
        assertEquals(200, ((InitResult) result).code);
        assertTrue(String.valueOf(((InitResult) result).data.get("api_cfg")).contains("privacy_policy"));
        // The channel config came encrypted with the session key that init sent as skey.
        assertTrue(String.valueOf(DynamicConfigCenter.getChannelConfData().get("ad_configs")).contains("standin-reward-20001"));
    }
}
