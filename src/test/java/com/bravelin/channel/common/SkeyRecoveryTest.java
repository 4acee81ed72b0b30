package com.bravelin.channel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravelin.api.init.InitResult;
import com.bravelin.core.BraveLinSDK;
import com.evtalix.connector.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * In its own class, so its JVM has sent no skey before the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SkeyRecoveryTest {

    @Test
    public void aSessionTheServerDoesNotKnowIsRenewedThroughRefreshSkey() throws Exception {
        StandInServer.start();
        Application app = (Application) RuntimeEnvironment.getApplication();
        BraveLinSDK.init(app);
        // The server answers reset-skey; the client sends a new key and then the report again.
        Object result = AppDriver.awaitInit(cb -> CommonChannelSdk.reportDevice(app, null, cb));
        assertTrue(String.valueOf(result), result instanceof InitResult);
        assertEquals(200, ((InitResult) result).code);
    }
}
