/*
 * Runs the phone-unbinding verification screen inside OfficialLoginActivity. Building the view at
 * once requests an SMS code for the session's bound phone. A successful reply stores a verify
 * token and starts a countdown that disables the resend button. Confirming sends the typed code
 * and that token to OfficialSdk.unbindPhone; on success the session profile and bound phone are
 * cleared and the activity is asked to show the bind-phone screen for the saved return scene. SDK
 * callbacks and the once-per-second countdown are posted to one main-looper Handler, which shares
 * the resendLeft and resendBtn fields.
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
import com.bravelin.core.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

public final class OfficialUnbindPhoneVerifyFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {

    /**
     * Bundle key for the return scene; newInstance writes it and getReturnScene reads it back.
     */
    private static final String ARG_RETURN_SCENE = "arg_return_scene";

    /**
     * SDK callback work and countdown ticks are posted to this main-looper Handler, so view
     * updates happen on the UI thread whichever thread the SDK calls back on; onDestroyView
     * removes pending ticks from it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Button resendBtn;
    /**
     * Stays empty until an SMS request succeeds with a token, and confirm refuses to call
     * unbindPhone while it is empty, so each unbind carries the token of the latest successful
     * request.
     */
    private String smsVerifyToken = "";
    /**
     * Seconds left in the resend cooldown; it is reset to 60 on each successful SMS request and
     * counted down by resendTick.
     */
    private int resendLeft = 60;

    /**
     * A null returnScene becomes account_manager, the same default that getReturnScene applies.
     */
    public static OfficialUnbindPhoneVerifyFragment newInstance(String returnScene) {
        OfficialUnbindPhoneVerifyFragment fragment = new OfficialUnbindPhoneVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RETURN_SCENE, returnScene == null ? "account_manager" : returnScene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an attached activity this returns an empty placeholder view, and no SMS request
        // is made.
        final Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        OfficialUiStyle.applyBackground(card, "bravelin_login_account_act_bg_gray");
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                dp(context, 350),
                dp(context, 440),
                Gravity.CENTER);
        OfficialUiLayout.applyAccountPanelLayout(context, cardLp);
        root.addView(card, cardLp);
        card.addView(OfficialUiStyle.createBlackTitleBar(context, "解绑手机号", v -> showBindAction()));

        // The phone is read once here, so both the SMS requests and the unbind call use this value
        // for the life of the view.
        final String phone = OfficialSession.get().getBoundPhone();

        TextView title = new TextView(context);
        title.setText("请填写手机动态验证码");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(14);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(context, 16);
        card.addView(title, titleLp);

        EditText code = new EditText(context);
        code.setHint("请输入验证码");
        code.setHintTextColor(0x99FFFFFF);
        code.setTextColor(0xFFFFFFFF);
        code.setTextSize(16);
        code.setSingleLine(true);
        code.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(code, "bravelin_edit_bg");
        OfficialInputLimitHelper.applySmsCode(code, 6);
        OfficialUiStyle.applyInputLeftIcon(code, "bravelin_icon_verification_code");
        OfficialInputIconHelper.enableClearOnRight(code, "bravelin_clear_img");
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 40));
        codeLp.leftMargin = dp(context, 20);
        codeLp.rightMargin = dp(context, 20);
        codeLp.topMargin = dp(context, 14);
        card.addView(code, codeLp);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 40));
        lineLp.leftMargin = dp(context, 20);
        lineLp.rightMargin = dp(context, 20);
        lineLp.topMargin = dp(context, 12);
        card.addView(line, lineLp);

        TextView sent = new TextView(context);
        sent.setText("验证码已发送至" + maskPhone(phone));
        sent.setTextColor(0xFFFFFFFF);
        sent.setTextSize(14);
        line.addView(sent, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button resend = new Button(context);
        resend.setText("重发");
        OfficialUiStyle.styleCodeActionButton(context, resend);
        line.addView(resend, new LinearLayout.LayoutParams(dp(context, 47), dp(context, 27)));
        // Kept in a field so resendTick can update the button, and cleared in onDestroyView.
        resendBtn = resend;

        Button confirm = new Button(context);
        confirm.setText("确认解绑");
        confirm.setAllCaps(false);
        confirm.setTextColor(0xFFFFFFFF);
        OfficialUiStyle.applyBackground(confirm, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 40));
        confirmLp.leftMargin = dp(context, 20);
        confirmLp.rightMargin = dp(context, 20);
        confirmLp.topMargin = dp(context, 14);
        confirmLp.bottomMargin = dp(context, 14);
        card.addView(confirm, confirmLp);

        // Resend can be tapped before the first token arrives; only once a countdown starts does
        // resendTick disable it until the count reaches zero.
        resend.setOnClickListener(v -> requestSmsCode(context, phone));
        confirm.setOnClickListener(v -> {
            // Checks run in order, empty code first and then missing token; each shows a toast and
            // sends nothing.
            String vcode = code.getText().toString().trim();
            if (TextUtils.isEmpty(vcode)) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(smsVerifyToken)) {
                Toast.makeText(context, "请先获取验证码", Toast.LENGTH_LONG).show();
                return;
            }
            // The loading dialog shown here is dismissed in both callbacks, and again in
            // onDestroyView if the view goes away first.
            OfficialLoadingDialogHelper.show(this);
            OfficialSdk.unbindPhone(context, phone, vcode, smsVerifyToken, null, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(OfficialSdkResponse response) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialUnbindPhoneVerifyFragment.this);
                        LogUtils.i("OfficialUnbindPhoneVerifyFragment onSuccess code=" + (response == null ? -1 : response.code) + " msg=" + (response == null ? "" : response.msg));
                        if (response != null && response.isOk()) {
                            // The profile is updated before the bound phone is cleared, and
                            // navigation to the next step is posted 200 ms after the success toast
                            // through the same handler.
                            OfficialSession.get().updateLoginProfile(buildUnbindProfile());
                            OfficialSession.get().updateBoundPhone("");
                            Toast.makeText(context.getApplicationContext(), "解绑成功", Toast.LENGTH_LONG).show();
                            main.postDelayed(() -> showNextStepAfterUnbind(), 200L);
                            return;
                        }
                        // A null or non-OK response shows the server message, or a generic failure
                        // text when that is empty, and leaves the user on this screen to retry.
                        String msg = response == null ? "" : response.msg;
                        Toast.makeText(context.getApplicationContext(), TextUtils.isEmpty(msg) ? "解绑失败" : msg, Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onError(int code, String message, Throwable throwable) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialUnbindPhoneVerifyFragment.this);
                        LogUtils.w("OfficialUnbindPhoneVerifyFragment onError code=" + code + " msg=" + message + " tr=" + throwable);
                        // The error text comes from OfficialErrorMessageResolver, with the unbind
                        // failure text as the fallback.
                        String toast = OfficialErrorMessageResolver.resolveToastMessage(code, message, throwable, "解绑失败");
                        Toast.makeText(context.getApplicationContext(), toast, Toast.LENGTH_LONG).show();
                    });
                }
            });
        });

        // The first code request starts as soon as the view is built, so opening this screen sends
        // an SMS without a tap.
        requestSmsCode(context, phone);
        return root;
    }

    @Override
    public boolean onBackPressed() {
        showBindAction();
        return true;
    }

    @Override
    public void onDestroyView() {
        // Removing pending ticks and nulling resendBtn stop the countdown from touching a detached
        // button; a tick that still runs exits early on the null check.
        super.onDestroyView();
        main.removeCallbacks(resendTick);
        resendBtn = null;
        OfficialLoadingDialogHelper.dismiss(this);
    }

    /**
     * Countdown step, for example with resendLeft at 60: the first run shows 60 and leaves 59, and
     * later runs show 59 down to 1 at one-second intervals until the count reaches 0. The next
     * run, about 60 seconds after the start, re-enables the button with its resend label and posts
     * nothing further.
     */
    private final Runnable resendTick = new Runnable() {
        @Override
        public void run() {
            if (resendBtn == null) {
                return;
            }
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
     * Shows the loading dialog and requests a code for the unbind purpose, dismissing the dialog
     * in either callback; success needs an OK response and a non-empty token.
     */
    private void requestSmsCode(Context context, String phone) {
        OfficialLoadingDialogHelper.show(this);
        OfficialSdk.getSmsCode(context, "86", phone, "unbind", null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialUnbindPhoneVerifyFragment.this);
                    if (response == null || !response.isOk()) {
                        String message = response == null ? "" : response.msg;
                        Toast.makeText(context, TextUtils.isEmpty(message) ? "验证码发送失败" : message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The first of token, verify_token and vcode_token with a non-null value wins
                    // in that order; a non-string value is converted with String.valueOf.
                    String token = takeFirstString(response.data, "token", "verify_token", "vcode_token");
                    if (TextUtils.isEmpty(token)) {
                        Toast.makeText(context, "验证码发送失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A new token replaces any earlier one, so the unbind always pairs with the
                    // most recently sent code.
                    smsVerifyToken = token;
                    // Start a 60 second resend cooldown.
                    resendLeft = 60;
                    // Removing before posting keeps a single tick chain running when a resend
                    // succeeds while a countdown is still going.
                    main.removeCallbacks(resendTick);
                    main.post(resendTick);
                });
            }

            @Override
            public void onError(int code, String message, Throwable throwable) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialUnbindPhoneVerifyFragment.this);
                    String toast = OfficialErrorMessageResolver.resolveToastMessage(code, message, throwable, "验证码发送失败");
                    Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Used by both the title-bar back and the system back; nothing happens when the host is
     * another activity.
     */
    private void showBindAction() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showBindAction(getReturnScene());
        }
    }

    /**
     * Missing arguments and an empty stored value both give account_manager.
     */
    private String getReturnScene() {
        Bundle args = getArguments();
        if (args == null) {
            return "account_manager";
        }
        String value = args.getString(ARG_RETURN_SCENE);
        return TextUtils.isEmpty(value) ? "account_manager" : value;
    }

    /**
     * account_center leads to the account center; any other scene, including the default, leads to
     * the account manager.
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
     * After an unbind the flow moves on to binding a new phone and passes the return scene along;
     * without an OfficialLoginActivity host it only logs a warning.
     */
    private void showNextStepAfterUnbind() {
        if (getActivity() instanceof OfficialLoginActivity) {
            OfficialLoginActivity act = (OfficialLoginActivity) getActivity();
            String returnScene = getReturnScene();
            LogUtils.i("OfficialUnbindPhoneVerifyFragment next step -> bind phone, returnScene=" + returnScene);
            act.showBindPhone(returnScene);
            return;
        }
        LogUtils.w("OfficialUnbindPhoneVerifyFragment next step failed: activity invalid");
    }

    /**
     * Numbers with 7 or more characters keep the first 3 and last 4, so 12345678901 becomes
     * 123****8901; shorter values come back unchanged and null becomes an empty string.
     */
    private String maskPhone(String mobile) {
        if (mobile == null || mobile.length() < 7) {
            return mobile == null ? "" : mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    /**
     * A null map or null keys give an empty string, as does a map with no non-null value under any
     * key.
     */
    private String takeFirstString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * Builds profile fields with the phone values emptied. The same phoneBind map is stored under
     * phone_bind_obj and inside bindInfo, and bindInfo is stored under both bind_info_obj and
     * bind_info, so these entries share instances.
     */
    private Map<String, Object> buildUnbindProfile() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", "");

        HashMap<String, Object> phoneBind = new HashMap<>();
        phoneBind.put("p", "86");
        phoneBind.put("v", "");
        map.put("phone_bind_obj", phoneBind);

        HashMap<String, Object> bindInfo = new HashMap<>();
        bindInfo.put("phone", phoneBind);
        map.put("bind_info_obj", bindInfo);
        map.put("bind_info", bindInfo);
        return map;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 350 dp gives 962.5 plus 0.5, which is 963 px.
     */
    private int dp(Context context, int value) {
        float d = context.getResources().getDisplayMetrics().density;
        return (int) (value * d + 0.5f);
    }
}
