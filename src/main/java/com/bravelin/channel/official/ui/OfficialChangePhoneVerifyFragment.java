/*
 * Runs the SMS-verification step for changing the account's bound phone: creating the view
 * immediately requests a code for the phone argument, then the user enters the code, plus a login
 * password when the session's login id type is 1, and confirms the bind. The token from a
 * successful code request is stored in smsVerifyToken, and confirm is refused until it is set.
 * Each successful request restarts a 60-second resend countdown driven by resendTick on the
 * main-thread handler. A successful bind writes the new phone into OfficialSession and, 200 ms
 * later, opens the account center or account manager according to the return-scene argument.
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
 * onBackPressed always consumes the back event by returning true, so back from this screen goes to
 * the binding-phone screen, the same as the title bar's back action.
 */
public final class OfficialChangePhoneVerifyFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    private static final String ARG_PHONE = "arg_phone";
    private static final String ARG_RETURN_SCENE = "arg_return_scene";
    /**
     * Compared with the session's login id type; when they are equal, a password field is shown
     * and its value is sent as "password" in the bind extras.
     */
    private static final int LOGINID_NORMAL_ACCOUNT = 1;

    /**
     * Every SDK callback posts its UI work here so toasts, dialogs and the button update on the UI
     * thread; onDestroyView removes pending countdown ticks from this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Empty until a code request returns a token; a later successful resend overwrites it, so the
     * bind always uses the latest token.
     */
    private String smsVerifyToken = "";
    /**
     * Kept as a field so resendTick can reach the button; onDestroyView clears it, which makes any
     * tick that still runs return early.
     */
    private Button resendBtn;
    private int resendLeft = 60;
    // Counts the resend button down once per second until it can be pressed again.
    private final Runnable resendTick = new Runnable() {
        @Override
        public void run() {
            if (resendBtn == null) {
                return;
            }
            // Starting from 60, the button shows 60, 59 … 1 over sixty ticks; on the next tick the
            // value is 0, so the button is re-enabled and no further tick is posted.
            if (resendLeft <= 0) {
                resendBtn.setEnabled(true);
                resendBtn.setText("重发");
                return;
            }
            resendBtn.setEnabled(false);
            resendBtn.setText(String.valueOf(resendLeft));
            resendLeft--;
            main.postDelayed(this, 1000L);
        }
    };

    /**
     * A null phone is stored as "" and a null return scene as "account_manager".
     */
    public static OfficialChangePhoneVerifyFragment newInstance(String phone, String returnScene) {
        OfficialChangePhoneVerifyFragment fragment = new OfficialChangePhoneVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone == null ? "" : phone);
        args.putString(ARG_RETURN_SCENE, returnScene == null ? "account_manager" : returnScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is not attached, an empty placeholder view is returned and no code is
        // requested.
        Context activity = getActivity();
        if (activity == null) {
            return new View(inflater.getContext());
        }

        final Context context = activity;
        final String phone = getPhone();
        // Read once per view creation; the confirm lambda captures this value, so a login-type
        // change after the view is built is not seen until the view is rebuilt.
        final boolean requirePassword = requiresBindPassword();
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_login_account_act_bg_gray");
        // A 350×440 dp card centred in the root, before applyAccountPanelLayout adjusts the
        // params.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(context, 350), dp(context, 440), Gravity.CENTER);
        OfficialUiLayout.applyAccountPanelLayout(context, params);
        root.addView(card, params);

        card.addView(OfficialUiStyle.createBlackTitleBar(context, "更改手机号", v -> showBindingPhone()));

        TextView tip = new TextView(context);
        tip.setText("请填写手机动态验证码");
        tip.setTextColor(0xFFFFFFFF);
        tip.setTextSize(14f);
        // Gravity value 1 is Gravity.CENTER_HORIZONTAL.
        tip.setGravity(1);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-1, -2);
        tipLp.topMargin = dp(context, 16);
        card.addView(tip, tipLp);

        EditText codeInput = new EditText(context);
        codeInput.setHint("请输入验证码");
        codeInput.setHintTextColor(0x99FFFFFF);
        codeInput.setTextColor(0xFFFFFFFF);
        codeInput.setTextSize(16f);
        codeInput.setSingleLine(true);
        codeInput.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(codeInput, "bravelin_edit_bg");
        OfficialInputLimitHelper.applySmsCode(codeInput, 6);
        OfficialUiStyle.applyInputLeftIcon(codeInput, "bravelin_icon_verification_code");
        OfficialInputIconHelper.enableClearOnRight(codeInput, "bravelin_clear_img");
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(-1, dp(context, 40));
        codeLp.leftMargin = dp(context, 20);
        codeLp.rightMargin = dp(context, 20);
        codeLp.topMargin = dp(context, 14);
        card.addView(codeInput, codeLp);

        LinearLayout phoneLine = new LinearLayout(context);
        phoneLine.setOrientation(LinearLayout.HORIZONTAL);
        phoneLine.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams phoneLineLp = new LinearLayout.LayoutParams(-1, dp(context, 40));
        phoneLineLp.leftMargin = dp(context, 20);
        phoneLineLp.rightMargin = dp(context, 20);
        phoneLineLp.topMargin = dp(context, 12);
        card.addView(phoneLine, phoneLineLp);

        TextView phoneText = new TextView(context);
        // Shows the masked number, e.g. "13812345678" appears as "138****5678".
        phoneText.setText("验证码已发送至" + maskPhone(phone));
        phoneText.setTextColor(0xFFFFFFFF);
        phoneText.setTextSize(14f);
        phoneLine.addView(phoneText, new LinearLayout.LayoutParams(0, -2, 1f));

        Button resendBtn = new Button(context);
        resendBtn.setText("重发");
        OfficialUiStyle.styleCodeActionButton(context, resendBtn);
        LinearLayout.LayoutParams resendLp = new LinearLayout.LayoutParams(dp(context, 47), dp(context, 27));
        phoneLine.addView(resendBtn, resendLp);
        // The local variable shadows the field; the assignment is what lets resendTick update this
        // button.
        this.resendBtn = resendBtn;

        // The final argument 10 is passed as the input's top margin in dp.
        final EditText passwordInput = requirePassword
                ? buildInput(context, "请输入登录密码", "bravelin_login_account_password", 10)
                : null;
        if (passwordInput != null) {
            OfficialInputLimitHelper.applyPassword(passwordInput);
            OfficialInputIconHelper.enableClearOnRight(passwordInput, "bravelin_clear_img");
            OfficialUiStyle.enablePasswordToggle(passwordInput);
            card.addView(passwordInput);
        }

        Button doneBtn = new Button(context);
        doneBtn.setText("确认");
        doneBtn.setAllCaps(false);
        doneBtn.setTextColor(0xFFFFFFFF);
        OfficialUiStyle.applyBackground(doneBtn, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(-1, dp(context, 40));
        doneLp.leftMargin = dp(context, 20);
        doneLp.rightMargin = dp(context, 20);
        doneLp.topMargin = dp(context, 14);
        doneLp.bottomMargin = dp(context, 14);
        card.addView(doneBtn, doneLp);

        // The button is disabled while the countdown runs, so a resend can only start once
        // resendTick has re-enabled it.
        resendBtn.setOnClickListener(v -> requestSmsCode(context, phone));
        // Checks run in order: code, then token, then password. Each failure shows a toast and
        // returns before the loading dialog appears, so no request is sent.
        doneBtn.setOnClickListener(v -> {
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(smsVerifyToken)) {
                Toast.makeText(context, "请先获取验证码", Toast.LENGTH_LONG).show();
                return;
            }
            // Stays null when no password is required, so bindPhone receives no extras in that
            // case.
            Map<String, String> ext = null;
            if (requirePassword) {
                String password = passwordInput == null ? "" : passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(context, "请输入登录密码", Toast.LENGTH_LONG).show();
                    return;
                }
                ext = new HashMap<String, String>();
                ext.put("password", password);
            }
            OfficialLoadingDialogHelper.show(this);
            OfficialSdk.bindPhone(context, phone, code, smsVerifyToken, ext, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(final OfficialSdkResponse response) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialChangePhoneVerifyFragment.this);
                        // A null response or one that is not ok shows the server's msg, or "更改失败"
                        // when that msg is empty.
                        if (response == null || !response.isOk()) {
                            String msg = response == null ? "" : response.msg;
                            Toast.makeText(context, TextUtils.isEmpty(msg) ? "更改失败" : msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The session is updated with the new profile and bound phone before
                        // navigation is scheduled, so the next screen reads the new number.
                        OfficialSession.get().updateLoginProfile(buildBindProfile(phone));
                        OfficialSession.get().updateBoundPhone(phone);
                        Toast.makeText(context.getApplicationContext(), "更改成功", Toast.LENGTH_LONG).show();
                        // Navigation waits 200 ms after the success toast is shown.
                        main.postDelayed(() -> showReturnScene(), 200L);
                    });
                }

                @Override
                public void onError(final int code, final String message, final Throwable error) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialChangePhoneVerifyFragment.this);
                        Toast.makeText(context, OfficialErrorMessageResolver.resolveToastMessage(code, message, error, "更改失败"), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        // Runs on every view creation, so recreating the view sends a new code and restarts the
        // countdown.
        requestSmsCode(context, phone);
        return root;
    }

    @Override
    public boolean onBackPressed() {
        showBindingPhone();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown chain; together with nulling resendBtn, any tick already queued does
        // nothing.
        main.removeCallbacks(resendTick);
        resendBtn = null;
        OfficialLoadingDialogHelper.dismiss(this);
    }

    private void requestSmsCode(Context context, String phone) {
        OfficialLoadingDialogHelper.show(this);
        // Requests a code with country code "86" and purpose "bind". The loading dialog opened
        // above is dismissed in both callbacks.
        OfficialSdk.getSmsCode(context, "86", phone, "bind", null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(final OfficialSdkResponse response) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialChangePhoneVerifyFragment.this);
                    if (response == null || !response.isOk()) {
                        String msg = response == null ? "" : response.msg;
                        Toast.makeText(context, TextUtils.isEmpty(msg) ? "验证码发送失败" : msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Uses the first non-null value among the keys in this order; e.g. data
                    // {"verify_token": "abc"} yields "abc".
                    String token = takeFirstString(response.data, "token", "verify_token", "vcode_token");
                    if (TextUtils.isEmpty(token)) {
                        Toast.makeText(context, "验证码发送失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    smsVerifyToken = token;
                    // The countdown is reset to 60, and any queued tick is removed before a new
                    // one is posted, so only one chain runs; two chains would decrement twice per
                    // second.
                    resendLeft = 60;
                    main.removeCallbacks(resendTick);
                    main.post(resendTick);
                });
            }

            @Override
            public void onError(final int code, final String message, final Throwable error) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialChangePhoneVerifyFragment.this);
                    Toast.makeText(context, OfficialErrorMessageResolver.resolveToastMessage(code, message, error, "验证码发送失败"), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Builds a styled input with a left icon and 20 dp side margins; topDp sets its top margin.
     */
    private EditText buildInput(Context context, String hint, String iconName, int topDp) {
        EditText et = new EditText(context);
        OfficialUiStyle.styleBasicInput(et, hint);
        OfficialUiStyle.applyEditBackground(et);
        OfficialUiStyle.applyInputLeftIcon(et, iconName);
        OfficialUiStyle.applyInputLayout(et, context, topDp, 20, 20);
        return et;
    }

    /**
     * A missing arguments bundle or a missing value both give "".
     */
    private String getPhone() {
        Bundle args = getArguments();
        if (args == null) {
            return "";
        }
        String phone = args.getString(ARG_PHONE);
        return phone == null ? "" : phone;
    }

    private void showBindingPhone() {
        // Navigation happens only when the host is an OfficialLoginActivity; otherwise nothing
        // happens.
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindingPhone(getReturnScene());
        }
    }

    /**
     * A missing bundle, a null value or an empty string all fall back to "account_manager".
     */
    private String getReturnScene() {
        Bundle args = getArguments();
        if (args == null) {
            return "account_manager";
        }
        String scene = args.getString(ARG_RETURN_SCENE);
        return TextUtils.isEmpty(scene) ? "account_manager" : scene;
    }

    private void showReturnScene() {
        if (!(getActivity() instanceof OfficialLoginActivity)) {
            return;
        }
        OfficialLoginActivity act = (OfficialLoginActivity) getActivity();
        // Only the exact value "account_center" opens the account center; any other scene,
        // including the default, opens the account manager.
        if ("account_center".equals(getReturnScene())) {
            act.showAccountCenter();
            return;
        }
        act.showAccountManager();
    }

    private String maskPhone(String phone) {
        // Numbers shorter than 7 characters are returned unmasked. For exactly 7 characters, the
        // first 3 and last 4 cover the whole number, e.g. "1234567" becomes "123****4567".
        if (phone == null || phone.length() < 7) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * A null map or null keys give "". A present non-string value is converted with
     * String.valueOf, and an empty-string value is returned as is, which the caller then treats as
     * a failed send.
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

    private boolean requiresBindPassword() {
        // Queries the shared session each time it is called, and is true only for login id type 1.
        return OfficialSession.get().getLoginIdType() == LOGINID_NORMAL_ACCOUNT;
    }

    // Profile fields updated locally after a successful bind.
    private Map<String, Object> buildBindProfile(String phone) {
        // The same phoneObj map is stored under phone_bind_obj and inside bindInfo, and bindInfo
        // itself is stored under both bind_info_obj and bind_info, so all these entries share
        // single instances.
        HashMap<String, Object> profile = new HashMap<String, Object>();
        String normalized = phone == null ? "" : phone.trim();
        profile.put("mobile", normalized);
        HashMap<String, Object> phoneObj = new HashMap<String, Object>();
        phoneObj.put("p", "86");
        phoneObj.put("v", normalized);
        profile.put("phone_bind_obj", phoneObj);
        HashMap<String, Object> bindInfo = new HashMap<String, Object>();
        bindInfo.put("phone", phoneObj);
        profile.put("bind_info_obj", bindInfo);
        profile.put("bind_info", bindInfo);
        return profile;
    }

    private int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; e.g. 350 dp at density 2.75 gives 962.5 + 0.5, which
        // truncates to 963 px.
        return (int) (value * density + 0.5f);
    }
}
