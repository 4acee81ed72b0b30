package com.evtalix.connector;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.bravelin.channel.official.core.OfficialSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePhoneTest {

    @Test
    public void theBoundPhoneChangesWithTheNewPhonesSmsCode() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        String uid = AppDriver.phoneLogin(browser, "13800138000").getString("uid");
        View screen = AppDriver.openAccountCenter(browser);
        AppDriver.press(screen, "绑定手机号");
        AppDriver.press(screen, "更换手机号");
        AppDriver.type(screen, "请输入您的手机号", "13900139000");
        AppDriver.press(screen, "下一步");
        String code = AppDriver.awaitSmsCode("13900139000", "bind");

        // Picks a code sure to differ from the real one: if the real code is 000000 it types
        // 111111, otherwise 000000.
        AppDriver.type(screen, "请输入验证码", code.equals("000000") ? "111111" : "000000");
        AppDriver.press(screen, "确认");
        AppDriver.idleUntil(() -> "验证码错误或已失效".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
        assertEquals("13800138000", StandInServer.ACCOUNTS.get(uid).get("phone"));
        assertEquals("13800138000", OfficialSession.get().getBoundPhone());

        AppDriver.type(screen, "请输入验证码", code);
        AppDriver.press(screen, "确认");
        // Waits for both the server record and the personal-center screen, so the session check
        // after it runs only once the change has landed.
        AppDriver.idleUntil(() -> "13900139000".equals(StandInServer.ACCOUNTS.get(uid).get("phone"))
                && AppDriver.find(screen, "个人中心") != null, 20000);
        assertEquals("13900139000", StandInServer.ACCOUNTS.get(uid).get("phone"));
        assertEquals("13900139000", OfficialSession.get().getBoundPhone());
    }
}
