package com.evtalix.connector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravelin.api.init.IInitService;
import com.bravelin.api.init.InitResult;

import org.robolectric.Robolectric;
import standin.StandInServer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        View button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no button " + text);
        button.performClick();
        idleUntil(() -> true, 0);
    }

    /** Agrees to the privacy dialog and follows the splash into the activity it starts. */
    public static BrowserActivity agreeAndEnter(SplashActivity splash) {
        press(latestDialog(), "同意");
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) throw new AssertionError("the splash started nothing");
        return Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
    }

    public static WebView webView(View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View find(View root, String text) {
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
