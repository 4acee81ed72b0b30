package com.evtalix.connector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.bravelin.channel.official.wxapi.OfficialWXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

/** WeChat is not here: the test installs its package name and answers as it would. */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Presses 微信登录 on the login screen and returns the state in the WeChat authorization the app opened. */
    private String pressWechatLogin(View screen) {
        AppDriver.press(screen, "微信登录");
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals("open.weixin.qq.com", auth.getData().getHost());
        return auth.getData().getQueryParameter("state");
    }

    /** WeChat's answer to <package>.wxapi.WXEntryActivity, then its hand-back to the game's activity. */
    private void wechatAnswers(BrowserActivity browser, int errCode, String errStr, String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        resp.code = code;
        resp.state = state;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.content = "weixin://sendresp?appid=wxstandin20001";
        MMessageActV2.send(app, args);
        Intent toEntry = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        assertEquals(app.getPackageName() + ".wxapi.WXEntryActivity", toEntry.getComponent().getClassName());
        assertEquals(OfficialWXEntryActivity.class.getName(),
                app.getPackageManager().resolveActivity(toEntry, 0).activityInfo.targetActivity);
        Robolectric.buildActivity(OfficialWXEntryActivity.class, toEntry).setup();

        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        browser.onNewIntent(back);
    }

    @Test
    public void wechatSignInLogsInAndACancelReachesThePage() throws Exception {
        BrowserActivity browser = AppDriver.openGame();
        AppDriver.installApp("com.tencent.mm");

        String state = pressWechatLogin(AppDriver.openLoginScreen(browser));
        wechatAnswers(browser, BaseResp.ErrCode.ERR_USER_CANCEL, null, null, state);
        AppDriver.awaitPageCall("SFGameLoginOnCancel", 20000);

        // A person takes longer to try again than the SDK's 800 ms guard against double calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        state = pressWechatLogin(AppDriver.openLoginScreen(browser));
        // A refusal reaches the page in WeChat's own words, apostrophe and all.
        wechatAnswers(browser, BaseResp.ErrCode.ERR_AUTH_DENIED, "the user didn't allow it", null, state);
        assertEquals("-2:the user didn't allow it", AppDriver.awaitPageCall("SFGameLoginOnError", 20000));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = AppDriver.openLoginScreen(browser);
        state = pressWechatLogin(screen);
        // The user takes longer than the SDK's 8 s wait in WeChat, with the login screen stopped.
        AppDriver.followed.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        AppDriver.followed.restart().resume();
        wechatAnswers(browser, BaseResp.ErrCode.ERR_OK, null, "wx-code-1", state);
        JSONObject login = AppDriver.enterRealName(screen);
        // The stand-in made one account for the WeChat user behind that code.
        assertEquals("wx-code-1", StandInServer.ACCOUNTS.get(login.getString("uid")).get("wechat"));
    }
}
