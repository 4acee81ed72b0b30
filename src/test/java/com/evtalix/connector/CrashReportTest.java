package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void theChannelConfigsBuglyIdReachesCrashReport() {
        AppDriver.openGame();
        AppDriver.idleUntil(() -> "standin-bugly-20001".equals(CrashReport.getAppID()), 20000);
        assertEquals("standin-bugly-20001", CrashReport.getAppID());
    }
}
