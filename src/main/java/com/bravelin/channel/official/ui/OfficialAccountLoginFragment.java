/*
 * Builds an account-and-password login screen in code, checks that both fields are filled, and
 * sends the account name with an MD5 hash of the password to OfficialSdk.login as an
 * "accountPassword" login. A loading dialog covers the request. Both callbacks post back through
 * the shared main-thread Handler, dismiss the dialog, and then either show the error in a red tip
 * line and a toast, or store the returned profile and hand the token on. A successful login
 * finishes the flow when the session reports real-name verification, and moves to the real-name
 * step otherwise. Register, other-login, forgot-password and back only act when the host is an
 * OfficialLoginActivity; help goes through the customer-service helper instead.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialAccountHistory;
import com.bravelin.channel.official.core.OfficialAccountSecretStore;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.core.util.HashUtil;
import com.bravelin.core.util.ResourcesUtil;

import java.util.HashMap;
import java.util.Map;

public final class OfficialAccountLoginFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    /**
     * Bound to the main looper so SDK callbacks, whatever thread they arrive on, touch views and
     * toasts only on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = getActivity();
        // getActivity() is null when the fragment is not attached, so an empty placeholder built
        // from the inflater's context is returned instead of null.
        if (context == null) {
            return new View(inflater.getContext());
        }
        // Reports the same event name that onBackPressed reports, but with value 1 here and 3
        // there.
        OfficialRunLogCollector.get().reportSdk("login", "show_account_view", 1, "");
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_login_account_act_bg_gray");
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // Runs before addView so whatever it sets on panelLp is in place when the panel is
        // attached.
        OfficialUiLayout.applyLoginPanelLayout(context, panelLp);
        root.addView(panel, panelLp);

        // The title bar's back action leaves for the main login screen, the same destination as
        // the hardware back key.
        panel.addView(OfficialUiStyle.createBlackTitleBar(context, "账号登录", v -> showLogin()));

        // The last argument is the top margin in dp: 20 above the account field and 15 above the
        // password field.
        final EditText account = buildInput(context, "请输入账号", "bravelin_login_account_user", 20);
        final EditText password = buildInput(context, "请输入密码", "bravelin_login_account_password", 15);
        OfficialInputLimitHelper.applyAccount(account);
        OfficialInputLimitHelper.applyPassword(password);
        OfficialInputIconHelper.enableClearOnRight(account, "bravelin_clear_img");
        OfficialUiStyle.enablePasswordToggle(password);
        panel.addView(account);
        panel.addView(password);

        final TextView errorTips = new TextView(context);
        errorTips.setTextColor(0xFFE53935);
        errorTips.setTextSize(12);
        errorTips.setVisibility(View.GONE);
        LinearLayout.LayoutParams tipsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tipsLp.leftMargin = dp(context, 20);
        tipsLp.rightMargin = dp(context, 20);
        tipsLp.topMargin = dp(context, 8);
        panel.addView(errorTips, tipsLp);

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsLp.leftMargin = dp(context, 20);
        actionsLp.rightMargin = dp(context, 20);
        actionsLp.topMargin = dp(context, 15);
        panel.addView(actions, actionsLp);

        Button login = new Button(context);
        login.setText("登录");
        login.setAllCaps(false);
        login.setTextColor(0xFFFFFFFF);
        OfficialUiStyle.applyBackground(login, "bravelin_btn_bg_orange_selected");
        // Zero width with weight 1 lets the login button take whatever row width the fixed 90dp
        // register button and its 10dp margin leave.
        actions.addView(login, new LinearLayout.LayoutParams(0, dp(context, 40), 1));

        Button register = new Button(context);
        register.setText("快速注册");
        register.setAllCaps(false);
        register.setTextColor(0xFFFFFFFF);
        OfficialUiStyle.applyBackground(register, "bravelin_btn_bg_gray_selected");
        LinearLayout.LayoutParams registerLp = new LinearLayout.LayoutParams(
                dp(context, 90),
                dp(context, 40));
        registerLp.leftMargin = dp(context, 10);
        actions.addView(register, registerLp);

        TextView moreLogin = new TextView(context);
        moreLogin.setText("其他登录方式");
        moreLogin.setTextColor(0xFFFF912A);
        moreLogin.setTextSize(12);
        // The value 1 equals Gravity.CENTER_HORIZONTAL, so the link text is centred across the
        // full-width line.
        moreLogin.setGravity(1);
        LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        moreLp.topMargin = dp(context, 15);
        panel.addView(moreLogin, moreLp);

        RelativeLayout foot = new RelativeLayout(context);
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        footLp.topMargin = dp(context, 14);
        footLp.bottomMargin = dp(context, 14);
        panel.addView(foot, footLp);

        TextView forget = new TextView(context);
        forget.setText("忘记账号/密码");
        forget.setTextColor(0xFFFF912A);
        forget.setTextSize(12);
        forget.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams forgetLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        forgetLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        forgetLp.addRule(RelativeLayout.CENTER_VERTICAL);
        forgetLp.leftMargin = dp(context, 20);
        foot.addView(forget, forgetLp);
        forget.setVisibility(View.VISIBLE);

        TextView help = new TextView(context);
        help.setText("帮助");
        help.setTextColor(0xFFFF912A);
        help.setTextSize(12);
        help.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams helpLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        helpLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        helpLp.addRule(RelativeLayout.CENTER_VERTICAL);
        helpLp.rightMargin = dp(context, 20);
        foot.addView(help, helpLp);

        ImageView age = new ImageView(context);
        age.setVisibility(View.GONE);
        // A result of 0 means no drawable with that name exists, so the image is left unset; the
        // view stays GONE either way.
        int ageDrawable = ResourcesUtil.getDrawableId(context, "bravelin_age_level_12");
        if (ageDrawable != 0) {
            age.setImageResource(ageDrawable);
        }
        RelativeLayout.LayoutParams ageLp = new RelativeLayout.LayoutParams(
                dp(context, 25),
                dp(context, 30));
        ageLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        foot.addView(age, ageLp);

        login.setOnClickListener(v -> {
            // Hides any earlier error first so an old message does not stay visible after a retry
            // that passes validation.
            errorTips.setVisibility(View.GONE);
            // Only the account is trimmed, so leading or trailing spaces typed in the password
            // stay part of what gets hashed.
            String uid = account.getText().toString().trim();
            // The account is checked before the password, so with both fields empty only the
            // account prompt is shown.
            if (TextUtils.isEmpty(uid)) {
                String msg = "请输入账号";
                errorTips.setText(msg);
                errorTips.setVisibility(View.VISIBLE);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return;
            }
            String pwd = password.getText().toString();
            if (TextUtils.isEmpty(pwd)) {
                String msg = "请输入密码";
                errorTips.setText(msg);
                errorTips.setVisibility(View.VISIBLE);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return;
            }
            doAccountLogin(context, uid, pwd, errorTips);
        });
        register.setOnClickListener(v -> showRegister());
        moreLogin.setOnClickListener(v -> showLogin());
        forget.setOnClickListener(v -> showFindPassword());
        help.setOnClickListener(v -> openHelp());
        return root;
    }

    @Override
    public boolean onBackPressed() {
        OfficialRunLogCollector.get().reportSdk("login", "show_account_view", 3, "");
        showLogin();
        return true;
    }

    /**
     * Builds one styled input with a named left icon; topDp becomes its top margin, and 20dp is
     * passed for both side margins.
     */
    private EditText buildInput(Context context, String hint, String leftDrawableName, int topDp) {
        EditText et = new EditText(context);
        OfficialUiStyle.styleBasicInput(et, hint);
        OfficialUiStyle.applyEditBackground(et);
        OfficialUiStyle.applyInputLeftIcon(et, leftDrawableName);
        OfficialUiStyle.applyInputLayout(et, context, topDp, 20, 20);
        return et;
    }

    private void doAccountLogin(Context context, String uid, String pwd, TextView errorTips) {
        // A null password or account becomes an empty string, so neither the hash nor the request
        // map receives null.
        final String safePwd = pwd == null ? "" : pwd;
        // Only this hash goes into the request, and it is the same value later saved for the
        // account once a token arrives.
        final String passwordMd5 = HashUtil.md5(safePwd);
        Map<String, Object> loginData = new HashMap<>();
        loginData.put("user_name", uid == null ? "" : uid);
        loginData.put("password", passwordMd5);
        // The dialog is shown before the request starts; each callback dismisses it, and
        // onDestroyView dismisses it too in case the view is torn down first.
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.login(context, "accountPassword", loginData, null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialAccountLoginFragment.this);
                    // A null response is handled like a failed one, passing code -1 and an empty
                    // message so the resolver falls back to the generic "login failed" text.
                    if (response == null || !response.isOk()) {
                        String errorMessage = OfficialErrorMessageResolver.resolveToastMessage(
                                response == null ? -1 : response.code,
                                response == null ? "" : response.msg,
                                null,
                                "登录失败"
                        );
                        errorTips.setText(errorMessage);
                        errorTips.setVisibility(View.VISIBLE);
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    errorTips.setVisibility(View.GONE);
                    // The profile is stored before the token check, so the session keeps it even
                    // when the login stops below for lack of a token.
                    OfficialSession.get().updateLoginProfile(response.data);
                    OfficialRegisterReportHelper.reportIfRegisterLogin("account", response.data);
                    // Keys are tried in order and the first non-null value wins; for example, data
                    // holding user_id "42" and uid "7" gives "42".
                    String userId = takeFirstString(response.data, "open_id", "user_id", "uid");
                    String token = takeFirstString(response.data, "ltoken", "token");
                    if (TextUtils.isEmpty(userId)) {
                        // A missing id is replaced by a fixed placeholder so the login still goes
                        // ahead with the token alone.
                        userId = "user_remote";
                    }
                    if (TextUtils.isEmpty(token)) {
                        // A missing token is reported through the dispatcher rather than the tip
                        // line, and nothing is saved to the secret store or the history.
                        OfficialUiDispatcher.notifyLoginError("account", "empty token");
                        return;
                    }
                    // The hash and the account history are written only after a token is
                    // confirmed, so failed logins leave no stored record.
                    OfficialAccountSecretStore.savePasswordMd5(context, uid, passwordMd5);
                    OfficialAccountHistory.addOrTouch(context, "account", uid);
                    onLoginTokenReady(userId, token);
                });
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                // Errors follow the same path as a failed response: the dialog is dismissed, the
                // resolver's text is shown, and no state is changed.
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialAccountLoginFragment.this);
                    String errorMessage = OfficialErrorMessageResolver.resolveToastMessage(
                            code,
                            message,
                            tr,
                            "登录失败"
                    );
                    errorTips.setText(errorMessage);
                    errorTips.setVisibility(View.VISIBLE);
                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the dialog so it does not outlive the view when the screen is left while a
        // request is still running.
        OfficialLoadingDialogHelper.dismiss(this);
    }

    /**
     * updateLogin runs first so the real-name check reads the new login. A verified session
     * reports success and finishes the flow. Otherwise the same id, token and "account" source go
     * to the activity's real-name step. If the host is not an OfficialLoginActivity, nothing
     * further happens.
     */
    private void onLoginTokenReady(String userId, String token) {
        OfficialSession.get().updateLogin(userId, token);
        if (OfficialSession.get().isRealNameVerified()) {
            OfficialUiDispatcher.dispatchLoginSuccess(getActivity(), userId, token, "account");
            finishFlow();
            return;
        }
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showRealName(userId, token, "account");
        }
    }

    private void showRegister() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showRegister();
        }
    }

    private void showLogin() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showLogin(true);
        }
    }

    private void showFindPassword() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showFindPassword();
        }
    }

    private void openHelp() {
        OfficialCustomerServiceHelper.openCustomerService(this, "account");
    }

    private void finishFlow() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).finishFlow();
        }
    }

    /**
     * Returns "" for null data, null keys, or when no key maps to a non-null value; a value of any
     * type is turned into text with String.valueOf.
     */
    private String takeFirstString(Map<String, Object> data, String... keys) {
        if (data == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            Object value = data.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 15dp gives 41.25 +
     * 0.5 = 41.75, which is truncated to 41.
     */
    private int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
