package com.evtalix.connector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;
import com.bravelin.channel.official.ui.OfficialLoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.StandInServer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Drives the app the way a person does: opens it from the launcher, answers the splash's privacy
 * dialog and follows the activity it starts. Used by the start command and the tests.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The game's activity, as the splash started it. */
    private static ActivityController<BrowserActivity> game;

    /** The activity that follow last opened. */
    public static ActivityController<? extends Activity> followed;

    /** Runs the main looper, moving its clock on, until done holds or timeoutMs of real time pass. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the stand-in server (stubs/server), then opens the app from the launcher. */
    public static SplashActivity openApp() {
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the button showing text inside the dialog's views. */
    public static void press(Dialog dialog, String text) {
        press(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Presses the control showing text: the view itself, the nearest parent that takes clicks, or
     * the list item it sits in.
     */
    public static void press(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no " + text + " in " + texts(root));
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)
                && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        idleUntil(() -> true, 0);
    }

    /** Types text into the field whose hint is hint. */
    public static void type(View root, String hint, String text) {
        EditText field = field(root, hint);
        if (field == null) throw new AssertionError("no field " + hint);
        field.setText(text);
    }

    private static EditText field(View root, String hint) {
        if (root instanceof EditText && hint.contentEquals(String.valueOf(((EditText) root).getHint()))) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page's side of the bridge: what the page's script calls as SFGame. */
    public static SDKFunction bridge(BrowserActivity browser) {
        return (SDKFunction) shadowOf(webView(browser.browserView)).getJavascriptInterface("SFGame");
    }

    /** Waits until the page has been called with name, and returns that call's argument. */
    public static String awaitPageCall(String name, long timeoutMs) {
        return awaitPageCall(name, 1, timeoutMs);
    }

    /** Waits for the nth call (from 1) to the page under name, and returns its argument. */
    public static String awaitPageCall(String name, int nth, long timeoutMs) {
        idleUntil(() -> pageCalls(name).size() >= nth, timeoutMs);
        List<String> calls = pageCalls(name);
        if (calls.size() < nth) throw new AssertionError("the page got no " + name + " #" + nth + "; it got " + pageCalls());
        return calls.get(nth - 1);
    }

    /** The arguments of the calls to the page under name, oldest first, read as the page's script reads them. */
    public static List<String> pageCalls(String name) {
        List<String> out = new ArrayList<>();
        for (String call : pageCalls()) {
            if (!call.startsWith(name + "(")) continue;
            try {
                out.add(new JSONArray("[" + call.substring(name.length() + 1, call.length() - 1) + "]").getString(0));
            } catch (JSONException e) {
                throw new AssertionError("not a call with one string: " + call, e);
            }
        }
        return out;
    }

    /** Opens the app, lets the page call init, and returns the game's activity. */
    public static BrowserActivity openGame() {
        BrowserActivity browser = agreeAndEnter(openApp());
        bridge(browser).callMethod("init", "{}");
        awaitPageCall("SFGameInitOnSuccess", 20000);
        return browser;
    }

    /**
     * From the page's login: ticks the agreement, registers user on the official login screen and
     * fills in the real name it asks for. Returns the page's SFGameLoginOnSuccess payload.
     */
    public static JSONObject registerAndLogin(BrowserActivity browser, String user, String password) throws Exception {
        View screen = openLoginScreen(browser);
        press(screen, "账号登录");
        press(screen, "快速注册");
        type(screen, "请输入账号（需以字母开头）", user);
        type(screen, "请输入数字字母特殊字符组合密码", password);
        press(screen, "注册");
        return enterRealName(screen);
    }

    /**
     * A new account has no real name yet: fills in the real-name screen that comes before the
     * game. Returns the page's SFGameLoginOnSuccess payload.
     */
    public static JSONObject enterRealName(View screen) throws Exception {
        idleUntil(() -> find(screen, "实名登记") != null, 20000);
        type(screen, "请输入您的真实姓名", "张三");
        type(screen, "请输入您的身份证号码", "11010519491231002X");
        press(screen, "确认");
        return new JSONObject(awaitPageCall("SFGameLoginOnSuccess", 20000));
    }

    /** From the page's login: logs phone in with the SMS code the stand-in sent, as a new account. */
    public static JSONObject phoneLogin(BrowserActivity browser, String phone) throws Exception {
        View screen = openLoginScreen(browser);
        press(screen, "手机登录");
        type(screen, "请输入手机号", phone);
        press(screen, "下一步");
        // Six digits submit by themselves.
        type(screen, "请输入验证码", awaitSmsCode(phone, "login"));
        return enterRealName(screen);
    }

    /** The code the stand-in last sent to phone for purpose. */
    public static String awaitSmsCode(String phone, String purpose) {
        AtomicReference<String> code = new AtomicReference<>();
        idleUntil(() -> {
            for (Map<String, String> sms : StandInServer.SMS.values()) {
                if (phone.equals(sms.get("phone")) && purpose.equals(sms.get("vcode_type"))) code.set(sms.get("code"));
            }
            return code.get() != null;
        }, 20000);
        if (code.get() == null) throw new AssertionError("no " + purpose + " code to " + phone);
        return code.get();
    }

    /** After login: taps the floating window's logo, then its 账号 entry, and returns the account center. */
    public static View openAccountCenter(BrowserActivity browser) {
        // On a device the game's activity pauses under the login screen and resumes when it
        // closes, which is when the floating window attaches; here it has to be told.
        game.pause().resume();
        ShadowWindowManagerImpl windows = Shadow.extract(browser.getSystemService(Context.WINDOW_SERVICE));
        GridView menu = null;
        for (View window : windows.getViews()) {
            if (menu == null) menu = first(window, GridView.class);
        }
        if (menu == null) throw new AssertionError("no floating window");
        View logo = ((ViewGroup) menu.getParent()).getChildAt(0);
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleUntil(() -> true, 0);
        press(menu, "账号");
        return follow(OfficialLoginActivity.class).getWindow().getDecorView();
    }

    /** Lets Android's package manager know an app of that name, with a signature, as if installed. */
    public static void installApp(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /** The page's login: opens the official login screen and ticks its agreement box. */
    public static View openLoginScreen(BrowserActivity browser) {
        bridge(browser).callMethod("login", "{}");
        View screen = follow(OfficialLoginActivity.class).getWindow().getDecorView();
        ((ViewGroup) find(screen, "我已详细阅读并同意").getParent()).getChildAt(0).performClick();
        return screen;
    }

    /** Opens the activity the app last asked to start, as Android would. */
    public static <T extends Activity> T follow(Class<T> type) {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        followed = controller;
        return controller.get();
    }

    /** Agrees to the privacy dialog and follows the splash into the activity it starts. */
    public static BrowserActivity agreeAndEnter(SplashActivity splash) {
        press(latestDialog(), "同意");
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) throw new AssertionError("the splash started nothing");
        game = Robolectric.buildActivity(BrowserActivity.class, next).setup();
        return game.get();
    }

    public static WebView webView(View root) {
        return first(root, WebView.class);
    }

    /** The first view of type in the tree. */
    private static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    /** Runs call with an init callback and waits for the result: an InitResult or "code:message". */
    public static Object awaitInit(Consumer<IInitService.Callback> call) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        call.accept(new IInitService.Callback() {
            @Override
            public void onSuccess(InitResult result) {
                outcome.set(result);
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                outcome.set(code + ":" + message);
            }
        });
        idleUntil(() -> outcome.get() != null, 20000);
        return outcome.get();
    }

    /** The calls the native side made into the page, such as "SFGameInitOnSuccess('{...}')". */
    public static List<String> pageCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            String marker = "evaluateJavascript:javascript:";
            int at = item.msg == null ? -1 : item.msg.indexOf(marker);
            if (at >= 0) calls.add(item.msg.substring(at + marker.length()));
        }
        return calls;
    }
}
