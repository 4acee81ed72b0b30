/*
 * Reacts to the host game's activity lifecycle for the official channel. On resume and on
 * configuration changes it refreshes the UI orientation. The floating window is attached when the
 * main activity resumes and detached on every pause. New intents carrying a third-party login
 * result are parsed and posted as sticky events. The back key shows an exit confirmation instead
 * of leaving at once.
 */
package com.bravelin.channel.official.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.bravelin.api.lifecycle.IHostLifecycle;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.model.OfficialThirdPartyAuthEvent;
import com.bravelin.channel.official.ui.OfficialFloatingWindowManager;
import com.bravelin.channel.official.ui.OfficialTipsDialogHelper;
import com.bravelin.core.api.BraveLinConfig;
import com.bravelin.core.event.SecureEventBus;
import com.bravelin.core.lifecycle.HostLifecycleDispatcher;

public class OfficialHostLifecycle implements IHostLifecycle {
    /**
     * The exit dialog currently on screen; its dismiss listener resets this to null so the next
     * back press can show a new one.
     */
    private Dialog exitDialog;
    /**
     * Last resolved main activity class name, empty until resolved; volatile so a value written on
     * one thread is seen by the others.
     */
    private volatile String mainActivityClassName = "";

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
        OfficialUiOrientation.updateFromActivity(activity);
        OfficialSdk.onAppResume();
        // Any other activity resuming detaches the window, so it shows only over the main
        // activity.
        if (shouldAttachFloating(activity)) {
            OfficialFloatingWindowManager.get().attach(activity);
        } else {
            OfficialFloatingWindowManager.get().detach();
        }
    }

    @Override
    public void onPause(Activity activity) {
        OfficialFloatingWindowManager.get().detach();
        OfficialSdk.onAppPause();
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
        // HostLifecycleDispatcher passes only the main activity here.
        OfficialFloatingWindowManager.get().destroy();
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // Intents not meant for third-party login, and those whose parse returns null, are
        // ignored.
        if (!OfficialThirdPartyAuthParser.shouldHandle(intent)) {
            return;
        }
        OfficialThirdPartyAuthEvent event = OfficialThirdPartyAuthParser.parse(intent);
        if (event == null) {
            return;
        }
        SecureEventBus.postSticky(event);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OfficialUiOrientation.updateFromActivity(activity);
        OfficialFloatingWindowManager.get().onConfigurationChanged();
    }

    /**
     * Returns false only for a null or finishing activity; otherwise the press is consumed, even
     * when showConfirm returns no dialog.
     */
    @Override
    public boolean onBackPressed(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // Repeated presses while the dialog is up do nothing, so at most one exit dialog exists at
        // a time.
        if (exitDialog != null && exitDialog.isShowing()) {
            return true;
        }
        exitDialog = OfficialTipsDialogHelper.showConfirm(
                activity,
                null,
                "您确定立即退出游戏吗？",
                "暂不",
                "立即退出",
                null,
                () -> {
                    // Re-checked because the activity may already be finishing by the time the
                    // user confirms.
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
        );
        if (exitDialog != null) {
            Window window = exitDialog.getWindow();
            if (window != null) {
                window.setDimAmount(0.6f);
            }
            exitDialog.setOnDismissListener(dialog -> exitDialog = null);
        }
        return true;
    }

    /**
     * True only when the activity's class name equals the resolved main name exactly; an
     * unresolved name means the window is never attached.
     */
    private boolean shouldAttachFloating(Activity activity) {
        if (activity == null) {
            return false;
        }
        String mainName = resolveMainActivityClassName(activity);
        if (TextUtils.isEmpty(mainName)) {
            return false;
        }
        return TextUtils.equals(activity.getClass().getName(), mainName);
    }

    /**
     * Resolution order: the dispatcher's current name, which also refreshes the cache; then the
     * cached value; then the manifest's configured name, normalized against the package. Any
     * exception, or no name found, yields "".
     */
    private String resolveMainActivityClassName(Activity activity) {
        try {
            String runtimeMain = HostLifecycleDispatcher.currentMainActivityName();
            if (!TextUtils.isEmpty(runtimeMain)) {
                if (!TextUtils.equals(mainActivityClassName, runtimeMain)) {
                    mainActivityClassName = runtimeMain;
                }
                return runtimeMain;
            }
            String cached = mainActivityClassName;
            if (!TextUtils.isEmpty(cached)) {
                return cached;
            }
            Application app = activity.getApplication();
            BraveLinConfig cfg = BraveLinConfig.fromManifest(app);
            String configured = cfg == null ? "" : cfg.mainActivityClassName();
            String normalized = normalizeClassName(app, configured);
            if (!TextUtils.isEmpty(normalized)) {
                mainActivityClassName = normalized;
                return normalized;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Example with package com.game: ".Main" gives com.game.Main, "Main" gives com.game.Main, and
     * "a.b.Main" is kept as is, since a dot anywhere but the start marks a full name.
     */
    private String normalizeClassName(Application app, String value) {
        if (app == null || TextUtils.isEmpty(value)) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.startsWith(".")) {
            return app.getPackageName() + trimmed;
        }
        if (!trimmed.contains(".")) {
            return app.getPackageName() + "." + trimmed;
        }
        return trimmed;
    }
}
