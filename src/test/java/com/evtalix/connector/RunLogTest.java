package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RunLogTest {

    private static List<String> initFunnel() {
        List<String> steps = new ArrayList<>();
        for (Map<String, String> request : StandInServer.REQUESTS) {
            if ("/v1/runlog".equals(request.get("path")) && "init".equals(request.get("e_scene"))) {
                steps.add(request.get("e_point") + ":" + request.get("e_status"));
            }
        }
        return steps;
    }

    @Test
    public void theOfficialChannelReportsTheInitFunnelInOrderOnce() {
        BrowserActivity browser = AppDriver.openGame();
        // A second init, past the 800 ms guard, adds its call steps but not the once-per-launch
        // ones.
        AppDriver.idleUntil(() -> false, 1000);
        AppDriver.bridge(browser).callMethod("init", "{}");
        AppDriver.awaitPageCall("SFGameInitOnSuccess", 2, 20000);
        AppDriver.idleUntil(() -> initFunnel().size() >= 7, 20000);
        assertEquals(Arrays.asList("launch:1", "call:1", "call:2", "call:4", "launch:4", "call:2", "call:4"), initFunnel());
    }
}
