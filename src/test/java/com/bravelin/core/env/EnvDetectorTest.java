package com.bravelin.core.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.bravelin.core.BraveLinSDK;
import com.bravelin.network.HttpMethod;
import com.bravelin.network.NetworkDispatcher;
import com.bravelin.network.SFGameRequest;
import com.bravelin.security.EnvironmentDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EnvDetectorTest {

    @Test
    public void afterStartRequestsTakingCommonParamsCarryTheEnvironmentSignals() throws Exception {
        StandInServer.start();
        Application app = (Application) RuntimeEnvironment.getApplication();
        BraveLinSDK.init(app);

        SFGameRequest request = new SFGameRequest();
        request.setUrl("https://h5.gamevendor.example/api/main-url");
        // Only the signature is skipped, so the common parameters, which carry the environment
        // signals, are still added.
        request.setSkipSignature(true);
        request.setMethod(HttpMethod.GET);
        NetworkDispatcher.dispatchResponse(request, String.class).execute();

        // execute() returns only once the request is done, so the last recorded request is this
        // one.
        Map<String, String> sent = StandInServer.REQUESTS.get(StandInServer.REQUESTS.size() - 1);
        Map<String, Object> here = EnvironmentDetector.collect(app).toMap();
        // The recorded parameters are strings, so the collected values are turned into strings
        // before they are compared.
        assertEquals(String.valueOf(here.get("riskScore")), sent.get("riskScore"));
        assertEquals(String.valueOf(here.get("fingerprint")), sent.get("fingerprint"));
        assertEquals(String.valueOf(here.get("adbEnabled")), sent.get("adbEnabled"));
        // The debug and hook values are only checked for presence, not compared.
        assertNotNull(sent.get("debug"));
        assertNotNull(sent.get("hook"));
    }
}
