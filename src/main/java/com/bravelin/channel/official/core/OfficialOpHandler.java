/*
 * Finds a server-issued operation map named op in a response and acts on its action string. Alert,
 * logout and exit post a dialog to the main thread, shown on the requesting Activity or else the
 * top Activity. Delete and del clear the cached and session pay data. The two reset-skey spellings
 * and stop-payprocess are only logged. resolveAction, resolveTips and the is* predicates read the
 * same node, so callers can test the op without triggering handleResponseOpIfNeeded.
 */
package com.bravelin.channel.official.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.ui.OfficialFloatingWindowManager;
import com.bravelin.channel.official.ui.OfficialTipsDialogHelper;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.lifecycle.LifecycleCenter;
import com.bravelin.core.log.LogUtils;

import java.util.Collections;
import java.util.Map;

public final class OfficialOpHandler {
    /**
     * Main-looper handler; every dialog and toast below is posted through it, so the public
     * methods can be called off the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Action names are matched by equalsAction after trimming and ignoring case; delete/del and
     * resetskey/reset-skey each count as one action.
     */
    private static final String ACTION_ALERT = "alert";
    private static final String ACTION_LOGOUT = "logout";
    private static final String ACTION_EXIT = "exit";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_DELETE_ALIAS = "del";
    private static final String ACTION_RESET_SKEY = "resetskey";
    private static final String ACTION_RESET_SKEY_LEGACY = "reset-skey";
    private static final String ACTION_STOP_PAYPROCESS = "stop-payprocess";

    private OfficialOpHandler() {
    }

    /**
     * Returns the trimmed action of the op node, or an empty string when there is no node, no
     * action key or only a blank value; non-string values go through String.valueOf.
     */
    public static String resolveAction(OfficialSdkResponse response) {
        Map<String, Object> op = findOpNode(response);
        if (op == null || op.isEmpty()) {
            return "";
        }
        String action = stringValue(op.get("action"));
        return TextUtils.isEmpty(action) ? "" : action.trim();
    }

    /**
     * The tips key wins, and tips: is read only when tips is missing or blank; the result is never
     * null.
     */
    public static String resolveTips(OfficialSdkResponse response) {
        Map<String, Object> op = findOpNode(response);
        if (op == null || op.isEmpty()) {
            return "";
        }
        String tips = stringValue(op.get("tips"));
        if (!TextUtils.isEmpty(tips)) {
            return tips;
        }
        // 兼容后端字段：tips:
        return stringValue(op.get("tips:"));
    }

    public static boolean isStopPayProcess(OfficialSdkResponse response) {
        return equalsAction(resolveAction(response), ACTION_STOP_PAYPROCESS);
    }

    public static boolean isResetSkey(OfficialSdkResponse response) {
        String action = resolveAction(response);
        return equalsAction(action, ACTION_RESET_SKEY) || equalsAction(action, ACTION_RESET_SKEY_LEGACY);
    }

    public static void handleResponseOpIfNeeded(OfficialSdkResponse response, String path) {
        handleResponseOpIfNeeded(response, path, null);
    }

    /**
     * context may be null or a non-Activity, in which case dialogs fall back to the top Activity.
     * Checks run in order: reset-skey and stop-payprocess return early, then alert, logout, exit
     * and delete; any other action only logs a warning.
     */
    public static void handleResponseOpIfNeeded(OfficialSdkResponse response, String path, Context context) {
        String action = resolveAction(response);
        if (TextUtils.isEmpty(action)) {
            LogUtils.i("OfficialOpHandler no-op path=" + path);
            return;
        }
        String tips = resolveTips(response);
        LogUtils.i("OfficialOpHandler detected path=" + path + " action=" + action + " tips=" + tips);
        if (equalsAction(action, ACTION_RESET_SKEY) || equalsAction(action, ACTION_RESET_SKEY_LEGACY)) {
            // skey 重置仅记录，不做运行时处理。
            LogUtils.i("OfficialOpHandler skip runtime handling for reset-skey path=" + path);
            return;
        }
        if (equalsAction(action, ACTION_STOP_PAYPROCESS)) {
            // stop-payprocess 仅记录，不做运行时处理。
            LogUtils.i("OfficialOpHandler skip runtime handling for stop-payprocess path=" + path);
            return;
        }

        if (equalsAction(action, ACTION_ALERT)) {
            postAlertDialog(context, tips);
            return;
        }
        if (equalsAction(action, ACTION_LOGOUT)) {
            postLogoutDialog(context, tips);
            return;
        }
        if (equalsAction(action, ACTION_EXIT)) {
            postExitDialog(context, tips);
            return;
        }
        if (equalsAction(action, ACTION_DELETE) || equalsAction(action, ACTION_DELETE_ALIAS)) {
            clearLocalPayTicket(path);
            return;
        }
        LogUtils.w("OfficialOpHandler ignore op action=" + action + " path=" + path);
    }

