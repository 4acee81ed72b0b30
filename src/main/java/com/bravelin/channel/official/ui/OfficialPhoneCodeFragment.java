/*
 * Builds, in code, a screen where the user enters an SMS code sent to the phone number from the
 * fragment arguments, then logs in through OfficialSdk with that phone, the code and an SMS verify
 * token. The token comes either from the arguments or from a code request made when the view is
 * built, and a successful resend replaces it and restarts a 60-second countdown run by a
 * main-thread Handler. Typing six characters submits automatically; if that automatic login fails
 * with a positive code, a hidden real-name block appears and its confirm button resubmits with an
 * ID number and name. The shared submitting flag stops a second login from starting while one is
 * pending. A successful login updates OfficialSession and hands off to the hosting
 * OfficialLoginActivity.
 */
package com.bravelin.channel.official.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.channel.official.log.OfficialRunLogCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances come from newInstance, so the phone and token sit in the arguments that getPhone and
 * getInitialSmsVerifyToken read; the activity also routes back presses here.
 */
public final class OfficialPhoneCodeFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    private static final String ARG_PHONE = "arg_phone";
    private static final String ARG_SMS_VERIFY_TOKEN = "arg_sms_verify_token";

    /**
     * Every SDK callback posts its work through this handler, so views and fields change only on
     * the main thread; the resend countdown also ticks on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set from the moment a login request is sent until its callback runs on the main thread; the
     * text watcher and doPhoneCodeLogin both return early while it is set, so auto-submit and
     * confirm cannot overlap.
     */
    private boolean submitting;
    /**
     * Sent as "token" with each login; it starts empty and is replaced by the argument value or by
     * a non-empty token from a successful code request.
     */
    private String smsVerifyToken = "";
    /**
     * Kept so the login error callback can reveal it; its visibility also decides whether typing
     * auto-submits and whether ID and name are required.
     */
    private LinearLayout realNameSection;
    private View dividerView;
    /**
     * Cleared in onDestroyView; resendTick stops rescheduling itself once it finds null here.
     */
    private Button resendButton;
    /**
     * Seconds left before resend is allowed; each tick shows it and then decrements it, and only a
     * successful code request resets it to 60.
     */
    private int resendLeft = 60;

    /**
     * Passes an empty token, so onCreateView will request a code itself.
     */
    public static OfficialPhoneCodeFragment newInstance(String phone) {
        return newInstance(phone, "");
    }

    /**
     * A null phone or token is stored as an empty string, so the getters never hand null to the
     * login payload.
     */
    public static OfficialPhoneCodeFragment newInstance(String phone, String smsVerifyToken) {
        OfficialPhoneCodeFragment f = new OfficialPhoneCodeFragment();
        Bundle b = new Bundle();
        b.putString(ARG_PHONE, phone == null ? "" : phone);
        b.putString(ARG_SMS_VERIFY_TOKEN, smsVerifyToken == null ? "" : smsVerifyToken);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When not attached to an activity, a blank view is returned and both the log report and
        // the code request are skipped.
        Context ctx = getActivity();
        if (ctx == null) {
            return new View(inflater.getContext());
        }
        OfficialRunLogCollector.get().reportSdk("login", "show_phone_code_view", 1, "");

        FrameLayout root = new FrameLayout(ctx);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(panel, "bravelin_login_account_act_bg_gray");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the panel spans the width, wraps its height
        // and is centered before applyLoginPanelLayout adjusts the params.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        OfficialUiLayout.applyLoginPanelLayout(ctx, lp);
        root.addView(panel, lp);

        // The title bar's back action goes to the phone-login screen like onBackPressed, but
        // without reporting a log event.
        panel.addView(OfficialUiStyle.createBlackTitleBar(ctx, "手机登录", v -> showPhone()));

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        panel.addView(sv, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding is converted by dp: at density 2.0, 14 becomes 28 px and 20 becomes 40 px.
        content.setPadding(dp(ctx, 14), dp(ctx, 20), dp(ctx, 14), dp(ctx, 20));
        sv.addView(content, new FrameLayout.LayoutParams(-1, -2));

        TextView hint = new TextView(ctx);
        hint.setText("请填写手机动态验证码");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(14f);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint);

        final EditText code = new EditText(ctx);
        code.setHint("请输入验证码");
        code.setHintTextColor(0x99FFFFFF);
        code.setTextColor(0xFFFFFFFF);
        code.setTextSize(16f);
        code.setSingleLine(true);
        code.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(code, "bravelin_edit_bg");
        // The limit of 6 matches the length at which the watcher below submits.
        OfficialInputLimitHelper.applySmsCode(code, 6);
        OfficialUiStyle.applyInputLeftIcon(code, "bravelin_icon_verification_code");
        OfficialInputIconHelper.enableClearOnRight(code, "bravelin_clear_img");
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(-1, dp(ctx, 40));
        codeLp.topMargin = dp(ctx, 14);
        content.addView(code, codeLp);
        // Auto-submit passes null ID and name inputs, so it never sends real-name details; once
        // the real-name block is visible the watcher stays silent and only confirm can send a
        // login.
        code.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null || submitting || (realNameSection != null && realNameSection.getVisibility() == View.VISIBLE)) {
                    return;
                }
                // Any edit that leaves six or more characters triggers an attempt once submitting
                // is clear, so retyping the last digit after a failure submits again.
                if (editable.length() >= 6) {
                    doPhoneCodeLogin(ctx, code, null, null, true);
                }
            }
        });

        LinearLayout codeRow = new LinearLayout(ctx);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, dp(ctx, 40));
        rowLp.topMargin = dp(ctx, 14);
        content.addView(codeRow, rowLp);

        TextView sent = new TextView(ctx);
        // The phone is masked by maskPhone before being shown.
        sent.setText("验证码已发送至" + maskPhone(getPhone()));
        sent.setTextColor(0xFFFFFFFF);
        sent.setTextSize(14f);
        codeRow.addView(sent, new LinearLayout.LayoutParams(0, -2, 1));

        final Button resend = new Button(ctx);
        resend.setText("重发");
        OfficialUiStyle.styleCodeActionButton(ctx, resend);
        codeRow.addView(resend, new LinearLayout.LayoutParams(dp(ctx, 47), dp(ctx, 27)));
        // Stored in a field so resendTick can update the label and enabled state.
        resendButton = resend;

        TextView customerService = new TextView(ctx);
        customerService.setText(Html.fromHtml("<u>联系客服</u>"));
        customerService.setTextColor(0xFFFF912A);
        customerService.setTextSize(14f);
        customerService.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams serviceLp = new LinearLayout.LayoutParams(-1, -2);
        serviceLp.topMargin = dp(ctx, 10);
        content.addView(customerService, serviceLp);

        // The divider and the real-name block are added hidden; only the login error callback
        // shows them, and nothing in this class hides them again.
        View divider = new View(ctx);
        dividerView = divider;
        divider.setBackgroundColor(0xB3FFFFFF);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(-1, 1);
        dividerLp.topMargin = dp(ctx, 12);
        content.addView(divider, dividerLp);
        divider.setVisibility(View.GONE);

        LinearLayout realNameBlock = new LinearLayout(ctx);
        realNameSection = realNameBlock;
        realNameBlock.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams realLp = new LinearLayout.LayoutParams(-1, -2);
        realLp.topMargin = dp(ctx, 10);
        content.addView(realNameBlock, realLp);
        realNameBlock.setVisibility(View.GONE);

        TextView realTitle = new TextView(ctx);
        realTitle.setText("实名登记");
        realTitle.setTextColor(0xFFFFFFFF);
        realTitle.setTextSize(14f);
        realTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams realTitleLp = new LinearLayout.LayoutParams(-1, -2);
        realNameBlock.addView(realTitle, realTitleLp);

        final EditText idNumber = new EditText(ctx);
        idNumber.setHint("请输入身份证号");
        idNumber.setHintTextColor(0x99FFFFFF);
        idNumber.setTextColor(0xFFFFFFFF);
        idNumber.setTextSize(16f);
        idNumber.setSingleLine(true);
        idNumber.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(idNumber, "bravelin_edit_bg");
        OfficialInputLimitHelper.applyIdCard(idNumber);
        OfficialUiStyle.applyInputLeftIcon(idNumber, "bravelin_real_number_img");
        OfficialInputIconHelper.enableClearOnRight(idNumber, "bravelin_clear_img");
        LinearLayout.LayoutParams idLp = new LinearLayout.LayoutParams(-1, dp(ctx, 40));
        idLp.leftMargin = dp(ctx, 30);
        idLp.rightMargin = dp(ctx, 30);
        idLp.topMargin = dp(ctx, 10);
        realNameBlock.addView(idNumber, idLp);

        final EditText realName = new EditText(ctx);
        realName.setHint("请输入姓名");
        realName.setHintTextColor(0x99FFFFFF);
        realName.setTextColor(0xFFFFFFFF);
        realName.setTextSize(16f);
        realName.setSingleLine(true);
        realName.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(realName, "bravelin_edit_bg");
        OfficialInputLimitHelper.applyRealName(realName);
        OfficialUiStyle.applyInputLeftIcon(realName, "bravelin_real_name_img");
        OfficialInputIconHelper.enableClearOnRight(realName, "bravelin_clear_img");
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(-1, dp(ctx, 40));
        nameLp.leftMargin = dp(ctx, 30);
        nameLp.rightMargin = dp(ctx, 30);
        nameLp.topMargin = dp(ctx, 10);
        realNameBlock.addView(realName, nameLp);

        // Confirm sits inside the hidden block, so it can be pressed only after the block is
        // revealed; it submits with autoSubmit false, which makes empty ID or name fields raise a
        // toast instead of sending.
        Button confirm = new Button(ctx);
        confirm.setText("确认");
        confirm.setAllCaps(false);
        confirm.setTextColor(0xFFFFFFFF);
        OfficialUiStyle.applyBackground(confirm, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(-1, dp(ctx, 40));
        confirmLp.leftMargin = dp(ctx, 30);
        confirmLp.rightMargin = dp(ctx, 30);
        confirmLp.topMargin = dp(ctx, 10);
        realNameBlock.addView(confirm, confirmLp);

        // A manual resend shows a toast for either outcome; the initial request below passes
        // false, so its failure is only logged.
        resend.setOnClickListener(v -> requestSmsCode(ctx, true));
        customerService.setOnClickListener(v -> {
            Toast.makeText(ctx, "请联系在线客服", Toast.LENGTH_LONG).show();
        });
        confirm.setOnClickListener(v -> doPhoneCodeLogin(ctx, code, idNumber, realName, false));

        // With a token from the arguments no code is requested here; otherwise the request's
        // success callback stores the new token.
        String initialToken = getInitialSmsVerifyToken();
        if (!TextUtils.isEmpty(initialToken)) {
            smsVerifyToken = initialToken;
        } else {
            requestSmsCode(ctx, false);
        }
        // The countdown starts in both cases, so resend stays disabled for the first 60 seconds; a
        // successful request restarts it from 60.
        startResendCountDown();
        return root;
    }

    @Override
    public boolean onBackPressed() {
        OfficialRunLogCollector.get().reportSdk("login", "show_phone_code_view", 3, "");
        showPhone();
        return true;
    }

    @Override
    public void onDestroyView() {
        // Removing the pending tick and nulling the button end the countdown once the views are
        // gone; the loading dialog is dismissed in case a request is still in flight.
        super.onDestroyView();
        main.removeCallbacks(resendTick);
        resendButton = null;
        OfficialLoadingDialogHelper.dismiss(this);
    }

    /**
     * Sends a "phoneVCode" login with the phone, the trimmed code and the current token; extra
     * real-name data is attached only when both ID and name are non-empty, and the result is
     * handled on the main thread.
     */
    private void doPhoneCodeLogin(final Context ctx, EditText codeInput,
                                  EditText idNumberInput, EditText realNameInput, boolean autoSubmit) {
        if (submitting) {
            return;
        }
        String authCode = codeInput.getText().toString().trim();
        // A blank code after trimming stops here; only a manual submit tells the user, since the
        // watcher calls in at length six and should stay quiet.
        if (TextUtils.isEmpty(authCode)) {
            if (!autoSubmit) {
                Toast.makeText(ctx, "请输入验证码", Toast.LENGTH_LONG).show();
            }
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("phone_number", getPhone());
        data.put("vcode", authCode);
        // Guarded for null even though the field starts as an empty string and is only ever
        // assigned non-empty values.
        data.put("token", smsVerifyToken == null ? "" : smsVerifyToken);

        String idNumber = idNumberInput == null ? "" : idNumberInput.getText().toString().trim();
        String realName = realNameInput == null ? "" : realNameInput.getText().toString().trim();
        // Required-field checks apply only to a manual submit while the real-name block is shown;
        // auto-submit skips them.
        if (!autoSubmit && realNameSection != null && realNameSection.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(idNumber)) {
                Toast.makeText(ctx, "身份证号不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(realName)) {
                Toast.makeText(ctx, "姓名不能为空", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Left null unless both values are present, so the SDK receives either both real-name
        // fields or neither.
        Map<String, String> extraAddition = null;
        if (!TextUtils.isEmpty(idNumber) && !TextUtils.isEmpty(realName)) {
            extraAddition = new HashMap<>();
            extraAddition.put("id_number", idNumber);
            extraAddition.put("real_name", realName);
        }
        // Set before the dialog and the request so any second trigger returns at the top of this
        // method.
        submitting = true;
        OfficialLoadingDialogHelper.show(this);

        OfficialSdk.login(ctx, "phoneVCode", data, extraAddition, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(final OfficialSdkResponse response) {
                // The dialog is dismissed and submitting cleared before any outcome check, so
                // every result allows another attempt.
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialPhoneCodeFragment.this);
                    submitting = false;
                    // A refused code (wrong or expired) reports the server's reason.
                    if (response == null || !response.isOk()) {
                        OfficialUiDispatcher.notifyLoginError("phone", OfficialErrorMessageResolver.resolveToastMessage(
                                response == null ? -1 : response.code, response == null ? "" : response.msg, null, "登录失败"));
                        return;
                    }
                    // The profile is stored and the registration report made before the token
                    // checks, so both happen even when the response carries no token.
                    OfficialSession.get().updateLoginProfile(response.data);
                    OfficialRegisterReportHelper.reportIfRegisterLogin("phone", response.data);
                    // Uses the first non-null of open_id, user_id and uid, falling back to a fixed
                    // placeholder id; a missing token, by contrast, aborts with an error.
                    String userId = takeFirstString(response.data, "open_id", "user_id", "uid");
                    String ltoken = takeFirstString(response.data, "ltoken", "token");
                    if (TextUtils.isEmpty(userId)) {
                        userId = "user_remote";
                    }
                    if (TextUtils.isEmpty(ltoken)) {
                        OfficialUiDispatcher.notifyLoginError("phone", "empty token");
                        return;
                    }
                    onLoginTokenReady(userId, ltoken);
                });
            }

            @Override
            public void onError(final int code, final String message, final Throwable throwable) {
                main.post(() -> {
                    // As on success, the dialog is dismissed and submitting cleared before
                    // deciding how to report the failure.
                    OfficialLoadingDialogHelper.dismiss(OfficialPhoneCodeFragment.this);
                    submitting = false;
                    // OfficialSdk.request calls onError only for its own failures (canceled, bad
                    // sign, a thrown error such as a failed key reset), with negative codes, and
                    // those go to the dispatcher. Only a failure with a server code on an automatic
                    // submit is taken as a request for real-name details: the hidden section is
                    // revealed and the generic error is not shown.
                    // This happens only once, because after that the section is visible and later
                    // failures fall through to the dispatcher.
                    if (autoSubmit && code > 0 && realNameSection != null && realNameSection.getVisibility() != View.VISIBLE) {
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        realNameSection.setVisibility(View.VISIBLE);
                        Toast.makeText(ctx, "请先完善实名信息", Toast.LENGTH_LONG).show();
                        return;
                    }
                    OfficialUiDispatcher.notifyLoginError(
                            "phone",
                            OfficialErrorMessageResolver.resolveToastMessage(code, message, throwable, "登录失败")
                    );
                });
            }
        });
    }

    /**
     * Each run shows the count and reschedules itself one second later: starting at 60 it shows 60
     * down to 1 over sixty runs, then the run that finds 0 enables the button, restores the resend
     * label and stops. A null button ends the chain without touching anything.
     */
    private final Runnable resendTick = new Runnable() {
        @Override
        public void run() {
            if (resendButton == null) {
                return;
            }
            if (resendLeft <= 0) {
                resendButton.setEnabled(true);
                resendButton.setText("重发");
                return;
            }
            resendButton.setEnabled(false);
            resendButton.setText(String.valueOf(resendLeft));
            resendLeft--;
            main.postDelayed(this, 1000L);
        }
    };

    /**
     * Requests a login SMS code for the argument phone, reporting tag 2 first, tag 4 on success
     * and tag 5 with a reason on failure; showToast decides only whether the user sees toasts.
     */
    private void requestSmsCode(final Context ctx, final boolean showToast) {
        OfficialRunLogCollector.get().reportSdk("login", "show_phone_code_view", 2, "");
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.getSmsCode(ctx, "86", getPhone(), "login", null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(final OfficialSdkResponse response) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialPhoneCodeFragment.this);
                    if (response == null || !response.isOk()) {
                        OfficialRunLogCollector.get().reportSdk("login", "show_phone_code_view", 5,
                                response == null ? "sms response null" : response.msg);
                        if (showToast) {
                            Toast.makeText(ctx, response == null || TextUtils.isEmpty(response.msg)
                                    ? "验证码发送失败" : response.msg, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    // The token may come under any of three keys; when none gives a non-empty
                    // value the previous token stays in use for login.
                    String token = takeFirstString(response.data, "token", "verify_token", "vcode_token");
                    if (!TextUtils.isEmpty(token)) {
                        smsVerifyToken = token;
                    }
                    OfficialRunLogCollector.get().reportSdk("login", "show_phone_code_view", 4, "");
                    if (showToast) {
                        Toast.makeText(ctx, "验证码已重发", Toast.LENGTH_LONG).show();
                    }
                    // The countdown restarts only on success, so after a failed resend the button
                    // stays enabled for another try.
                    resendLeft = 60;
                    startResendCountDown();
                });
            }

            @Override
            public void onError(final int code, final String message, final Throwable throwable) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialPhoneCodeFragment.this);
                    OfficialRunLogCollector.get().reportSdk("login", "show_phone_code_view", 5,
                            TextUtils.isEmpty(message) ? (throwable == null ? "sms request failed" : throwable.toString()) : message);
                    if (showToast) {
                        Toast.makeText(ctx, OfficialErrorMessageResolver.resolveToastMessage(code, message, throwable, "验证码发送失败"),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * The first parameter receives the user id from the login success path. The session is updated
     * with it and the token, plus the phone when present; a verified user is dispatched as logged
     * in and the flow closes, otherwise the activity is asked to show its real-name screen, and
     * outside OfficialLoginActivity nothing further happens.
     */
    private void onLoginTokenReady(String authCode, String token) {
        OfficialSession.get().updateLogin(authCode, token);
        if (!TextUtils.isEmpty(getPhone())) {
            OfficialSession.get().updateBoundPhone(getPhone());
        }
        if (OfficialSession.get().isRealNameVerified()) {
            OfficialUiDispatcher.dispatchLoginSuccess(getActivity(), authCode, token, "phone");
            finishFlow();
        } else if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showRealName(authCode, token, "phone");
        }
    }

    /**
     * Returns the first key whose value is non-null, converted with String.valueOf: for data
     * {"user_id": 42, "uid": "x"} and keys open_id, user_id, uid the result is "42". A present
     * empty string still wins over later keys, and null data or keys give "".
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
     * Does nothing when detached or hosted elsewhere, because a null activity fails the instanceof
     * check.
     */
    private void showPhone() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showPhoneLogin();
        }
    }

    /**
     * Like showPhone, closes the flow only when hosted by OfficialLoginActivity.
     */
    private void finishFlow() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).finishFlow();
        }
    }

    /**
     * Returns "" rather than null when arguments are missing, which keeps the payload and the
     * masking safe from null.
     */
    private String getPhone() {
        Bundle args = getArguments();
        return args == null ? "" : args.getString(ARG_PHONE, "");
    }

    private String getInitialSmsVerifyToken() {
        Bundle args = getArguments();
        return args == null ? "" : args.getString(ARG_SMS_VERIFY_TOKEN, "");
    }

    /**
     * Keeps the first three and last four characters: "12345678901" becomes "123****8901". At
     * exactly seven characters the two parts overlap, "1234567" giving "123****4567"; anything
     * shorter is returned unmasked.
     */
    private String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Removing first keeps a single tick chain alive, so restarting mid-countdown does not make
     * the count drop twice a second.
     */
    private void startResendCountDown() {
        main.removeCallbacks(resendTick);
        main.post(resendTick);
    }

    /**
     * Rounds to the nearest pixel: 47 dp at density 1.5 gives 70.5 + 0.5 = 71.0, so 71 px.
     */
    private int dp(Context ctx, int value) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return (int) (value * d + 0.5f);
    }
}
