package com.bravelin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkDispatcherTest {

    private static final String URL_API = "https://h5.gamevendor.example/api/main-url";

    @Before
    public void server() throws Exception {
        StandInServer.start();
    }

    private static SFGameResponse<String> send(String url, HttpMethod method, boolean disableCache) {
        SFGameRequest request = new SFGameRequest();
        request.setUrl(url);
        request.setMethod(method);
        // With no retries, each failing send counts as one failure, so the loop of three reaches
        // the breaker's threshold exactly.
        request.setRetryCount(0);
        // As every caller in the SDK sends them.
        request.setSkipSignature(true);
        request.setSkipCommonParams(true);
        request.setDisableCache(disableCache);
        return NetworkDispatcher.dispatchResponse(request, String.class).execute();
    }

    @Test
    public void getIsAnsweredFromTheCacheUnlessTheRequestDisablesIt() {
        SFGameResponse<String> first = send(URL_API, HttpMethod.GET, false);
        assertEquals(200, first.httpCode);
        assertTrue(first.rawBody.contains("azGameUrl"));
        assertFalse(first.fromCache);
        // The same GET again is served from the cache; disabling the cache sends it to the server.
        assertTrue(send(URL_API, HttpMethod.GET, false).fromCache);
        assertFalse(send(URL_API, HttpMethod.GET, true).fromCache);
    }

    @Test
    public void hostOpensAfterThreeFailuresAndClosesOnTheFirstSuccessAfterTheWait() throws Exception {
        // Port 1 refuses the connection; the breaker counts per host, here the pay vendor's.
        NetworkConfig.setCircuitBreakerOpenMs(300);
        // Both URLs share a host, so failures on the first open the breaker for the second.
        String refused = "https://trans.payvendor.example:1/v1/x";
        String answered = "https://trans.payvendor.example/query/v1/transinfo";
        for (int i = 0; i < 3; i++) {
            SFGameResponse<String> failed = send(refused, HttpMethod.POST, true);
            assertEquals(-1, failed.code);
            assertEquals("connect", failed.errorType);
        }
        // The breaker is open, so this request is refused without being sent, with code -2 rather
        // than -1.
        assertEquals(-2, send(answered, HttpMethod.GET, true).code);

        Thread.sleep(350);
        // The wait has passed, so this request goes through and its success closes the breaker.
        assertEquals(200, send(answered, HttpMethod.GET, true).httpCode);
        // Closed again: the count starts over, so a new failure is sent, not refused.
        assertEquals(-1, send(refused, HttpMethod.POST, true).code);
        assertEquals(200, send(answered, HttpMethod.GET, true).httpCode);
    }
}