    /**
     * Search order is data.op, then content_obj.op, then channel_data.op, and the first value that
     * is a Map wins. For example, data = {op: "x", content_obj: {op: {action: alert}}} skips the
     * string op and returns the content_obj node.
     */
    private static Map<String, Object> findOpNode(OfficialSdkResponse response) {
        if (response == null || response.data == null || response.data.isEmpty()) {
            return null;
        }
        Map<String, Object> data = response.data;
        Object opObj = data.get("op");
        if (opObj instanceof Map) {
            return (Map<String, Object>) opObj;
        }
        Object contentObj = data.get("content_obj");
        if (contentObj instanceof Map) {
            Object nestedOp = ((Map<String, Object>) contentObj).get("op");
            if (nestedOp instanceof Map) {
                return (Map<String, Object>) nestedOp;
            }
        }
        Object channelDataObj = data.get("channel_data");
        // channel_data is taken from inside content_obj only when the top-level channel_data is
        // not a map.
        if (channelDataObj instanceof Map == false && contentObj instanceof Map) {
            Object nested = ((Map<String, Object>) contentObj).get("channel_data");
            if (nested instanceof Map) {
                channelDataObj = nested;
            }
        }
        if (channelDataObj instanceof Map) {
            Object channelOp = ((Map<String, Object>) channelDataObj).get("op");
            if (channelOp instanceof Map) {
                return (Map<String, Object>) channelOp;
            }
        }
        return null;
    }

