/*
 * Builds a centered card in code for binding a phone number to the session's account, then runs a
 * two-step exchange with OfficialSdk. Requesting an SMS code stores the returned verify token and
 * starts a 60-second resend countdown on the main handler. Confirming sends the phone, the code,
 * that token and, for normal-account logins, the password. Both SDK callbacks post back to the
 * main looper before touching views or the loading dialog. On success the session profile and
 * bound phone are updated and the fragment navigates to the return scene kept in its arguments,
 * which is also where the title bar and back press lead.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialSession;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定手机号流程：先获取短信验证码，再提交绑定（普通账号需额外输入登录密码）。
 */
public final class OfficialBindPhoneFragment extends Fragment
        implements OfficialLoginActivity.BackPressHandler {

    /**
     * Bundle key for the scene to return to; set by newInstance and read by getReturnScene.
     */
    private static final String ARG_RETURN_SCENE = "arg_return_scene";
    /**
     * Login-id type which, when reported by OfficialSession, makes the password field appear and
     * become required.
     */
    private static final int LOGINID_NORMAL_ACCOUNT = 1;

    /**
     * A null returnScene is stored as "account_manager", the same fallback getReturnScene uses.
     */
    public static OfficialBindPhoneFragment newInstance(String returnScene) {
        OfficialBindPhoneFragment fragment = new OfficialBindPhoneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RETURN_SCENE, returnScene == null ? "account_manager" : returnScene);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Main-looper handler: SDK callbacks are posted here before any UI work, and the resend
     * countdown runs on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Held so the countdown can update it; onDestroyView nulls it, which makes any remaining
     * resendTick run return at once.
     */
    private Button resendBtn;
    /**
     * Stays empty until an SMS request succeeds, and confirm refuses to submit while it is empty;
     * each later successful request overwrites it.
     */
    private String smsVerifyToken = "";
    /**
     * Seconds left before resending is allowed; reset to 60 on each successful send.
     */
    private int resendLeft = 60;

    /**
     * Each run shows the current count, keeps the button disabled, decrements and reschedules
     * itself 1 s later; starting at 60 it shows 60 down to 1, and the run that finds 0 (about 60 s
     * later) re-enables the button as "重发".
     */
    private final Runnable resendTick = new Runnable() {
        @Override
        public void run() {
            if (resendBtn == null) return;
            if (resendLeft <= 0) {
                resendBtn.setEnabled(true);
                resendBtn.setText("重发");
                return;
            }
            resendBtn.setEnabled(false);
            resendBtn.setText(String.valueOf(resendLeft));
            resendLeft -= 1;
            main.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no attached activity there is no context to build the card, so an empty view is
        // returned instead.
        Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        final LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_login_account_act_bg_gray");
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                dp(context, 350), dp(context, 440), Gravity.CENTER);
        OfficialUiLayout.applyAccountPanelLayout(context, cardLp);
        root.addView(card, cardLp);

        // The title bar's back action takes the same return path as the hardware back key.
        card.addView(OfficialUiStyle.createBlackTitleBar(context, "绑定手机", v -> showReturnScene()));

        TextView tips = new TextView(context);
        tips.setText("请输入绑定手机号和验证码");
        tips.setTextColor(Color.WHITE);
        tips.setTextSize(14);
        tips.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tipsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tipsLp.topMargin = dp(context, 14);
        card.addView(tips, tipsLp);

        EditText etPhone = buildInput(context, "请输入手机号", "bravelin_phone_img", 10);
        EditText etSms = buildInput(context, "请输入验证码", "bravelin_icon_verification_code", 10);
        EditText etPwd = null;
        // Read once when the view is built, so the form reflects the login type at that moment.
        final boolean requirePassword = requiresBindPassword();

        OfficialInputLimitHelper.applyPhone(etPhone);
        OfficialInputLimitHelper.applySmsCode(etSms, 6);
        OfficialInputIconHelper.enableClearOnRight(etPhone, "bravelin_clear_img");
        OfficialInputIconHelper.enableClearOnRight(etSms, "bravelin_clear_img");
        card.addView(etPhone);

        LinearLayout smsRow = new LinearLayout(context);
        smsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams smsRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 40)
        );
        smsRowLp.leftMargin = dp(context, 20);
        smsRowLp.rightMargin = dp(context, 20);
        smsRowLp.topMargin = dp(context, 10);
        card.addView(smsRow, smsRowLp);

        // Zero width with weight 1 lets the code field fill whatever the row leaves after the 95
        // dp button and its 8 dp margin.
        etSms.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
        ));
        smsRow.addView(etSms);

        Button resend = new Button(context);
        resend.setText("获取验证码");
        OfficialUiStyle.styleCodeActionButton(context, resend);
        LinearLayout.LayoutParams resendLp = new LinearLayout.LayoutParams(
                dp(context, 95), dp(context, 27));
        resendLp.gravity = Gravity.CENTER_VERTICAL;
        resendLp.leftMargin = dp(context, 8);
        smsRow.addView(resend, resendLp);
        resendBtn = resend;

        if (requirePassword) {
            etPwd = buildInput(context, "请输入登录密码", "bravelin_login_account_password", 10);
            OfficialInputLimitHelper.applyPassword(etPwd);
            OfficialInputIconHelper.enableClearOnRight(etPwd, "bravelin_clear_img");
            OfficialUiStyle.enablePasswordToggle(etPwd);
            card.addView(etPwd);
        }
        // Final copy so the confirm lambda can capture it; null when no password is required.
        final EditText passwordInput = etPwd;

        Button confirm = new Button(context);
        confirm.setText("确认绑定");
        confirm.setAllCaps(false);
        confirm.setTextColor(Color.WHITE);
        OfficialUiStyle.applyBackground(confirm, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(context, 40));
        btnLp.leftMargin = dp(context, 20);
        btnLp.rightMargin = dp(context, 20);
        btnLp.topMargin = dp(context, 14);
        btnLp.bottomMargin = dp(context, 14);
        card.addView(confirm, btnLp);

        // Only the trimmed length is checked here, e.g. a 10-character entry gets a toast and no
        // request is sent.
        resend.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            if (phone.length() != 11) {
                Toast.makeText(context, "限11位手机号", Toast.LENGTH_LONG).show();
                return;
            }
            requestSmsCode(context, phone);
        });

        // Checks run in order (phone length, non-empty code, token present, password if required),
        // and the first failure shows a toast and stops.
        confirm.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String smsCode = etSms.getText().toString().trim();
            if (phone.length() != 11) {
                Toast.makeText(context, "限11位手机号", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(smsCode)) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_LONG).show();
                return;
            }
            // The token exists only after requestSmsCode succeeded on this screen, so a typed code
            // without a prior request is rejected locally.
            if (TextUtils.isEmpty(smsVerifyToken)) {
                Toast.makeText(context, "请先获取验证码", Toast.LENGTH_LONG).show();
                return;
            }
            // Stays null for accounts that need no password, so the password key is sent only when
            // required.
            Map<String, String> extra = null;
            if (requirePassword) {
                String password = passwordInput == null ? "" : passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(context, "请输入登录密码", Toast.LENGTH_LONG).show();
                    return;
                }
                extra = new HashMap<String, String>();
                extra.put("password", password);
            }

            // Shown before the async call and dismissed on the main thread in both callbacks.
            OfficialLoadingDialogHelper.show(this);
            OfficialSdk.bindPhone(context, phone, smsCode, smsVerifyToken, extra, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(OfficialSdkResponse resp) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialBindPhoneFragment.this);
                        // A null response or a non-ok one counts as failure; the server message is
                        // shown when non-empty, otherwise "绑定失败".
                        if (resp != null && resp.isOk()) {
                            OfficialSession.get().updateLoginProfile(buildBindProfile(phone));
                            OfficialSession.get().updateBoundPhone(phone);
                            // The success toast uses the application context rather than the
                            // activity, and navigation follows 200 ms later.
                            Toast.makeText(context.getApplicationContext(), "绑定成功", Toast.LENGTH_LONG).show();
                            main.postDelayed(() -> showReturnScene(), 200);
                        } else {
                            String msg = resp == null ? "" : resp.msg;
                            Toast.makeText(context, TextUtils.isEmpty(msg) ? "绑定失败" : msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onError(int code, String message, Throwable throwable) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialBindPhoneFragment.this);
                        Toast.makeText(context,
                                OfficialErrorMessageResolver.resolveToastMessage(code, message, throwable, "绑定失败"),
                                Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        return root;
    }

    @Override
    public boolean onBackPressed() {
        showReturnScene();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the tick stops the countdown, nulling the button makes an already-dequeued tick
        // return early, and the dialog is dismissed in case a request is still in flight.
        main.removeCallbacks(resendTick);
        resendBtn = null;
        OfficialLoadingDialogHelper.dismiss(this);
    }

    /**
     * Country code "86" and purpose "bind" are fixed; the verify token is the only field taken
     * from the response.
     */
    private void requestSmsCode(Context context, String phone) {
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.getSmsCode(context, "86", phone, "bind", null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse resp) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialBindPhoneFragment.this);
                    if (resp == null || !resp.isOk()) {
                        String msg = resp == null ? "" : resp.msg;
                        Toast.makeText(context, TextUtils.isEmpty(msg) ? "验证码发送失败" : msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The first key with a non-null value wins, converted with String.valueOf;
                    // e.g. data {"verify_token": 123} yields "123".
                    String token = takeFirstString(resp.data, "token", "verify_token", "vcode_token");
                    if (TextUtils.isEmpty(token)) {
                        Toast.makeText(context, "验证码发送失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    smsVerifyToken = token;
                    // Resetting the count and removing any pending tick before posting makes a
                    // repeat send restart from 60 instead of running two countdowns that each
                    // decrement.
                    resendLeft = 60;
                    main.removeCallbacks(resendTick);
                    main.post(resendTick);
                    Toast.makeText(context, "验证码已发送", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onError(int code, String message, Throwable throwable) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialBindPhoneFragment.this);
                    Toast.makeText(context,
                            OfficialErrorMessageResolver.resolveToastMessage(code, message, throwable, "验证码发送失败"),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The given top margin is paired with fixed 20 dp side margins.
     */
    private EditText buildInput(Context context, String hint, String icon, int topDp) {
        EditText et = new EditText(context);
        OfficialUiStyle.styleBasicInput(et, hint);
        OfficialUiStyle.applyEditBackground(et);
        OfficialUiStyle.applyInputLeftIcon(et, icon);
        OfficialUiStyle.applyInputLayout(et, context, topDp, 20, 20);
        return et;
    }

    /**
     * Returns "" for a null map or keys, or when no key has a value; a key mapped to null is
     * skipped in favour of the next key.
     */
    private String takeFirstString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) return "";
        for (String key : keys) {
            Object v = map.get(key);
            if (v != null) return String.valueOf(v);
        }
        return "";
    }

    private boolean requiresBindPassword() {
        return OfficialSession.get().getLoginIdType() == LOGINID_NORMAL_ACCOUNT;
    }

    /**
     * Puts the trimmed phone under "mobile" and in a nested object with "p" fixed to "86",
     * matching the country code used for the SMS request; the same bindInfo map is stored under
     * both "bind_info_obj" and "bind_info".
     */
    private Map<String, Object> buildBindProfile(String phone) {
        HashMap<String, Object> profile = new HashMap<String, Object>();
        String normalizedPhone = phone == null ? "" : phone.trim();
        profile.put("mobile", normalizedPhone);

        HashMap<String, Object> phoneBindObj = new HashMap<String, Object>();
        phoneBindObj.put("p", "86");
        phoneBindObj.put("v", normalizedPhone);
        profile.put("phone_bind_obj", phoneBindObj);

        HashMap<String, Object> bindInfo = new HashMap<String, Object>();
        bindInfo.put("phone", phoneBindObj);
        profile.put("bind_info_obj", bindInfo);
        profile.put("bind_info", bindInfo);
        return profile;
    }

    /**
     * Falls back to "account_manager" when arguments are missing or the stored value is empty.
     */
    private String getReturnScene() {
        Bundle args = getArguments();
        if (args == null) return "account_manager";
        String scene = args.getString(ARG_RETURN_SCENE);
        return TextUtils.isEmpty(scene) ? "account_manager" : scene;
    }

    /**
     * Only "account_center" leads to the account center, any other scene goes to the account
     * manager, and nothing happens if the host isn't OfficialLoginActivity.
     */
    private void showReturnScene() {
        if (getActivity() instanceof OfficialLoginActivity) {
            OfficialLoginActivity act = (OfficialLoginActivity) getActivity();
            if ("account_center".equals(getReturnScene())) {
                act.showAccountCenter();
            } else {
                act.showAccountManager();
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 350 dp at density 2.75 gives 962.5 + 0.5, truncated to 963.
     */
    private int dp(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
