/*
 * Builds the account registration screen entirely in code, checks the typed account and password,
 * and sends them to OfficialSdk.register in the "accountPassword" mode. A click on the register
 * button runs four checks in order: empty account, bad account characters, empty password, bad
 * password characters. It then shows a loading dialog and makes the request. Both SDK callbacks
 * post to the main-thread handler and dismiss the dialog. On failure they toast; on success they
 * update the session, store the password MD5 and account history, report the registration and pass
 * the token to onLoginTokenReady. That method either dispatches login success and finishes the
 * flow, or opens real-name verification through the host activity.
 */
package com.bravelin.channel.official.ui;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialAccountHistory;
import com.bravelin.channel.official.core.OfficialAccountSecretStore;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.util.HashUtil;
import com.bravelin.core.util.ResourcesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号注册页。
 * <p>
 * 注册成功后直接进入登录成功或实名流程。
 */
public final class OfficialRegisterFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    /**
     * Bound to the main looper, so each SDK callback reaches the dialog, toasts and fragment
     * navigation on the UI thread, whichever thread the callback runs on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        // With no attached activity there is no context to build views from, so an empty view is
        // returned and no show event is reported.
        if (context == null) return new View(inflater.getContext());
        // Reports the register view with 1; onBackPressed reports the same event name with 3.
        OfficialRunLogCollector.get().reportSdk("login", "show_register_view", 1, "");

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 卡片容器。
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_login_account_act_bg_gray");
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        // The layout helper changes cardLp before the card is added, so the card is attached with
        // its final panel sizing.
        OfficialUiLayout.applyLoginPanelLayout(context, cardLp);
        root.addView(card, cardLp);

        // 标题栏。
        card.addView(
                OfficialUiStyle.createBlackTitleBar(card.getContext(), "账号注册", v -> showAccount())
        );

        // 内容区。
        ScrollView sv = new ScrollView(context);
        sv.setVerticalScrollBarEnabled(false);
        card.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(context, 10), 0, dp(context, 14));
        sv.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // The last argument is the top margin in dp: 0 for the first field and 10 so the password
        // sits below the account.
        EditText user = buildInput(context, "请输入账号（需以字母开头）", "bravelin_login_account_user", 0);
        EditText password = buildInput(context, "请输入数字字母特殊字符组合密码", "bravelin_login_account_password", 10);
        OfficialUiStyle.enablePasswordToggle(password);
        OfficialInputLimitHelper.applyAccount(user);
        OfficialInputLimitHelper.applyPassword(password);
        OfficialInputIconHelper.enableClearOnRight(user, "bravelin_clear_img");

        body.addView(user);
        body.addView(password);

        Button registerBtn = new Button(context);
        registerBtn.setText("注册");
        registerBtn.setAllCaps(false);
        registerBtn.setTextColor(Color.WHITE);
        OfficialUiStyle.applyBackground(registerBtn, "bravelin_btn_bg_orange_selected");
        LinearLayout.LayoutParams registerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 40)
        );
        registerLp.leftMargin = dp(context, 20);
        registerLp.rightMargin = dp(context, 20);
        registerLp.topMargin = dp(context, 10);
        body.addView(registerBtn, registerLp);

        RelativeLayout goBackLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams goBackLayoutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        goBackLayoutLp.leftMargin = dp(context, 20);
        goBackLayoutLp.rightMargin = dp(context, 20);
        goBackLayoutLp.topMargin = dp(context, 14);
        body.addView(goBackLayout, goBackLayoutLp);

        TextView goAccount = new TextView(context);
        goAccount.setText("已有账号");
        goAccount.setTextColor(0xFFFF912A);
        goAccount.setTextSize(12f);
        RelativeLayout.LayoutParams goAccountLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        goAccountLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        goBackLayout.addView(goAccount, goAccountLp);

        // The age icon starts hidden (GONE). Its image is set only when the lookup returns a
        // non-zero id, the value the code treats as a missing drawable.
        ImageView age = new ImageView(context);
        age.setVisibility(View.GONE);
        int ageId = ResourcesUtil.getDrawableId(context, "bravelin_age_level_12");
        if (ageId != 0) age.setImageResource(ageId);
        RelativeLayout.LayoutParams ageLp = new RelativeLayout.LayoutParams(
                dp(context, 25),
                dp(context, 30)
        );
        ageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        goBackLayout.addView(age, ageLp);

        // Both values are trimmed before the checks, so leading and trailing spaces are dropped
        // silently and only inner whitespace is rejected. The log records lengths, never contents.
        registerBtn.setOnClickListener(v -> {
            String u = user.getText().toString().trim();
            String p = password.getText().toString().trim();
            LogUtils.i("OfficialRegister click: accountLen=" + u.length() + " pwdLen=" + p.length());

            if (TextUtils.isEmpty(u)) {
                LogUtils.w("OfficialRegister blocked: empty account");
                Toast.makeText(context, "账号不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            if (containsInvalidChars(u)) {
                LogUtils.w("OfficialRegister blocked: invalid account chars");
                Toast.makeText(context, "账号不能含有中文或空格等字符", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(p)) {
                LogUtils.w("OfficialRegister blocked: empty password");
                Toast.makeText(context, "密码不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            if (containsInvalidChars(p)) {
                LogUtils.w("OfficialRegister blocked: invalid password chars");
                Toast.makeText(context, "密码不能含有中文或空格等字符", Toast.LENGTH_LONG).show();
                return;
            }
            // Reached only when all four checks pass; the account and password passed on are
            // already trimmed.
            doRegister(context, u, p);
        });

        goAccount.setOnClickListener(v -> showAccount());
        return root;
    }

    @Override
    public boolean onBackPressed() {
        // Reports leaving the register view, goes back to account login, and returns true so the
        // activity treats the back press as handled.
        OfficialRunLogCollector.get().reportSdk("login", "show_register_view", 3, "");
        showAccount();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the loading dialog when the view is torn down, so it does not outlive the screen
        // while a request is still pending.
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

    /**
     * Returns true at the first whitespace character or the first character in U+4E00..U+9FFF, the
     * CJK Unified Ideographs block. For example, "ab c" fails at index 2. Characters outside that
     * block pass. Null or empty returns false, which is why callers check for emptiness first.
     */
    private boolean containsInvalidChars(String value) {
        if (TextUtils.isEmpty(value)) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c)) return true;
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }

    /**
     * Does nothing unless the host is OfficialLoginActivity; a detached fragment gives null, which
     * also fails the instanceof test.
     */
    private void showAccount() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountLogin();
        }
    }

    private void doRegister(Context context, String account, String pwd) {
        // The account is trimmed again and the password is not, so the password is sent exactly as
        // passed in.
        final String userName = account == null ? "" : account.trim();
        final String password = pwd == null ? "" : pwd;
        // The dialog shown here is dismissed by whichever callback fires, and by onDestroyView if
        // the view goes first.
        OfficialLoadingDialogHelper.show(this);
        doAccountRegister(context, userName, password);
    }

    private void doAccountRegister(Context context, String userName, String password) {
        // The request body holds only the user_name and password keys, with a null password sent
        // as "".
        Map<String, Object> accountData = new HashMap<>();
        accountData.put("user_name", userName);
        accountData.put("password", password == null ? "" : password);
        LogUtils.i("OfficialRegister req: mod=accountPassword user=" + userName
                + " hasPwd=" + !TextUtils.isEmpty(password)
                + " hasUser=" + !TextUtils.isEmpty(userName));
        OfficialSdk.register(context, "accountPassword", accountData, null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialRegisterFragment.this);
                    LogUtils.i("OfficialRegister resp: " + summarizeResponse(response));
                    // Success needs a non-null response, code 200 or 0, and msg equal to "ok" in
                    // any case. Code 0 with "OK" passes. Code 200 with "success" fails and toasts
                    // "success", because a non-empty msg is shown as is.
                    boolean ok = response != null
                            && (response.code == 200 || response.code == 0)
                            && "ok".equalsIgnoreCase(valueOr(response.msg, ""));
                    if (!ok) {
                        String msg = response == null ? "注册失败" : response.msg;
                        Toast.makeText(context, !TextUtils.isEmpty(msg) ? msg : "注册失败", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The profile is stored before the token check, so the session reflects this
                    // response even when the flow stops for a missing token.
                    OfficialSession.get().updateLoginProfile(response.data);
                    // The first key with a non-null value wins, in the order open_id, user_id,
                    // uid; if none is found the id becomes the literal "user_remote".
                    String userId = takeFirstString(response.data, "open_id", "user_id", "uid");
                    String outToken = takeFirstString(response.data, "ltoken", "token");
                    if (TextUtils.isEmpty(userId)) userId = "user_remote";
                    // A missing token ends the flow with a toast and a login error on the
                    // "account" channel, before any password digest, history entry or report is
                    // written.
                    if (TextUtils.isEmpty(outToken)) {
                        Toast.makeText(context, "注册成功但缺少登录态", Toast.LENGTH_LONG).show();
                        OfficialUiDispatcher.notifyLoginError("account", "empty token");
                        return;
                    }

                    // 保存密码 MD5 并记录账号历史。
                    OfficialAccountSecretStore.savePasswordMd5(context, userName, HashUtil.md5(password == null ? "" : password));
                    // Runs after the password digest is stored, so the history entry and the
                    // stored secret both use the trimmed account name.
                    OfficialAccountHistory.addOrTouch(context, "account", userName);
                    // Passes the raw response data on; the helper decides whether a
                    // register_success event is sent.
                    OfficialRegisterReportHelper.reportIfRegisterLogin("account", response == null ? null : response.data);
                    Toast.makeText(context, "注册成功", Toast.LENGTH_LONG).show();
                    onLoginTokenReady(userId, outToken);
                });
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialRegisterFragment.this);
                    LogUtils.w("OfficialRegister error: code=" + code + " msg=" + message + " tr=" + tr);
                    // The resolver turns the code, message and throwable into toast text, with
                    // "注册失败" as the fallback.
                    String toast = OfficialErrorMessageResolver.resolveToastMessage(code, message, tr, "注册失败");
                    Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The login is written to the session before isRealNameVerified is read, so the check sees
     * both the profile and the login from this response. If the user is unverified and the host is
     * not OfficialLoginActivity, nothing further happens.
     */
    private void onLoginTokenReady(String userId, String token) {
        OfficialSession.get().updateLogin(userId, token);
        if (OfficialSession.get().isRealNameVerified()) {
            // 已实名用户直接进入登录成功链路。
            OfficialUiDispatcher.dispatchLoginSuccess(getActivity(), userId, token, "account");
            finishFlow();
            return;
        }
        // 未实名用户进入实名流程。
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showRealName(userId, token, "account");
        }
    }

    private void finishFlow() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).finishFlow();
        }
    }

    /**
     * Builds a one-line log summary that shows data keys but not their values. raw is cut to 300
     * characters, so a 450-character raw logs its first 300 characters followed by
     * "...(truncated)".
     */
    private String summarizeResponse(OfficialSdkResponse response) {
        if (response == null) return "null";
        int dataSize = response.data == null ? 0 : response.data.size();
        String dataKeys = response.data == null ? "[]" : response.data.keySet().toString();
        String raw = response.raw == null ? "" : response.raw;
        String rawPreview = raw.length() > 300 ? raw.substring(0, 300) + "...(truncated)" : raw;
        return "http=" + response.httpCode
                + " code=" + response.code
                + " msg=" + valueOr(response.msg, "")
                + " verified=" + response.verified
                + " contentRawLen=" + (response.contentRaw == null ? 0 : response.contentRaw.length())
                + " dataSize=" + dataSize
                + " dataKeys=" + dataKeys
                + " raw=" + rawPreview;
    }

    /**
     * Null and "" both give def.
     */
    private String valueOr(String value, String def) {
        return TextUtils.isEmpty(value) ? def : value;
    }

    /**
     * Values go through String.valueOf, so a numeric 12345 becomes "12345". A key mapped to null
     * is skipped. A null map, null keys or no match gives "".
     */
    private String takeFirstString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) return "";
        for (String key : keys) {
            Object v = map.get(key);
            if (v != null) return String.valueOf(v);
        }
        return "";
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 is 27.5 + 0.5 = 28.0, which gives 28px.
     */
    private int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