    /**
     * Clears pay state in both the request cache and the session. The toast is skipped when there
     * is no live top Activity, but the clearing still happens.
     */
    private static void clearLocalPayTicket(String path) {
        OfficialRequestCache.get().setPayParams(Collections.<String, String>emptyMap());
        OfficialSession.get().updatePay(Collections.emptyMap());
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = LifecycleCenter.topActivity();
                if (activity != null && !activity.isFinishing()) {
                    Toast.makeText(activity, "支付票据已清理", Toast.LENGTH_SHORT).show();
                }
            }
        });
        LogUtils.i("OfficialOpHandler local pay ticket cleared, path=" + path);
    }

    /**
     * True only for the three actions that show a dialog; delete, reset-skey and stop-payprocess
     * never count as blocking.
     */
    public static boolean isBlockingAction(OfficialSdkResponse response) {
        String action = resolveAction(response);
        return equalsAction(action, ACTION_ALERT)
                || equalsAction(action, ACTION_LOGOUT)
                || equalsAction(action, ACTION_EXIT);
    }

    /**
     * With no usable Activity the logout runs at once without a dialog, so a logout result is
     * still reported; otherwise it runs when the single button is pressed.
     */
    private static void postLogoutDialog(Context requestContext, String tips) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = resolveDialogActivity(requestContext);
                if (activity == null || activity.isFinishing()) {
                    LogUtils.w("OfficialOpHandler logout dialog fallback: top activity unavailable");
                    performLogout();
                    return;
                }
                LogUtils.i("OfficialOpHandler show logout dialog activity=" + activity.getClass().getName());
                OfficialTipsDialogHelper.showSingleAction(activity,
                        null,
                        TextUtils.isEmpty(tips) ? "登录状态已失效，请重新登录" : tips,
                        "我知道了",
                        new OfficialTipsDialogHelper.Action() {
                            @Override
                            public void run() {
                                performLogout();
                            }
                        });
            }
        });
    }

    /**
     * Online reporting and token refresh are stopped before the login is cleared, then the
     * floating window is destroyed and code 0 is reported. If a step throws, the steps after it do
     * not run and code -2 is reported with the throwable.
     */
    private static void performLogout() {
        try {
            LogUtils.i("OfficialOpHandler performLogout start");
            OfficialSdk.stopOnlineReport();
            OfficialSdk.stopTokenRefresh();
            OfficialSession.get().clearLogin();
            OfficialFloatingWindowManager.get().destroy();
            BraveLinSDK.notifyLogoutResult(0, "ok", null);
            LogUtils.i("OfficialOpHandler performLogout done");
        } catch (Throwable tr) {
            LogUtils.w("OfficialOpHandler performLogout failed: " + tr);
            BraveLinSDK.notifyLogoutResult(-2, "logout failed", tr);
        }
    }

    /**
     * Unlike logout, a missing Activity drops the exit entirely. Non-empty tips get two full-width
     * spaces prepended as indentation.
     */
    private static void postExitDialog(Context requestContext, String tips) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = resolveDialogActivity(requestContext);
                if (activity == null || activity.isFinishing()) {
                    LogUtils.w("OfficialOpHandler exit dialog skipped: top activity unavailable");
                    return;
                }
                LogUtils.i("OfficialOpHandler show exit dialog activity=" + activity.getClass().getName());
                OfficialTipsDialogHelper.showSingleAction(activity,
                        null,
                        TextUtils.isEmpty(tips) ? "需要退出游戏" : ("　　" + tips),
                        "退出游戏",
                        new OfficialTipsDialogHelper.Action() {
                            @Override
                            public void run() {
                                // performExit checks the captured Activity again, since it may
                                // have finished between showing the dialog and the tap.
                                performExit(activity);
                            }
                        });
            }
        });
    }

    /**
     * The alert has no button action; the customizer sets the content text to start alignment and
     * vertical centering, and tips are indented as in the exit dialog.
     */
    private static void postAlertDialog(Context requestContext, String tips) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = resolveDialogActivity(requestContext);
                if (activity == null || activity.isFinishing()) {
                    LogUtils.w("OfficialOpHandler alert dialog skipped: top activity unavailable");
                    return;
                }
                LogUtils.i("OfficialOpHandler show alert dialog activity=" + activity.getClass().getName());
                OfficialTipsDialogHelper.showSingleAction(activity,
                        null,
                        TextUtils.isEmpty(tips) ? "操作提示" : ("　　" + tips),
                        "我知道了",
                        null,
                        new OfficialTipsDialogHelper.ContentCustomizer() {
                            @Override
                            public void apply(TextView contentView) {
                                contentView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            }
                        });
            }
        });
    }

    /**
     * finishAffinity finishes this Activity and those below it in its task that share its
     * affinity. If it throws, a plain finish of this Activity is tried, and any error from that is
     * swallowed.
     */
    private static void performExit(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            LogUtils.i("OfficialOpHandler performExit activity=" + activity.getClass().getName());
            activity.finishAffinity();
        } catch (Throwable tr) {
            LogUtils.w("OfficialOpHandler performExit failed: " + tr);
            try {
                activity.finish();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * A null on either side never matches; otherwise surrounding whitespace and case are ignored,
     * for example " Logout " matches "logout".
     */
    private static boolean equalsAction(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        return left.trim().equalsIgnoreCase(right.trim());
    }

    /**
     * Converts any value to trimmed text and maps null or whitespace-only values to an empty
     * string, so callers never see null.
     */
    private static String stringValue(Object value) {
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? "" : text;
    }

    /**
     * Prefers the requesting Activity while it is not finishing. The top Activity returned
     * otherwise may itself be null or finishing, which is why every caller checks again.
     */
    private static Activity resolveDialogActivity(Context requestContext) {
        if (requestContext instanceof Activity) {
            Activity act = (Activity) requestContext;
            if (!act.isFinishing()) {
                return act;
            }
        }
        return LifecycleCenter.topActivity();
    }
}
