/*
 * Builds the second step of a password change: a centered card where a user who has already passed
 * phone verification sets a new password, using a token passed in through newInstance. The confirm
 * button checks the input locally, then calls OfficialSdk.findPassword with the token. On success
 * it stops online reporting and token refresh, logs out, clears the session, reports the logout
 * and a login cancel, and closes the host. SDK callbacks are posted to a main-thread handler
 * before they touch views. Back press and the title bar both return to the verification step
 * through OfficialLoginActivity.
 */
package com.bravelin.channel.official.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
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

public final class OfficialModifyPasswordFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * Bundle key for the verification token that came from the previous step; getToken reads it
     * back.
     */
    private static final String ARG_TOKEN = "arg_token";

    public static OfficialModifyPasswordFragment newInstance(String token) {
        OfficialModifyPasswordFragment f = new OfficialModifyPasswordFragment();
        Bundle b = new Bundle();
        // A null token is stored as "", so getToken returns empty and the confirm handler sends
        // the user back to verification instead of calling the SDK.
        b.putString(ARG_TOKEN, token == null ? "" : token);
        f.setArguments(b);
        return f;
    }

    /**
     * SDK callbacks may arrive off the UI thread, so each result is posted through this
     * main-looper handler before any toast or dialog change.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = getActivity();
        // With no host activity there is no context to build the card, so an empty placeholder
        // view is returned.
        if (ctx == null) return new View(inflater.getContext());

        FrameLayout root = new FrameLayout(ctx);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_login_account_act_bg_gray");
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                dp(ctx, 350),
                dp(ctx, 440),
                Gravity.CENTER);
        // The card starts at 350x440 dp and is then passed to applyAccountPanelLayout before it is
        // attached to the root.
        OfficialUiLayout.applyAccountPanelLayout(ctx, cardLp);
        root.addView(card, cardLp);

        // The title bar's back action goes to the verification screen, the same target as
        // onBackPressed.
        card.addView(OfficialUiStyle.createBlackTitleBar(ctx, "修改密码", v -> showModifyVerify()));

        TextView pwdRuleTip = new TextView(ctx);
        pwdRuleTip.setText("要求新密码为5-20位数字或字母组合");
        pwdRuleTip.setTextSize(10.0F);
        pwdRuleTip.setTextColor(-1);
        pwdRuleTip.setGravity(Gravity.CENTER_HORIZONTAL);
        // The rule tip is added hidden, and nothing in this class makes it visible.
        pwdRuleTip.setVisibility(View.GONE);
        LinearLayout.LayoutParams pwdRuleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        pwdRuleLp.topMargin = dp(ctx, 8);
        card.addView(pwdRuleTip, pwdRuleLp);

        // Read-only account field; tap or long-press copies the user name
        final EditText accountInput = buildInput(ctx, "", "bravelin_login_account_user", 10);
        accountInput.setEnabled(true);
        accountInput.setFocusable(true);
        accountInput.setFocusableInTouchMode(true);
        accountInput.setCursorVisible(false);
        // TYPE_NULL stops typing and the soft keyboard, while the focus and selectable-text flags
        // above still let the name be selected.
        accountInput.setInputType(InputType.TYPE_NULL);
        accountInput.setTextIsSelectable(true);
        accountInput.setClickable(true);
        accountInput.setLongClickable(true);
        // Shows the session user name, or the user id when the name is empty.
        accountInput.setText(buildUserNameLabel());
        accountInput.setOnClickListener(v -> copyUserName(ctx));
        accountInput.setOnLongClickListener(v -> {
            copyUserName(ctx);
            return true;
        });
        card.addView(accountInput);

        final EditText newPwd = buildInput(ctx, "请输入数字字母特殊字符组合密码", "bravelin_login_account_password", 10);
        // Password input limits come from the helper, but the confirm handler still checks for
        // empty input and Chinese characters on its own.
        OfficialInputLimitHelper.applyPassword(newPwd);
        OfficialUiStyle.enablePasswordToggle(newPwd);
        card.addView(newPwd);

        Button ok = new Button(ctx);
        ok.setText("确认");
        ok.setAllCaps(false);
        ok.setTextColor(-1);
        OfficialUiStyle.applyBackground(ok, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 40));
        okLp.leftMargin = dp(ctx, 30);
        okLp.rightMargin = dp(ctx, 30);
        okLp.topMargin = dp(ctx, 10);
        okLp.bottomMargin = dp(ctx, 14);
        card.addView(ok, okLp);

        ok.setOnClickListener(v -> {
            String pwd = newPwd.getText().toString();
            // Checks run in order: empty password, Chinese characters, then token. The first
            // failure shows a toast and returns before the loading dialog appears.
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(ctx, "请输入新密码", Toast.LENGTH_LONG).show();
                return;
            }
            if (containsChinese(pwd)) {
                Toast.makeText(ctx, "输入的新密码不能包含中文字符", Toast.LENGTH_LONG).show();
                return;
            }
            String token = getToken();
            if (TextUtils.isEmpty(token)) {
                Toast.makeText(ctx, "验证信息失效，请重新验证", Toast.LENGTH_LONG).show();
                // A missing token means the verification step has to be repeated, so the user is
                // sent back there.
                showModifyVerify();
                return;
            }
            // This dialog is dismissed on each failure path, or after logout in
            // finishAfterPasswordResetLogout, so it stays up through the whole success chain.
            OfficialLoadingDialogHelper.show(OfficialModifyPasswordFragment.this);
            // Only the token and the new password are filled in; the three leading string
            // arguments are passed empty.
            OfficialSdk.findPassword(ctx, "", "", "", token, pwd, null, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(OfficialSdkResponse r) {
                    main.post(() -> {
                        // A null or not-OK response counts as failure and shows the server message
                        // or a generic failure text. Only an OK response goes on to logout.
                        if (r == null || !r.isOk()) {
                            OfficialLoadingDialogHelper.dismiss(OfficialModifyPasswordFragment.this);
                            String msg = r == null ? "" : r.msg;
                            Toast.makeText(ctx, TextUtils.isEmpty(msg) ? "修改失败" : msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        executeLogoutAfterPasswordReset(ctx);
                    });
                }

                @Override
                public void onError(int code, String message, Throwable tr) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialModifyPasswordFragment.this);
                        // The resolver builds the toast text from the code, message and throwable,
                        // and falls back to the failure text.
                        Toast.makeText(ctx, OfficialErrorMessageResolver.resolveToastMessage(code, message, tr, "修改失败"), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        return root;
    }

    @Override
    public boolean onBackPressed() {
        // Back always moves to the verification step and reports the press as consumed.
        showModifyVerify();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses any loading dialog still tied to this fragment, so it does not outlive the
        // view if a request is pending.
        OfficialLoadingDialogHelper.dismiss(this);
    }

    /**
     * Prefers the user name and falls back to the user id; the result may be empty if both are.
     */
    private String buildUserNameLabel() {
        String userName = OfficialSession.get().getUserName();
        if (!TextUtils.isEmpty(userName)) return userName;
        return OfficialSession.get().getUserId();
    }

    private void copyUserName(Context ctx) {
        if (ctx == null) return;
        String text = buildUserNameLabel();
        // When there is nothing to copy, the method returns without writing to the clipboard or
        // showing a toast.
        if (TextUtils.isEmpty(text)) return;
        // Clipboard errors are swallowed, so copying is best effort and never breaks the screen.
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("user_name", text));
                Toast.makeText(ctx.getApplicationContext(), "已复制", Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ignore) {
        }
    }

    // Checks for characters in the CJK unified ideographs range
    private boolean containsChinese(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Tests each UTF-16 unit against U+4E00–U+9FA5. For "ab中", index 2 matches and the
            // method returns true. Characters stored as surrogate pairs fall outside this range
            // and are not caught.
            if (ch >= 0x4E00 && ch <= 0x9FA5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when the arguments or the key are missing, never null.
     */
    private String getToken() {
        Bundle b = getArguments();
        if (b == null) return "";
        String token = b.getString(ARG_TOKEN);
        return token == null ? "" : token;
    }

    /**
     * Every input gets the same style, background and left icon, with topDp as its top margin and
     * 30 dp side margins.
     */
    private EditText buildInput(Context ctx, String hint, String iconName, int topDp) {
        EditText et = new EditText(ctx);
        OfficialUiStyle.styleBasicInput(et, hint);
        OfficialUiStyle.applyEditBackground(et);
        OfficialUiStyle.applyInputLeftIcon(et, iconName);
        OfficialUiStyle.applyInputLayout(et, ctx, topDp, 30, 30);
        return et;
    }

    private void showModifyVerify() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showModifyPasswordVerify();
        }
    }

    private void showAccountManager() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountManager();
        }
    }

    /**
     * Reporting and token refresh are stopped before logout. Both logout outcomes end in
     * finishAfterPasswordResetLogout on the main thread.
     */
    private void executeLogoutAfterPasswordReset(final Context ctx) {
        OfficialSdk.stopOnlineReport();
        OfficialSdk.stopTokenRefresh();
        OfficialSdk.logout(ctx.getApplicationContext(), null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse r) {
                // A successful logout is reported as code 0 with message "ok".
                main.post(() -> finishAfterPasswordResetLogout(0, "ok", null));
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                main.post(() -> finishAfterPasswordResetLogout(code, message, tr));
            }
        });
    }

    /**
     * Runs after logout whether it succeeded or failed, so local cleanup always happens once the
     * password change is accepted.
     */
    private void finishAfterPasswordResetLogout(int code, String message, Throwable tr) {
        Activity host = getActivity();
        // The dialog may be attached to the fragment or to the host activity, so both are
        // dismissed.
        OfficialLoadingDialogHelper.dismiss(this);
        if (host != null) {
            OfficialLoadingDialogHelper.dismiss(host);
        }
        OfficialFloatingWindowManager.get().destroy();
        OfficialSession.get().clearLogin();
        BraveLinSDK.notifyLogoutResult(code, message, tr);
        OfficialUiDispatcher.notifyLoginCancel("unknown");
        // Inside the login flow the activity ends the flow itself; any other host is simply
        // finished unless it is already finishing.
        if (host instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) host).finishFlow();
        } else if (host != null && !host.isFinishing()) {
            host.finish();
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, 350 dp at density 2.75 gives 962.5 + 0.5,
     * which truncates to 963.
     */
    private int dp(Context ctx, int value) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5F);
    }
}
