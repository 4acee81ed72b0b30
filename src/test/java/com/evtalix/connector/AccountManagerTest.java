/*
 * Registers an account, opens the account center from the floating window and presses its account
 * management entry. It checks that the change-password and bind-phone texts appear.
 */
package com.evtalix.connector;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Test
    public void theAccountManagerOpensFromTheAccountCenter() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        AppDriver.registerAndLogin(browser, "manager1", "secret88");
        View screen = AppDriver.openAccountCenter(browser);
        AppDriver.press(screen, "账号管理");
        // The shown texts are the assertion message, so a failure lists what the screen did show.
        assertTrue(AppDriver.texts(screen).toString(), AppDriver.texts(screen).contains("修改密码"));
        assertTrue(AppDriver.texts(screen).toString(), AppDriver.texts(screen).contains("请绑定手机号"));
    }
}
