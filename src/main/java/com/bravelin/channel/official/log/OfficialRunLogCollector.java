package com.bravelin.channel.official.log;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.channel.official.OfficialEndpoints;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.core.OfficialRequestUtil;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.RunLogReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 官方渠道运行日志（漏斗）上报：init / login / pay / role 各阶段与 SDK 页面埋点，发往 RUN_LOG 接口。
 * Entries reported before {@link #start()} wait and are sent then, in order, one at a time on a
 * daemon thread, as the channel's other logs are posted (OfficialTfLogReporter.postLog). Failures
 * are only logged.
 */
public final class OfficialRunLogCollector implements RunLogReporter {

    private static final OfficialRunLogCollector INSTANCE = new OfficialRunLogCollector();

    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sfgame-runlog-sender");
        t.setDaemon(true);
        return t;
    });
    private final List<Runnable> pending = new ArrayList<>();
    private boolean started;
    private boolean initLaunchStarted;
    private boolean initCallStarted;
    private boolean initLaunchDone;
    /** A login flow runs from the login call to its done or error report. */
    private boolean loginFlowOpen;
    /** The role stage starts once per login. */
    private boolean roleStarted;

    private OfficialRunLogCollector() {
    }

    public static OfficialRunLogCollector get() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (Runnable r : pending) {
            sender.execute(r);
        }
        pending.clear();
    }

    @Override
    public void report(int runType, String scene, String point, int status, String errorMessage) {
        // Scene and point are sent in lower case; entries without them are dropped.
        if (TextUtils.isEmpty(scene) || TextUtils.isEmpty(point)) {
            return;
        }
        final String s = scene.toLowerCase(Locale.ROOT);
        final String p = point.toLowerCase(Locale.ROOT);
        final String err = errorMessage == null ? "" : errorMessage;
        Runnable send = () -> send(runType, s, p, status, err);
        synchronized (this) {
            if (started) {
                sender.execute(send);
            } else {
                pending.add(send);
            }
        }
    }

    public void reportSdk(String scene, String point, int status, String errorMessage) {
        report(RUN_TYPE_SDK, scene, point, status, errorMessage);
    }

    public void reportInitLaunchStartOnce() {
        synchronized (this) {
            if (initLaunchStarted) return;
            initLaunchStarted = true;
        }
        reportSdk("init", "launch", STATUS_START, "");
    }

    public void reportInitCallStartOnce() {
        synchronized (this) {
            if (initCallStarted) return;
            initCallStarted = true;
        }
        reportSdk("init", "call", STATUS_START, "");
    }

    public void reportInitCallDoing() {
        reportSdk("init", "call", STATUS_DOING, "");
    }

    public void reportInitCallDone() {
        reportSdk("init", "call", STATUS_DONE, "");
    }

    public void reportInitCallError(String errorMessage) {
        reportSdk("init", "call", STATUS_ERROR, errorMessage);
    }

    public void reportInitLaunchDoneOnce() {
        synchronized (this) {
            if (initLaunchDone) return;
            initLaunchDone = true;
        }
        reportSdk("init", "launch", STATUS_DONE, "");
    }

    public void beginLoginFlowIfNeeded() {
        synchronized (this) {
            if (loginFlowOpen) return;
            loginFlowOpen = true;
        }
        reportSdk("login", "login", STATUS_START, "");
    }

    public void reportLoginDoingIfNeeded() {
        synchronized (this) {
            if (!loginFlowOpen) return;
        }
        reportSdk("login", "login", STATUS_DOING, "");
    }

    public void reportLoginErrorIfNeeded(String errorMessage) {
        synchronized (this) {
            if (!loginFlowOpen) return;
            loginFlowOpen = false;
        }
        reportSdk("login", "login", STATUS_ERROR, errorMessage);
    }

    /** Only closes a flow that a login call opened; other login successes report nothing. */
    public void reportLoginDoneIfNeeded() {
        synchronized (this) {
            if (!loginFlowOpen) return;
            loginFlowOpen = false;
            roleStarted = false;
        }
        reportSdk("login", "login", STATUS_DONE, "");
    }

    public void reportPayStart() {
        reportSdk("pay", "pay", STATUS_START, "");
    }

    public void reportPayDoing() {
        reportSdk("pay", "pay", STATUS_DOING, "");
    }

    public void reportPayUndone() {
        reportSdk("pay", "pay", STATUS_UNDONE, "");
    }

    public void reportPayError(String errorMessage) {
        reportSdk("pay", "pay", STATUS_ERROR, errorMessage);
    }

    public void reportPayDone() {
        reportSdk("pay", "pay", STATUS_DONE, "");
    }

    public void reportRoleStartIfNeeded() {
        synchronized (this) {
            if (roleStarted) return;
            roleStarted = true;
        }
        reportSdk("role", "role", STATUS_START, "");
    }

    private void send(int runType, String scene, String point, int status, String errorMessage) {
        try {
            Context app = BraveLinSDK.getApp();
            if (app == null) {
                LogUtils.w("OfficialRunLogCollector skip: app context missing, " + scene + "/" + point);
                return;
            }
            String sdkVer = OfficialSdk.getConfig() == null ? "1.1.1" : OfficialSdk.getConfig().sdkVer;
            Map<String, String> body = OfficialRequestUtil.buildCommonParams(app, sdkVer);
            body.put("run_type", String.valueOf(runType));
            body.put("e_scene", scene);
            body.put("e_point", point);
            body.put("e_status", String.valueOf(status));
            OfficialRequestUtil.putIfNotEmpty(body, "e_errmsg", errorMessage);
            OfficialRequestUtil.putIfNotEmpty(body, "ltoken", OfficialSession.get().getToken());
            body.put("sign", OfficialRequestUtil.buildSign(body));
            body.put("sign_type", "md5");

            OfficialTfLogReporter.postLog(OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.RUN_LOG), body, sdkVer);
        } catch (Throwable tr) {
            LogUtils.w("OfficialRunLogCollector send failed: " + scene + "/" + point + ", tr=" + tr);
        }
    }
}
