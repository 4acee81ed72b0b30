/*
 * Builds the password-change screen in code: a title bar, a tip, old and new password fields and a
 * confirm button, hosted by the login activity. Confirm validates the input locally, shows a
 * loading dialog and calls OfficialSdk.changePassword. Callbacks are posted to the main-thread
 * handler before they touch the UI. On code 0 the user is logged out: loading dialogs are
 * dismissed, the floating window is destroyed, the session is cleared, logout and login-cancel are
 * notified, and the flow is finished. The hardware back key and the title bar's back both return
 * to account login.
 */
package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.core.BraveLinSDK;

/**
 * Fragment for changing the account password with the old password.
 */
public final class OfficialFindPasswordFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    /**
     * SDK callbacks are posted here so toasts and dialog changes run on the UI thread, whatever
     * thread invokes the callback.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // A detached fragment gets an empty placeholder view instead of the form.
        if (context == null) {
            return new View(inflater.getContext());
        }

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_login_account_act_bg_gray");
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        OfficialUiLayout.applyLoginPanelLayout(context, cardLp);
        root.addView(card, cardLp);

        card.addView(OfficialUiStyle.createBlackTitleBar(context, "修改密码", v -> showAccount()));

        TextView tip = new TextView(context);
        tip.setText("通过旧密码修改账号密码");
        tip.setTextColor(Color.WHITE);
        tip.setTextSize(13);
        tip.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = dp(context, 14);
        card.addView(tip, tipLp);

        // The old field has a 12dp top margin and the new field 10dp; both have 20dp side margins.
        EditText oldPwd = buildInput(context, "请输入旧密码", "bravelin_login_account_password", 12);
        EditText newPwd = buildInput(context, "请输入新密码", "bravelin_login_account_password", 10);
        OfficialInputLimitHelper.applyPassword(oldPwd);
        OfficialInputLimitHelper.applyPassword(newPwd);
        OfficialUiStyle.enablePasswordToggle(oldPwd);
        OfficialUiStyle.enablePasswordToggle(newPwd);
        card.addView(oldPwd);
        card.addView(newPwd);

        Button confirm = new Button(context);
        confirm.setText("确认");
        confirm.setAllCaps(false);
        confirm.setTextColor(Color.WHITE);
        OfficialUiStyle.applyBackground(confirm, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 40));
        confirmLp.leftMargin = dp(context, 20);
        confirmLp.rightMargin = dp(context, 20);
        confirmLp.topMargin = dp(context, 14);
        confirmLp.bottomMargin = dp(context, 14);
        card.addView(confirm, confirmLp);
        confirm.setOnClickListener(v -> {
            String oldPassword = oldPwd.getText().toString();
            String nextPassword = newPwd.getText().toString();
            // The checks run in order and the first one that fails shows a toast and stops. The
            // token check means no request is sent without a login.
            if (TextUtils.isEmpty(oldPassword)) {
                Toast.makeText(context, "请输入旧密码", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(nextPassword)) {
                Toast.makeText(context, "请输入新密码", Toast.LENGTH_LONG).show();
                return;
            }
            if (containsChinese(oldPassword) || containsChinese(nextPassword)) {
                Toast.makeText(context, "密码不能包含中文字符", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(OfficialSession.get().getToken())) {
                Toast.makeText(context, "请先登录后修改密码", Toast.LENGTH_LONG).show();
                return;
            }
            // The loading dialog is dismissed on every path: on failure in each callback, on
            // success inside finishAfterPasswordChangeLogout, and in onDestroyView.
            OfficialLoadingDialogHelper.show(this);
            OfficialSdk.changePassword(context, oldPassword, nextPassword, null, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(OfficialSdkResponse response) {
                    main.post(() -> {
                        // Only a non-null response with code 0 counts as success. A non-zero code
                        // here is shown like an error, using the server msg or a fixed fallback.
                        if (response != null && response.code == 0) {
                            finishAfterPasswordChangeLogout(0, "ok", null);
                        } else {
                            OfficialLoadingDialogHelper.dismiss(OfficialFindPasswordFragment.this);
                            String msg = response == null ? "" : response.msg;
                            Toast.makeText(context, TextUtils.isEmpty(msg) ? "修改失败" : msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onError(int code, String msg, Throwable tr) {
                    main.post(() -> {
                        // Network-type failures show a generic message; other failures show the
                        // server msg or the fixed fallback.
                        OfficialLoadingDialogHelper.dismiss(OfficialFindPasswordFragment.this);
                        Toast.makeText(
                                context,
                                OfficialErrorMessageResolver.resolveToastMessage(code, msg, tr, "修改失败"),
                                Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        return root;
    }

    @Override
    public boolean onBackPressed() {
        showAccount();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses any loading dialog so it does not outlive the view when the request is still
        // pending.
        OfficialLoadingDialogHelper.dismiss(this);
    }

    private EditText buildInput(Context context, String hint, String iconName, int topDp) {
        EditText et = new EditText(context);
        OfficialUiStyle.styleBasicInput(et, hint);
        OfficialUiStyle.applyEditBackground(et);
        OfficialUiStyle.applyInputLeftIcon(et, iconName);
        OfficialUiStyle.applyInputLayout(et, context, topDp, 20, 20);
        return et;
    }

    private boolean containsChinese(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Checks the CJK ideograph range U+4E00 to U+9FA5. Full-width punctuation and other
            // scripts fall outside it and pass.
            if (ch >= '\u4e00' && ch <= '\u9fa5') {
                return true;
            }
        }
        return false;
    }

    private void showAccount() {
        // Does nothing when the host is not the login activity.
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountLogin();
        }
    }

    /**
     * 修改密码成功后清理 Loading 与登录态，通知登出并关闭当前流程。
     */
    private void finishAfterPasswordChangeLogout(int code, String msg, Throwable tr) {
        // The activity is captured first, and both fragment-scoped and activity-scoped loading
        // dialogs are dismissed.
        Activity activityRef = getActivity();
        OfficialLoadingDialogHelper.dismiss(this);
        if (activityRef != null) {
            OfficialLoadingDialogHelper.dismiss(activityRef);
        }
        OfficialFloatingWindowManager.get().destroy();
        // The session is cleared before notifyLogoutResult runs, so the logout notification
        // follows the cleared state.
        OfficialSession.get().clearLogin();
        BraveLinSDK.notifyLogoutResult(code, msg, tr);
        OfficialUiDispatcher.notifyLoginCancel("unknown");
        // The login activity ends its own flow. Any other host is finished directly unless it is
        // already finishing.
        if (activityRef instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) activityRef).finishFlow();
        } else if (activityRef != null && !activityRef.isFinishing()) {
            activityRef.finish();
        }
    }

    private int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. Example: 14dp at density 2.75 gives 38.5 + 0.5, which
        // truncates to 39.
        return (int) (value * density + 0.5f);
    }
}
