/*
 * Runs the first step of a password change: as soon as the view is built it requests an SMS code
 * for the session's bound phone, shows the masked number, and runs a 60-second countdown on the
 * resend button. A successful SMS request stores the returned token in smsVerifyToken. The next
 * button needs both a typed code and that token, calls OfficialSdk.verifyPhoneVCode, and passes
 * the token from the response to OfficialLoginActivity.showModifyPassword. All SDK results are
 * posted to a main-thread handler. onDestroyView cancels the countdown and drops the button
 * reference, so late callbacks do not touch dead views.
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

import java.util.Map;

public final class OfficialModifyPasswordVerifyFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * Main-looper handler that carries both the SDK results and the once-per-second countdown
     * ticks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null the countdown stops.
     */
    private Button resendBtn;
    /**
     * Token from the most recent successful SMS request. It stays empty until one succeeds, and
     * while empty the next button refuses to proceed.
     */
    private String smsVerifyToken = "";
    /**
     * Seconds left before resend is allowed; reset to 60 on each successful send.
     */
    private int resendLeft = 60;

    // Counts down once per second on the resend button, then re-enables it
    private final Runnable resendTick = new Runnable() {
        @Override
        public void run() {
            // Once the view is gone the tick returns without reposting, which ends the chain.
            if (resendBtn == null) return;
            // After a reset to 60, the ticks show 60 down to 1 over sixty seconds. The next tick
            // finds 0 and re-enables the button.
            if (resendLeft <= 0) {
                resendBtn.setEnabled(true);
                resendBtn.setText("重发");
                return;
            }
            resendBtn.setEnabled(false);
            resendBtn.setText(String.valueOf(resendLeft));
            resendLeft--;
            // Reposting itself is what drives the countdown; the button stays disabled until the
            // count reaches 0.
            main.postDelayed(this, 1000L);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = getActivity();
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
        OfficialUiLayout.applyAccountPanelLayout(ctx, cardLp);
        root.addView(card, cardLp);

        // On this first step, the title bar's back action leaves the password change and returns
        // to the account manager.
        card.addView(OfficialUiStyle.createBlackTitleBar(ctx, "修改密码", v -> showAccountManager()));

        // Read once and shared by the SMS request, the verify call and the masked label.
        final String bindPhone = OfficialSession.get().getBoundPhone();

        TextView t1 = new TextView(ctx);
        t1.setText("请填写手机动态验证码");
        t1.setTextColor(-1);
        t1.setTextSize(14.0F);
        t1.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams t1Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        t1Lp.topMargin = dp(ctx, 16);
        card.addView(t1, t1Lp);

        final EditText code = new EditText(ctx);
        code.setHint("请输入验证码");
        code.setHintTextColor(0x99FFFFFF);
        code.setTextColor(-1);
        code.setTextSize(16.0F);
        code.setSingleLine(true);
        code.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(code, "bravelin_edit_bg");
        // Limits the code input through the helper, with 6 as its length argument.
        OfficialInputLimitHelper.applySmsCode(code, 6);
        OfficialUiStyle.applyInputLeftIcon(code, "bravelin_icon_verification_code");
        OfficialInputIconHelper.enableClearOnRight(code, "bravelin_clear_img");
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 40));
        codeLp.leftMargin = dp(ctx, 20);
        codeLp.rightMargin = dp(ctx, 20);
        codeLp.topMargin = dp(ctx, 14);
        card.addView(code, codeLp);

        LinearLayout line = new LinearLayout(ctx);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 40));
        lineLp.leftMargin = dp(ctx, 20);
        lineLp.rightMargin = dp(ctx, 20);
        lineLp.topMargin = dp(ctx, 12);
        card.addView(line, lineLp);

        TextView sent = new TextView(ctx);
        sent.setText("验证码已发送至" + maskPhone(bindPhone));
        sent.setTextColor(-1);
        sent.setTextSize(14.0F);
        line.addView(sent, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Button resend = new Button(ctx);
        resend.setText("重发");
        OfficialUiStyle.styleCodeActionButton(ctx, resend);
        line.addView(resend, new LinearLayout.LayoutParams(dp(ctx, 47), dp(ctx, 27)));
        // Kept in a field so the countdown Runnable can update the button.
        resendBtn = resend;

        Button next = new Button(ctx);
        next.setText("下一步");
        next.setAllCaps(false);
        next.setTextColor(-1);
        OfficialUiStyle.applyBackground(next, "bravelin_btn_bg_orange");
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 40));
        nextLp.leftMargin = dp(ctx, 20);
        nextLp.rightMargin = dp(ctx, 20);
        nextLp.topMargin = dp(ctx, 14);
        nextLp.bottomMargin = dp(ctx, 14);
        card.addView(next, nextLp);

        // Resend starts a new request. The button is disabled while the countdown runs, so it can
        // only be pressed after the count ends.
        resend.setOnClickListener(v -> requestSmsCode(ctx, bindPhone));
        next.setOnClickListener(v -> {
            String vcode = code.getText().toString().trim();
            if (TextUtils.isEmpty(vcode)) {
                Toast.makeText(ctx, "请输入验证码", Toast.LENGTH_LONG).show();
                return;
            }
            // Without a token from a successful SMS request the code cannot be verified, so the
            // user is told to request one first.
            if (TextUtils.isEmpty(smsVerifyToken)) {
                Toast.makeText(ctx, "请先获取验证码", Toast.LENGTH_LONG).show();
                return;
            }
            OfficialLoadingDialogHelper.show(OfficialModifyPasswordVerifyFragment.this);
            // Sends the bound phone, the typed code and the SMS token together.
            OfficialSdk.verifyPhoneVCode(ctx, bindPhone, vcode, smsVerifyToken, null, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(OfficialSdkResponse r) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialModifyPasswordVerifyFragment.this);
                        if (r == null || !r.isOk()) {
                            String msg = (r == null || TextUtils.isEmpty(r.msg)) ? "验证码校验失败" : r.msg;
                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Keys are tried in order, and the first non-null value becomes the token
                        // handed to the next step.
                        String token = takeFirstString(r.data, "token", "verify_token", "vcode_token");
                        if (TextUtils.isEmpty(token)) {
                            Toast.makeText(ctx, "验证码校验失败：缺少验证令牌", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Moves on to the new-password screen with the token from verification.
                        showModifyPassword(token);
                    });
                }

                @Override
                public void onError(int code, String message, Throwable tr) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialModifyPasswordVerifyFragment.this);
                        Toast.makeText(ctx, OfficialErrorMessageResolver.resolveToastMessage(code, message, tr, "验证码校验失败"), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
        // The code is sent as soon as the view is created. The countdown starts only after that
        // request succeeds.
        requestSmsCode(ctx, bindPhone);

        return root;
    }

    @Override
    public boolean onBackPressed() {
        showAccountManager();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending tick and clears the button. A send callback that arrives later still
        // posts a tick, but the tick stops at once.
        main.removeCallbacks(resendTick);
        resendBtn = null;
        OfficialLoadingDialogHelper.dismiss(this);
    }

    private void requestSmsCode(Context ctx, String phone) {
        OfficialLoadingDialogHelper.show(OfficialModifyPasswordVerifyFragment.this);
        // The country code argument is fixed to "86" and the purpose to "findpassword".
        OfficialSdk.getSmsCode(ctx, "86", phone, "findpassword", null, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse r) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialModifyPasswordVerifyFragment.this);
                    // A null or not-OK response shows the server message or a generic failure
                    // text, and leaves the token and countdown unchanged.
                    if (r == null || !r.isOk()) {
                        String msg = (r == null || TextUtils.isEmpty(r.msg)) ? "验证码发送失败" : r.msg;
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A response without any token key counts as a failed send, because
                    // verification needs the token.
                    String token = takeFirstString(r.data, "token", "verify_token", "vcode_token");
                    if (TextUtils.isEmpty(token)) {
                        Toast.makeText(ctx, "验证码发送失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    smsVerifyToken = token;
                    resendLeft = 60;
                    // Removing any pending tick before posting keeps two countdown chains from
                    // running at once, which would make the count drop twice per second.
                    main.removeCallbacks(resendTick);
                    main.post(resendTick);
                });
            }

            @Override
            public void onError(int code, String message, Throwable tr) {
                main.post(() -> {
                    OfficialLoadingDialogHelper.dismiss(OfficialModifyPasswordVerifyFragment.this);
                    Toast.makeText(ctx, OfficialErrorMessageResolver.resolveToastMessage(code, message, tr, "验证码发送失败"), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Does nothing when the host is not an OfficialLoginActivity.
     */
    private void showAccountManager() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showAccountManager();
        }
    }

    /**
     * Does nothing when the host is not an OfficialLoginActivity.
     */
    private void showModifyPassword(String verifyToken) {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showModifyPassword(verifyToken);
        }
    }

    private String maskPhone(String phone) {
        // Null becomes "", and numbers shorter than 7 characters are shown unmasked.
        if (phone == null || phone.length() < 7) return phone == null ? "" : phone;
        // Keeps the first 3 and last 4 characters, so "12345678901" becomes "123****8901".
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Returns String.valueOf of the first non-null value found, so non-string values are converted
     * to text. Returns "" when the map is null or none of the keys has a value.
     */
    private String takeFirstString(Map<String, Object> map, String... keys) {
        if (map == null || keys == null) return "";
        for (String key : keys) {
            Object v = map.get(key);
            if (v != null) {
                return String.valueOf(v);
            }
        }
        return "";
    }

    /**
     * Converts dp to pixels with rounding, the same way as in the other fragment.
     */
    private int dp(Context ctx, int value) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5F);
    }
}
