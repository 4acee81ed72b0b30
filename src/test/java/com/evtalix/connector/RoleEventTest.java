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
public class RoleEventTest {

    private static Map<String, String> roleReport() {
        for (Map<String, String> request : StandInServer.REQUESTS) {
            if ("/v1/role".equals(request.get("path"))) return request;
        }
        return null;
    }

    @Test
    public void enteringTheGameReportsTheRoleWithTheLoginToken() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        JSONObject login = AppDriver.registerAndLogin(browser, "roleplayer", "secret88");
        // A player enters a moment after logging in; the SDK allows 10 requests a second to one
        // host, and the login's run-log burst shares the role report's host.
        AppDriver.idleUntil(() -> false, 1000);
        AppDriver.bridge(browser).callMethod("reportRoleEvent", "{\"roleEvent\":\"ENTER\",\"roleId\":\"r-7\","
                + "\"roleName\":\"勇者\",\"zoneId\":\"s1\",\"zoneName\":\"一区\",\"roleLevel\":12}");

        AppDriver.idleUntil(() -> roleReport() != null, 20000);
        Map<String, String> report = roleReport();
        assertTrue(String.valueOf(StandInServer.REQUESTS), report != null);
        assertEquals("enter", report.get("event"));
        assertEquals(login.getString("ltoken"), report.get("ltoken"));
        JSONObject role = new JSONObject(report.get("role_data"));
        assertEquals("r-7", role.getString("role_id"));
        assertEquals(login.getString("uid"), role.getString("openid"));
    }
}
