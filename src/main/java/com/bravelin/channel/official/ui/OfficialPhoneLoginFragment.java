/*
 * Shows the phone-number login panel and asks the SDK to send a login SMS code for the number
 * entered. The whole view tree is built in code, with no layout XML. Tapping "next" checks the
 * number, shows a loading dialog and calls OfficialSdk.getSmsCode with country code "86". Each SDK
 * callback is posted to the main thread, where the dialog is dismissed. On success the number and
 * the returned token go to OfficialLoginActivity.showPhoneCode; otherwise a toast is shown. The
 * title-bar back action, the "other login methods" link and the back key all return to the
 * activity's main login screen through showLogin.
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
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.core.util.ResourcesUtil;

import java.util.Map;

public final class OfficialPhoneLoginFragment extends Fragment implements OfficialLoginActivity.BackPressHandler {
    /**
     * Bound to the main looper so SDK callbacks can touch the UI whatever thread they arrive on.
     * Without it, toasts, dialog dismissal and activity navigation would run on the callback's
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity captured here is reused by every listener and callback below. When the
        // fragment is not attached, an empty placeholder view is returned and nothing is reported
        // or built.
        Context context = getActivity();
        if (context == null) {
            return new View(inflater.getContext());
        }

        OfficialRunLogCollector.get().reportSdk("login", "show_phone_view", 1, "");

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

        // The title bar's back action goes to the same showLogin path as the "other login methods"
        // link and the hardware back key.
        card.addView(OfficialUiStyle.createBlackTitleBar(context, "手机登录", v -> showLogin()));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(context, 14), dp(context, 20), dp(context, 14), dp(context, 20));
        card.addView(body, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        EditText phone = new EditText(context);
        phone.setHint("请输入手机号");
        phone.setHintTextColor(0x99FFFFFF);
        phone.setTextColor(Color.WHITE);
        phone.setTextSize(16);
        phone.setSingleLine(true);
        phone.setBackgroundColor(Color.TRANSPARENT);
        OfficialUiStyle.applyBackground(phone, "bravelin_edit_bg");
        OfficialInputLimitHelper.applyPhone(phone);
        OfficialUiStyle.applyInputLeftIcon(phone, "bravelin_phone_img");
        OfficialInputIconHelper.enableClearOnRight(phone, "bravelin_clear_img");
        body.addView(phone, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 40)));

        Button next = new Button(context);
        next.setText("下一步");
        next.setAllCaps(false);
        next.setTextColor(Color.WHITE);
        OfficialUiStyle.applyBackground(next, "bravelin_btn_bg_orange_selected");
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 40));
        nextLp.topMargin = dp(context, 20);
        body.addView(next, nextLp);

        RelativeLayout bottom = new RelativeLayout(context);
        LinearLayout.LayoutParams bottomLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomLp.topMargin = dp(context, 15);
        body.addView(bottom, bottomLp);

        TextView other = new TextView(context);
        other.setText("其他登录方式");
        other.setTextColor(0xFFFF912A);
        other.setTextSize(12);
        other.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams otherLp = new RelativeLayout.LayoutParams(
            dp(context, 90),
            dp(context, 30));
        otherLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottom.addView(other, otherLp);
        other.setOnClickListener(v -> showLogin());

        ImageView age = new ImageView(context);
        // The drawable is looked up by resource name. An id of 0 means no such drawable exists, so
        // the image view stays empty but still takes up its 25x30 dp slot on the right.
        int ageId = ResourcesUtil.getDrawableId(context, "bravelin_age_level_12");
        if (ageId != 0) {
            age.setImageResource(ageId);
        }
        RelativeLayout.LayoutParams ageLp = new RelativeLayout.LayoutParams(
            dp(context, 25),
            dp(context, 30));
        ageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottom.addView(age, ageLp);

        // The number is read and trimmed at click time, not when the view is built. A failed check
        // returns before the loading dialog appears, so no dialog is left showing.
        next.setOnClickListener(v -> {
            String number = phone.getText().toString().trim();
            // Only short input is rejected. For example, "1380013800" (10 characters) shows the
            // toast, while an 11-character number passes. This check sets no upper bound and does
            // not test for digits.
            if (TextUtils.isEmpty(number) || number.length() < 11) {
                Toast.makeText(context, "限11位手机号", Toast.LENGTH_LONG).show();
                return;
            }
            // The loading dialog shown here is dismissed at the start of both onSuccess and
            // onError, so every SDK outcome closes it.
            OfficialLoadingDialogHelper.show(this);
            OfficialSdk.getSmsCode(context, "86", number, "login", null, new OfficialSdk.Callback() {
                @Override
                public void onSuccess(OfficialSdkResponse response) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialPhoneLoginFragment.this);
                        String msg = "验证码发送失败";
                        if (response != null && response.isOk()) {
                            // The first non-null value under "token", "verify_token" or
                            // "vcode_token" is used, in that order. An ok response with none of
                            // these keys still counts as a failure and gets the generic toast.
                            String token = takeFirstString(response.data, "token", "verify_token", "vcode_token");
                            if (TextUtils.isEmpty(token)) {
                                Toast.makeText(context, "验证码发送失败", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The code-entry step is opened only when the host is
                            // OfficialLoginActivity. With any other host, or after detachment,
                            // success is silent.
                            if (getActivity() instanceof OfficialLoginActivity) {
                                ((OfficialLoginActivity) getActivity()).showPhoneCode(number, token);
                            }
                            return;
                        }
                        // The server's message is preferred. A null response, or one with an empty
                        // msg, falls back to the generic send-failure text.
                        Toast.makeText(context, response == null ? msg : (TextUtils.isEmpty(response.msg) ? msg : response.msg), Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onError(int code, String message, Throwable tr) {
                    main.post(() -> {
                        OfficialLoadingDialogHelper.dismiss(OfficialPhoneLoginFragment.this);
                        Toast.makeText(context, OfficialErrorMessageResolver.resolveToastMessage(code, message, tr, "验证码发送失败"), Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
        return root;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the activity the back press was consumed. Back always leads to the
        // login screen instead of closing the flow.
        OfficialRunLogCollector.get().reportSdk("login", "show_phone_view", 3, "");
        showLogin();
        return true;
    }

    private void showLogin() {
        if (getActivity() instanceof OfficialLoginActivity) {
            ((OfficialLoginActivity) getActivity()).showLogin();
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, with density 2.75, 14 dp
     * gives 14*2.75+0.5 = 39.0, so 39 px.
     */
    private int dp(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns the string form of the first key whose value is non-null, or "" when the map or keys
     * are null or no key matches. For example, {"verify_token": 42} with keys ("token",
     * "verify_token") gives "42". A present but empty string value stops the search and returns
     * "".
     */
    private String takeFirstString(Map<String, Object> source, String... keys) {
        if (source == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            Object value = source.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return "";
    }
}
