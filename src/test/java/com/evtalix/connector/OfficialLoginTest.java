package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfficialLoginTest {

    @Test
    public void anAccountRegisteredOnTheLoginScreenLogsTheGameIn() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        JSONObject result = AppDriver.registerAndLogin(browser, "player1", "secret88");
        // The page gets the uid and the token that the server issued for that account.
        String uid = result.getString("uid");
        assertEquals("player1", StandInServer.ACCOUNTS.get(uid).get("user_name"));
        // TOKENS is keyed by token and maps each token to its uid.
        assertEquals(uid, StandInServer.TOKENS.get(result.getString("ltoken")));
    }
}
